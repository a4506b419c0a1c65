/*
 * Holds a trip's points from two optional JSON fields and exposes them as first and last
 * coordinates, map points or cairn points. Whenever trackPoints is present it wins; otherwise each
 * accessor falls back to cairnPoints ordered by ra through getSortedCairnPoints, which sorts once
 * and caches the result.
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

data class TripPoints(
        @SerializedName("points")
        val cairnPoints: List<CairnPoint>?,
        @SerializedName("track_points")
        val trackPoints: TrackPoints?
) : TripPointSource {
    // Cache of cairnPoints sorted by ra, filled on first use
    private var _sortedCairnPoints: List<CairnPoint>? = null

    /**
     * Sorts only on the first call that finds cairnPoints non-null; while it is null, the cache
     * stays null, null is returned and the check repeats on later calls.
     */
    private fun getSortedCairnPoints(): List<CairnPoint>? {
        if (_sortedCairnPoints != null) {
            return _sortedCairnPoints
        }

        cairnPoints?.let { points ->
            _sortedCairnPoints = points.sortedBy { it.ra }
        }

        return _sortedCairnPoints
    }

    fun firstCoordinate(): List<Double>? =
        if (trackPoints != null) {
            trackPoints.coordinates.getFirstGrandchild()
        } else cairnPoints?.let {
            // An empty cairnPoints list sorts to an empty list, so firstOrNull gives null rather
            // than throwing.
            getSortedCairnPoints()?.firstOrNull()?.toCoord()
        }

    fun lastCoordinate(): List<Double>? =
        if (trackPoints != null) {
            trackPoints.coordinates.getLastGrandchild()
        } else cairnPoints?.let {
            getSortedCairnPoints()?.lastOrNull()?.toCoord()
        }

    override fun getFirstPoint() =
        firstCoordinate()?.asPoint()

    override fun getLastPoint() =
        lastCoordinate()?.asPoint()


    override fun asCairnPoints(): List<List<CairnPoint>> =
        trackPoints?.let {
            it.coordinates.toCairnPoints()
        } ?: getSortedCairnPoints()?.let {
            listOf(it)
        } ?: listOf()

    override fun asPoints(): List<List<Point>> =
        trackPoints?.let {
            it.coordinates.toPoints()
        } ?: getSortedCairnPoints()?.let {
            listOf(
                it.map { cairn ->
                    Point.fromLngLat(cairn.lg, cairn.lt)
                }
            )
        } ?: listOf()
}
