/*
 * Joins an ordered list of trail vectors into one path and derives from it the point list,
 * statistics, histogram, hiking time and endpoints. locations and stats are built on first read
 * and cached, so later changes to the vectors are not seen; histogram and getStats recompute on
 * each call. getClosestPointOnPathTo walks consecutive location pairs in planar coordinates to
 * snap a coordinate onto the path. The endpoint properties read the first and last vector and
 * throw on an empty list.
 */
package com.cyvodor.cairn.traildb

import com.cyvodor.cairn.database.model.TrailSegmentInfo
import com.cyvodor.cairn.util.TravelTimeEstimator
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds

// Well-typed representation of a complete path between two nodes.
open class KnownPath
    (val vectors: List<TrailVector>) {

    private var _locations: List<LatLng>? = null
    val locations: List<LatLng>
        get() {
            // Each vector appends its own points in order, so the list follows the path from its
            // first node to its last.
            if (_locations == null) {
                val list = mutableListOf<LatLng>()
                for (vector in vectors) {
                    vector.addLocationsTo(list)
                }
                _locations = list
            }
            @Suppress("RemoveExplicitTypeArguments")
            return _locations ?: emptyList<LatLng>()
        }

    private var _stats: TrailStats? = null
    val stats: TrailStats
        get() {
            if (_stats == null) {
                _stats = TrailStats()
                for (vector in vectors) {
                    _stats?.add(vector.stats)
                }
            }
            return _stats ?: TrailStats()
        }

    // Sums per-vector stats for the given estimator into a new object and leaves the cached stats
    // untouched.
    fun getStats(estimator: TravelTimeEstimator): TrailStats {
        val tmpStats = TrailStats()
        vectors.forEach { tmpStats.add(it.getStats(estimator)) }
        return tmpStats
    }

    val histogram: List<TrailSegmentInfo>
        get() {
            val histogram = mutableListOf<TrailSegmentInfo>()
            vectors.forEach { it.appendHistogram(histogram) }
            return histogram
        }

    fun getClosestPointOnPathTo(coordinate: LatLng): LatLng {
        // TODO cache results, since this will be VERY slow!
        if (vectors.isEmpty()) return coordinate
        // All points use the first vector's coordinate system.
        val coordSys = vectors[0].coordinateSystem
        val myLoc = coordSys.toPoint(coordinate)
        var prevLoc = coordSys.toPoint(locations[0])
        var prevDistance = myLoc.distanceTo(prevLoc)
        var points = mutableListOf<XYPoint>() // currently the best pair of points on the path
        var distance = 1e9  // distance between myLoc and points, if points is known
        for (i in 1 until locations.size) {
            val location = coordSys.toPoint(locations[i])
            val pathDistance = prevLoc.distanceTo(location)
            val locationDistance = myLoc.distanceTo(location)
            var possibleDistance = Math.min(locationDistance, prevDistance)
            // No point on a segment is more than half its length from the nearer endpoint, so
            // segments that cannot beat the current best are skipped; e.g. endpoints 30 m and 50 m
            // away on a 20 m segment give 30 - 10 = 20.
            if (possibleDistance - (pathDistance / 2) < distance) {
                val maxDistance = Math.max(locationDistance, prevDistance)
                // The foot of the perpendicular falls inside the segment when the far endpoint's
                // angle is not obtuse. For endpoints 5 m and 5 m away on a 6 m segment, 25 ≤ 25 +
                // 36, s = 8, the area is 12 and the distance is 2 × 12 / 6 = 4.
                if (maxDistance * maxDistance <=
                        possibleDistance * possibleDistance + pathDistance * pathDistance) {
                    // path bisects my location; calculate distance-to-line.
                    val s = (pathDistance + locationDistance + prevDistance) / 2.0
                    // Heron's formula for the triangle's area; loses precision for thin triangles
                    possibleDistance = 2.0 * Math.sqrt((s - pathDistance) * s * (s - locationDistance) * (s - prevDistance)) / pathDistance
                }
                if (possibleDistance < distance) {
                    points = mutableListOf(prevLoc, location)
                    distance = possibleDistance
                    // An exact zero cannot be improved, so the scan stops early.
                    if (possibleDistance == 0.0) break
                }
            }
            prevDistance = locationDistance
            prevLoc = location
        }
        // points is empty when the path has fewer than two locations, and the input is then
        // returned unchanged.
        if (points.size == 2) {
            val l1 = points.get(0)
            val l2 = points.get(1)
            return coordSys.toCoordinate(
                    XYZPoint.nearestOnSegment(
                            XYZPoint(l1, 0),
                            XYZPoint(l2, 0),
                            XYZPoint(myLoc, 0)) as XYPoint)
        } else {
            print("ERROR: getClosestPointOnPathTo should not get here without two points from our path")
            return coordinate
        }
    }

    // Sums each vector's traversal time.
    val hikingSeconds: Int
        get() = vectors.sumBy { it.timeToTraverse() }

    val fromNode: TrailWebNode
        get() = vectors[0].fromNode

    val fromCoord: LatLng
        get() = fromNode.coordinate

    val fromElev: Int
        get() = fromNode.elevation

    val toNode: TrailWebNode
        get() = vectors[vectors.size - 1].toNode

    val toCoord: LatLng
        get() = toNode.coordinate

    val toElev: Int
        get() = toNode.elevation

    val bounds: LatLngBounds
        get() = stats.bounds
}
