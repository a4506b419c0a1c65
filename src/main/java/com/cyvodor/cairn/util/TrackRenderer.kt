package com.cyvodor.cairn.util

import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.Style

/**
 * Converts a 0 to 100 percent alpha to 0 to 255 with integer division, so 90 gives 229.
 */
internal fun a255(alpha100: Int): Int {
    return alpha100 * 255 / 100
}

/**
 * Runs the action on the main thread once the map and its style are both available.
 */
fun doWithStyle(mapView: MapView, action: (Style) -> Unit) {
    doOnMain {
        mapView.getMapAsync {
            it.getStyle {
                action(it)
            }
        }
    }
}
