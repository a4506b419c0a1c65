/*
 * Draws a list of coordinates as a map line by filling a GeoJSON source whose id comes from the
 * polyline's id. Companion code creates the matching line and outline layers on that source, and
 * instances then write or clear the source data.
 */
package com.cyvodor.cairn

import com.cyvodor.cairn.util.StyleHelper
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.style.layers.PropertyValue

open class OutlinedPolyline(
    var locs: List<LatLng>,
    val id: String
) {

    var styleHelper: StyleHelper? = null;

    val sourceID = getSourceId(id)

    fun addTo(styleHelper: StyleHelper, animate: Boolean = false) {
        // The helper is kept so remove() can clear the source later; the earlier data is cleared
        // before locs is written.
        this.styleHelper = styleHelper
        remove()
        styleHelper.setLineSourceGeoJson(
            sourceID,
            locs
        )
    }

    fun remove() {
        styleHelper?.clearLineSourceGeoJson(sourceID)
    }

    companion object {
        fun getSourceId(id: String): String {
            return "source-$id"
        }

        fun createLayers(
            styleHelper: StyleHelper,
            lineStyle: List<PropertyValue<*>>,
            outlineStyle: List<PropertyValue<*>>,
            id: String
        ) {
            // For id "a" the layers are "line-a" and "outline-a", both reading "source-a"; the
            // outline sits below the line layer so it shows as a border.
            val layerID = "line-$id"
            val outlineLayerID = "outline-$id"
            val sourceID = getSourceId(id)

            styleHelper.createLineLayerBelowOrAbove(
                layerID,
                sourceID,
                lineStyle,
                "recent_tracks",
                "callcoverage_yes"
            )

            styleHelper.createLineLayerBelow(outlineLayerID, sourceID, outlineStyle, layerID)
        }
    }
}
