/*
 * Passes the map's style to the action once the map and then its style are obtained, starting
 * through doOnMain.
 */
package com.cyvodor.cairn.util

import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.Style

fun doWithStyle(mapView: MapView, action: (Style) -> Unit) {
    doOnMain {
        mapView.getMapAsync {
            it.getStyle {
                action(it)
            }
        }
    }
}
