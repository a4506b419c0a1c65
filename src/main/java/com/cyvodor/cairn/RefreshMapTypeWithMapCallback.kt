/*
 * Applies the received map version to the map's style, then sets up the activity's dropped pin
 * symbol manager on that style.
 */
package com.cyvodor.cairn

import com.cyvodor.cairn.util.StyleHelper
import com.mapbox.mapboxsdk.maps.MapboxMap

internal class RefreshMapTypeWithMapCallback(
        private val activity: MainActivity,
        private val mapboxMap: MapboxMap): (MapVersion) -> Unit {

    override fun invoke(mapVersion: MapVersion) {
        StyleHelper.getFrom(mapboxMap).setMapVersion(mapVersion, activity) { style ->
            activity.setUpDroppedPinSymbolManager(mapboxMap, style)
        }
    }
}
