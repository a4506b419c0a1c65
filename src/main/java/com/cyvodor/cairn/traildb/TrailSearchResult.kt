package com.cyvodor.cairn.traildb

import com.cyvodor.cairn.database.model.Trail
import kotlin.math.min
import kotlin.math.sqrt

/**
 * A point on a trail found during a search
 */
class TrailSearchResult(val trail: Trail, searchPoint: XYPoint, val coordinateSystem: CoordinateSystem) {
    val maxDistance: Double
    val minDistance: Double

    // The max distance uses the second closest corner of the trail bounds.
    // The min distance is the distance to the closest edge of the bounds, or zero if the point is inside them.
    init
    {
        val distances = ArrayList<PointAndDistance>()
        val bounds = coordinateSystem.toXYBounds(trail.bounds)
        for (corner in bounds.corners()) {
            distances.add(PointAndDistance(corner, searchPoint))
        }
        distances.sortWith(compareBy { it.distance })
        // Sorted ascending, so index 1 is the second closest corner; the bounds are expected to
        // yield at least two corners.
        maxDistance = distances[1].distance

        // distance outside the bounds along each axis
        val dx1 = maxOf(0.0, maxOf(bounds.xMin - searchPoint.x, searchPoint.x - bounds.xMax))
        val dy1 = maxOf(0.0, maxOf(bounds.yMin - searchPoint.y, searchPoint.y - bounds.yMax))
        // For example, a point 3 units left of and 4 units above the box gives a min distance of
        // 5.
        minDistance = sqrt(dx1 * dx1 + dy1 * dy1)
    }

    /** Compare this trail to the given segment to see if it is closer and return the closer one. */
    fun getClosestSegmentPoint(point: XYPoint, closestSegmentPoint: SegmentPoint?, maxDistanceOffTrail: Double,
                               onlyConsiderEndpoints: Boolean): SegmentPoint?
    {
        var newClosestSegment = closestSegmentPoint
        var newThresholdDistance  = maxDistanceOffTrail
        if (newClosestSegment != null) newThresholdDistance = closestSegmentPoint!!.distance

        // No point on this trail can beat the current best when the box is farther away, or when
        // an exact hit already exists.
        if (newThresholdDistance < minDistance || newThresholdDistance == 0.0) return closestSegmentPoint

        val trailPoints = trail.getPoints(coordinateSystem)
        if (trailPoints.size < 2) return closestSegmentPoint

        val clearThreshold = 1.0
        val distanceHead: Double = trailPoints[0].distanceTo(point)
        val distanceTail: Double = trailPoints[trailPoints.size - 1].distanceTo(point)
        // A point within 1 unit of an endpoint snaps to that node with zero distance, ending the
        // search for this trail.
        if (distanceHead < clearThreshold)
        {
            return NodeSegmentPoint(trail, 0.0, trail.coordinates[0], trail.elevations[0].toInt())
        }
        else if (distanceTail < clearThreshold)
        {
            return NodeSegmentPoint(trail, 0.0, trail.coordinates[trailPoints.size-1],
                trail.elevations[trailPoints.size-1].toInt())
        }

        // The endpoint-only pass lets cheap node matches tighten the threshold before the full
        // segment scan.
        if (onlyConsiderEndpoints)
        {
            val d = min(distanceHead, distanceTail)
            if (d < newThresholdDistance)
            {
                if (distanceHead < distanceTail)
                    return NodeSegmentPoint(trail, distanceHead, trail.coordinates[0], trail.elevations[0].toInt())
                else
                    return NodeSegmentPoint(trail, distanceTail, trail.coordinates[trailPoints.size-1],
                        trail.elevations[trailPoints.size-1].toInt())
            }
            else
                return newClosestSegment
        }

        // Note: calculation is done with pixel based coordinates
        var d2Start = trailPoints[0]
        val distanceStart = point.distanceTo(d2Start)
        var d2Current = distanceStart
        for (i in 1 until trailPoints.size)
        {
            // Calculate distance to the trail point
            val d2End = trailPoints[i]
            val d2SegLength = d2Start.distanceTo(d2End)
            val d1End = point.distanceTo(d2End)

            // Skip the segment if even its nearer end, less half the segment length, is beyond the threshold.
            var dSegment = minOf(d1End, d2Current)
            // By the triangle inequality no point on the segment is nearer than this, so farther
            // segments are skipped.
            if (dSegment - d2SegLength / 2 < newThresholdDistance)
            {
                // If no angle at the segment ends is obtuse, use the height of the triangle (Heron's formula),
                // otherwise the nearer end point is the closest point.
                val dFar = maxOf(d1End, d2Current)
                // With an obtuse angle at an end, the perpendicular foot falls outside the segment
                // and the nearer endpoint is closest.
                if (!(dFar * dFar > dSegment * dSegment + d2SegLength * d2SegLength)) {
                    val s = (d2SegLength + d1End + d2Current) / 2
                    // Triangle area from Heron's formula times two, divided by the base, is the
                    // height. For sides 3, 4, 5 with base 5: s = 6, area = 6, height = 2.4.
                    dSegment = 2 * sqrt((s - d2SegLength) * s * (s - d1End) * (s - d2Current)) / d2SegLength
                }

                if (dSegment < newThresholdDistance)
                {
                    // Get coordinates on segment
                    val edgePoint = TrailSegmentPoint(trail, dSegment, i-1, point, coordinateSystem)
                    newClosestSegment = edgePoint
                    newThresholdDistance = dSegment
                    // A zero distance cannot be improved, so the remaining segments are skipped.
                    if (dSegment == 0.0) {
                        // Found exact segment. Don't need to check any more
                        break
                    }
                }
            }
            d2Current = d1End
            d2Start = d2End
        }

        // Endpoints within 5 units of the best segment distance are preferred, so routes start at
        // nodes where possible.
        val distHeadHit = distanceStart < newThresholdDistance + 5.0
        val distTailHit = trailPoints[trailPoints.size - 1].distanceTo(point) < newThresholdDistance + 5.0
        if (distHeadHit)
        {
            newClosestSegment = NodeSegmentPoint(trail, distanceStart, trail.coordinates[0], trail.elevations[0].toInt())
        }
        else if (distTailHit)
        {
            newClosestSegment = NodeSegmentPoint(trail, distanceTail, trail.coordinates[trailPoints.size-1],
                trail.elevations[trailPoints.size-1].toInt())
        }

        return newClosestSegment
    }
}
