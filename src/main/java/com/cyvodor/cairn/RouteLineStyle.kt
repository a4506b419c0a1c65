/*
 * Mapbox line properties for drawing a route, an outline and an inner line. The outline is 5.5
 * wide and the line is 4, so drawing the line on top leaves an outline edge of 0.75 on each side.
 */
package com.cyvodor.cairn

import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.PropertyValue

/**
* Line styling for Route rendering.
*/
class RouteLineStyle {
    companion object {
        /**
         * Colours are packed ARGB ints passed straight to lineColor.
         */
        val outline = listOf<PropertyValue<out Any>>(PropertyFactory.lineColor(-11638528),
            PropertyFactory.lineWidth(5.5f)
        )
        val line = listOf<PropertyValue<out Any>>(PropertyFactory.lineColor(-9069568),
            PropertyFactory.lineOpacity(1.0f),
            PropertyFactory.lineWidth(4f))
    }
}
