/*
 * Holds a track leg with the points Room loads for it through legId. It lazily caches two views
 * derived from those points: a GeoJSON point list for building a LineString, and accumulated
 * TrackStats. Both caches are built on first use. add extends them when a point lands at the end
 * and discards them otherwise.
 */
package com.cyvodor.cairn.models

import androidx.room.Embedded
import androidx.room.Ignore
import androidx.room.Relation
import com.cyvodor.cairn.util.addSorted
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point

data class LegWithPoints(@Embedded val leg: TrackLeg, @Relation(parentColumn = "id", entityColumn = "legId") val points: MutableList<TrackLegPoint>) {

    /**
     * Room does not persist these fields, and null means the cache is not built yet.
     */
    @Ignore private var _mbPoints: MutableList<Point>? = null
    @Ignore private var _stats: TrackStats? = null

    val debugInfo: String get() {
        return "Leg{id=${leg.id}, start=${leg.start}, end=${leg.end}, numPoints=${points.size}}"
    }

    private fun getGeoJsonPoints(): MutableList<Point> {
        if (_mbPoints == null) {
            // GeoJSON order is longitude first, then latitude.
            _mbPoints = points.map { p -> Point.fromLngLat(p.longitude, p.latitude)}.toMutableList()
        }
        return _mbPoints!!
    }

    fun asLineString(): LineString {
        return LineString.fromLngLats(getGeoJsonPoints())
    }

    val stats: TrackStats get() {
        return _stats ?: calculateStats()
    }

    /**
     * Feeds each point in list order to TrackStats together with its predecessor, passing null for
     * the first point, then caches the result.
     */
    private fun calculateStats(): TrackStats {
        var stats = TrackStats()
        var prevPoint: TrackLegPoint? = null
        points.forEach {
            stats.add(it, prevPoint)
            prevPoint = it
        }
        _stats = stats
        return stats
    }

    fun add(point: TrackLegPoint) {
        // Read before the insert, so on an append it is the new point's predecessor for the
        // incremental stats update.
        val prevPoint = points.lastOrNull()
        // cached values are only extended when the point went to the end, otherwise they are rebuilt
        if (points.addSorted(point) { p1: TrackLegPoint, p2: TrackLegPoint ->
                p1.time >= p2.time
            }) {
            // A cache that was never built stays null and is computed in full on the next access.
            _stats?.add(point, prevPoint)
            _mbPoints?.add(Point.fromLngLat(point.longitude, point.latitude))
        } else {
            _stats = null
            _mbPoints = null
        }
    }
}
