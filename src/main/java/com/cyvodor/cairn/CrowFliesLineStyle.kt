/*
 * Holds Mapbox line paint settings for a line drawn twice: a wide white outline underneath and a
 * thinner, translucent black line on top.
 */
package com.cyvodor.cairn

import android.graphics.Color
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.PropertyValue

class CrowFliesLineStyle {
    companion object {
        /**
         * At 5.5 against the line's 4.0, the outline leaves a 0.75-wide white edge on each side.
         */
        val outline: List<PropertyValue<out Any>> = listOf(
                PropertyFactory.lineColor(Color.WHITE),
                PropertyFactory.lineWidth(5.5f))

        val line: List<PropertyValue<out Any>> = listOf(
                PropertyFactory.lineColor(Color.BLACK),
                PropertyFactory.lineOpacity(0.3f),
                PropertyFactory.lineWidth(4.0f))
    }
}
