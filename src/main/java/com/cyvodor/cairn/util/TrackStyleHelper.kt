/*
 * Adds the map layers that draw tracks through StyleHelper. The active track gets a start dot
 * circle, a filled line and a wider stroke line, all placed against the active track layer name.
 * Recent tracks get one thin line against the recent tracks layer name. Colors come from app
 * resources, except for the fixed colors of the start dot.
 */
package com.cyvodor.cairn.util

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.cyvodor.cairn.R
import com.mapbox.mapboxsdk.style.layers.PropertyFactory

class TrackStyleHelper {
    companion object {
        private fun addTrackLayerStyle(styleHelper: StyleHelper, layerID: String, sourceID: String, lineWidth: Float, lineColor: Int, layerToPlaceAbove: String) {
            // Round caps and joins keep line ends and bends smooth at these widths, and every
            // caller passes the extra "callcoverage_yes" layer name as the last argument.
            styleHelper.addLayerAbove(
                ProxyLineLayer(layerID, sourceID).withProperties(
                    PropertyFactory.lineCap("round"),
                    PropertyFactory.lineJoin("round"),
                    PropertyFactory.lineWidth(lineWidth),
                    PropertyFactory.lineColor(lineColor)
                ),
                layerToPlaceAbove,
                "callcoverage_yes"
            )
        }

        private fun addStartDotStyle(styleHelper: StyleHelper) {
            val colorPressed = Color.argb(a255(100), 143, 192, 64)
            val colorFollow = Color.argb(a255(90), 255, 255, 255)

            // The dot is a 5-unit circle with a 2-unit light ring, reading from startDotSourceID.
            styleHelper.addLayerAbove(
                ProxyCircleLayer(TrackStyleIDs.startDotLayerID, TrackStyleIDs.startDotSourceID).withProperties(
                    PropertyFactory.circleRadius(5.0f),
                    PropertyFactory.circleOpacity(1.0f),
                    PropertyFactory.circleStrokeColor(colorFollow),
                    PropertyFactory.circleStrokeWidth(2.0f),
                    PropertyFactory.circleStrokeOpacity(1.0f),
                    PropertyFactory.circleColor(colorPressed)
                ),
                TrackStyleIDs.activeTrackLayerName
            )
        }

        fun addActiveStyles(context: Context, styleHelper: StyleHelper, sourceID: String, layerID: String) {
            val trackFill = ContextCompat.getColor(context, R.color.cairnBlue)
            val trackStroke = ContextCompat.getColor(context, R.color.colorBlack65Alpha)

            // The dot is added before the two lines, and all three go above the same active track
            // layer, so their final stacking follows the order in which StyleHelper places them.
            addStartDotStyle(styleHelper)
            addTrackLayerStyle(
                styleHelper,
                layerID,
                sourceID,
                4.0f,
                trackFill,
                TrackStyleIDs.activeTrackLayerName
            )
            // Uses the same source as the fill, so both follow the same geometry; at width 5
            // against the fill's 4, half a unit shows on each side whenever it sits beneath the
            // fill. Its ID is the fill's ID with a "stroke" prefix.
            addTrackLayerStyle(
                styleHelper,
                "stroke${layerID}",
                sourceID,
                5.0f,
                trackStroke,
                TrackStyleIDs.activeTrackLayerName
            )
        }

        fun addRecentStyles(context: Context, styleHelper: StyleHelper, sourceID: String, layerID: String) {
            val trackFill = ContextCompat.getColor(context, R.color.cairnBlue)
            // Recent tracks get no stroke and no start dot, only a 2-unit line in the same blue as
            // the active fill.
            addTrackLayerStyle(styleHelper, layerID, sourceID, 2.0f, trackFill, TrackStyleIDs.recentTracksLayerName)
        }
    }
}
