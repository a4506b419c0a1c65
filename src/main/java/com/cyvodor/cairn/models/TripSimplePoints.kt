/*
 * Describes a trip as nested coordinate lists with a center and range, builds map bounds from them
 * and exposes the coordinates in the TripPointSource forms. Positions are read with index 0 as
 * longitude and index 1 as latitude, as getBounds shows.
 */
package com.cyvodor.cairn.models

import com.cyvodor.cairn.util.TripPointSource
import com.cyvodor.cairn.util.asPoint
import com.cyvodor.cairn.util.getFirstGrandchild
import com.cyvodor.cairn.util.getLastGrandchild
import com.cyvodor.cairn.util.toCairnPoints
import com.cyvodor.cairn.util.toPoints
import com.google.gson.annotations.SerializedName
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds

/**
 * center and range each need at least two entries or getBounds throws; for example, center [10,
 * 50], range [2, 1] and padding 0.5 span latitude 49.25 to 50.75 and longitude 8.5 to 11.5.
 */
data class TripSimplePoints(
        val coordinates: List<List<List<Double>>>,
        val range: List<Double>,
        val center: List<Double>,
        @SerializedName("last_updated_from_size")
        val numPoints: Int
) : TripPointSource {
    // Bounds spanning half the range on each side of the center, widened by latLngPadding
    fun getBounds(latLngPadding: Float = 0f): LatLngBounds =
            LatLngBounds.Builder()
                    .include(
                            LatLng(
                                    center[1] + .5f * range[1] * (1 + latLngPadding),
                                    center[0] + .5f * range[0] * (1 + latLngPadding)
                            )
                    )
                    .include(
                            LatLng(
                                    center[1] - .5f * range[1] * (1 + latLngPadding),
                                    center[0] - .5f * range[0] * (1 + latLngPadding)
                            )
                    )
                    .build()


    /**
     * These accessors apply the same coordinate extensions that TripPoints uses in its trackPoints
     * branch.
     */
    override fun asCairnPoints(): List<List<CairnPoint>> =
        coordinates.toCairnPoints()

    override fun asPoints(): List<List<Point>> =
        coordinates.toPoints()

    override fun getFirstPoint() =
        coordinates.getFirstGrandchild()?.asPoint()

    override fun getLastPoint() =
        coordinates.getLastGrandchild()?.asPoint()
}
