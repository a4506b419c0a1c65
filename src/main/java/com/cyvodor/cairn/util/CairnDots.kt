/*
 * Draws a list of stashed points as white, gray-stroked circles on a Mapbox map, and removes them
 * again. apply builds one GeoJSON line from the points. On the first call it adds a source and a
 * circle layer above the cairn track layer; on later calls it pushes the new coordinates into the
 * existing source, as updateCoordinates does with the current field. remove works on the map's
 * style directly, dropping layers named by a prefix plus layerID and then the source.
 */
package com.cyvodor.cairn.util

import androidx.core.content.ContextCompat

import com.cyvodor.cairn.R
import com.cyvodor.cairn.locationutil.StashedPoint
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.PropertyFactory

data class CairnDots(var coordinates: List<StashedPoint>,
                     val sourceID: String,
                     val layerID: String){

    /**
     * ID of the layer the dots are placed above when addDotsLayer calls addLayerAbove.
     */
    val cairnTrackLayerID = "active_cairn_dots"

    fun apply(mapView: MapView) {

        // An empty list draws nothing and also skips the update, so a dots layer already on the
        // map keeps its previous points.
        if (coordinates.size == 0) return

        val dotColor = ContextCompat.getColor(mapView.context, R.color.cairnWhite)
        val strokeColor = ContextCompat.getColor(mapView.context, R.color.cairnDarkestGray)

        StyleHelper.getFrom(mapView) {
            val tripDataCollection = FeatureCollection.fromFeature(
                    Feature.fromGeometry(
                            LineString.fromLngLats(
                                    toPointList(coordinates))
                    ))

            val source = GeoJsonProxySource(
                    sourceID, tripDataCollection)

            // Whether the layer exists decides between creating source plus layer and only
            // refreshing the data. A second apply with the same layerID therefore goes to
            // updateCoordinates, and the source built above is unused.
            if (!it.hasProxyLayer("dots$layerID")) {
                it.addSource(source)
                addDotsLayer(
                        it, "dots$layerID", sourceID,
                        dotColor, strokeColor,
                        alpha = 1.0f, strokeAlpha = 0.5f,
                        layerToPlaceAbove = cairnTrackLayerID)
            } else {
                updateCoordinates(it)
            }
        }
    }
    /**
     * Mapbox points take longitude first, so each stashed point is put into lng-lat order.
     */
    private fun toPointList(routeCoordinates: List<StashedPoint>): List<Point> {
        val list = mutableListOf<Point>()
        for (point in routeCoordinates) {
            list.add(Point.fromLngLat(point.longitude, point.latitude))
        }
        return list
    }

    /**
     * Adds the dots layer on top of the cairn track layer
     */
    private fun addDotsLayer(styleHelper: StyleHelper, layerID: String, sourceID: String,
                             dotColor: Int, strokeColor: Int,
                             alpha: Float, strokeAlpha: Float,
                             layerToPlaceAbove: String) {
        styleHelper.addLayerAbove(
                ProxyCircleLayer(layerID, sourceID).withProperties(
                        PropertyFactory.circleRadius(6.0f),
                        PropertyFactory.circleOpacity(alpha),
                        PropertyFactory.circleStrokeColor(strokeColor),
                        PropertyFactory.circleStrokeWidth(1f),
                        PropertyFactory.circleStrokeOpacity(strokeAlpha),
                        PropertyFactory.circleColor(dotColor)),
                layerToPlaceAbove)
    }

    /**
     * Reads the coordinates field, so assign new points before calling. If no source with sourceID
     * is found, the safe call makes this do nothing.
     */
    fun updateCoordinates(styleHelper: StyleHelper) {
        val geoJson = FeatureCollection.fromFeature(
            Feature.fromGeometry(
                LineString.fromLngLats(toPointList(coordinates))))

        (styleHelper.getProxySource(sourceID) as GeoJsonProxySource?)?.setGeoJson(geoJson)
    }

    /**
     * Reports whether a layer was found and removed, which remove uses to decide whether to drop
     * the source.
     */
    fun removeLayer(style: Style, layerID: String): Boolean {
        val layer = style.getLayer(layerID)
        layer?.let {
            style.removeLayer(it)
            return true
        }
        return false
    }

    fun remove(mapView: MapView) {
        mapView.getMapAsync{
            // The non-short-circuit or runs all three removals, and the source is removed only if
            // at least one of the layers was present.
            it.getStyle {style ->
                if (removeLayer(style, "lines$layerID")
                        or removeLayer(style, "dots$layerID")
                        or removeLayer(style, "stroke$layerID")) {
                    style.removeSource(sourceID)
                }
            }
        }
    }
}
