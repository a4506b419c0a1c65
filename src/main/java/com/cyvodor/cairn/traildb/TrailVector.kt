/*
 * Represents one directed walk along a trail between two web nodes. The direction is mapped to a
 * first and last point index, and the stats the trail computes over that index range are cached
 * lazily. getStats lets a caller compute stats with another estimator without disturbing the
 * cached ones, and equality depends only on the end nodes.
 */
package com.cyvodor.cairn.traildb

import com.cyvodor.cairn.database.model.Trail
import com.cyvodor.cairn.database.model.TrailSegmentInfo
import com.cyvodor.cairn.util.TravelTimeEstimator
import com.mapbox.mapboxsdk.geometry.LatLng

open class TrailVector(
        val trail: Trail,
        val fromNode: TrailWebNode,
        val toNode: TrailWebNode,
        val direction: TVDirection,
        val coordinateSystem: CoordinateSystem,
        var travelTimeEstimator: TravelTimeEstimator) {
    private var _calculated = false
    private var _stats: TrailStats? = null
    /**
     * For TailToHead the range runs backward: with 5 points, first is 4 and last is 0.
     */
    open val firstPointIndex: Int
        get() = if (direction == TVDirection.HeadToTail) 0 else countPoints() - 1
    open val lastPointIndex: Int
        get() = if (direction == TVDirection.HeadToTail) countPoints() - 1 else 0
    val firstPointElev: Int
        get() = trail.elevations[firstPointIndex]!!.toInt()
    val lastPointElev: Int
        get() = trail.elevations[lastPointIndex]!!.toInt()
    open fun addLocationsTo(locations: MutableList<LatLng>) {
        trail.addLocationsTo(locations, firstPointIndex, lastPointIndex)
    }

    fun countPoints(): Int {
        return trail.getPoints(coordinateSystem).size
    }

    /**
     * Hook for subclasses; it runs right after initTrailStats sets the base stats.
     */
    open fun calcExtraStats() {}
    fun initTrailStats() {
        _stats = trail.calcStats(firstPointIndex, lastPointIndex, coordinateSystem, travelTimeEstimator)
        calcExtraStats()
    }

    fun appendHistogram(histogram: MutableList<TrailSegmentInfo>) {
        trail.appendHistogram(histogram, firstPointIndex, lastPointIndex)
    }

    fun getStats(estimator: TravelTimeEstimator): TrailStats {
        // Computes stats with the given estimator, then restores the cached stats and estimator
        val old = _stats
        val oldest = travelTimeEstimator
        travelTimeEstimator = estimator
        initTrailStats()
        val new = _stats ?: TrailStats()
        travelTimeEstimator = oldest
        // Because _stats is restored, the next stats access returns what the stored estimator
        // produced, or recomputes with it if nothing was cached.
        _stats = old
        return new
    }

    val stats: TrailStats
        get() {
            // Computed on first access. If calcStats yields null, an empty TrailStats is returned
            // but nothing is cached, so the next access tries again.
            if (_stats == null) {
                initTrailStats()
            }
            return _stats ?: TrailStats()
        }

    fun timeToTraverse(): Int {
        return stats.time.toInt()
    }

    override fun hashCode(): Int {
        // Hashes only the end nodes, matching what equals compares.
        var result = 0
        result = 31 * result + toNode.hashCode()
        result = 31 * result + fromNode.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrailVector) return false
        // Two vectors joining the same pair of nodes compare equal even if they follow different
        // trails.
        return !(toNode != other.toNode || fromNode != other.fromNode)
    }

}
