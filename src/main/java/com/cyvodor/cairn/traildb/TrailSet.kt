package com.cyvodor.cairn.traildb

import com.cyvodor.cairn.database.model.Trail

/** Implements utilities for finding a particular item on a group of closeby trails. */
class TrailSet(val trails: List<Trail>, val coordinateSystem: CoordinateSystem
)
{
    /** Find the closest closest segment points to the given point also considering segment point found already.
     * @param point the point near the trail to find.
     * @param maxDistanceOffTrail the distance to consider off trail. If the closest point is further away, null is returned.
     * @return the closest segment point, or null if none are close enough. */
    fun getNearestSegment(point: XYPoint, maxDistanceOffTrail: Double): SegmentPoint?
    {
        // Candidates arrive sorted by min distance, so the nearest boxes tighten the threshold
        // first.
        val closestTrails = findClosestTrails(point, maxDistanceOffTrail)
        var closestSegmentPoint: SegmentPoint? = null
        for (trailSearchResult in closestTrails)
            // The first pass checks only endpoints, so a nearby node can set a tight threshold
            // before any segment scan.
            closestSegmentPoint = trailSearchResult.getClosestSegmentPoint(point, closestSegmentPoint, maxDistanceOffTrail,
                true)
        // The second pass scans every segment but can only replace the result with something
        // closer than the current best.
        for (trailSearchResult in closestTrails)
            closestSegmentPoint = trailSearchResult.getClosestSegmentPoint(point, closestSegmentPoint, maxDistanceOffTrail,
                false)
        return closestSegmentPoint
    }

    /**
     * Return the closest trails to the given point but limited to the range given. If this is is at the maximum
     * range, it may be getting a truncated list.
     */
    fun findClosestTrails(point: XYPoint, maxDistanceOffTrail: Double): MutableList<TrailSearchResult>
    {
        var threshold = maxDistanceOffTrail
        val closestTrails: MutableList<TrailSearchResult> = ArrayList()
        for (trail in trails!!)
        {
            val trailResult = TrailSearchResult(trail, point, coordinateSystem)
            // Trails whose bounds lie entirely beyond the threshold cannot contain a close enough
            // point.
            if (trailResult.minDistance < threshold)
            {
                // keep list sorted by minimum distance so that most likely matches are first
                closestTrails.add(trailResult)
                // Re-sorting after each insert keeps the list ordered, which the tail trimming
                // below relies on.
                closestTrails.sortWith(compareBy { it.minDistance })

                // if the new trail's max distance is short enough that another trail's box is eliminated, remove it
                if (trailResult.maxDistance < threshold)
                {
                    threshold = trailResult.maxDistance
                    // Drops trailing trails whose nearest box edge is past the new threshold.
                    // Boxes added later are still tested against it.
                    while (closestTrails.size > 0 && closestTrails[closestTrails.size-1].minDistance > threshold)
                        closestTrails.removeLast()
                }
            }
        }
        return closestTrails
    }
}
