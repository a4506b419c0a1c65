/*
 * Reduces a polyline of any point type T to fewer points, reading coordinates through the getLat
 * and getLng functions given at construction. simplify runs an optional radial-distance pass and
 * then Ramer-Douglas-Peucker, comparing squared planar distances in degrees with the squared
 * tolerance. simplifyToNumPoints wraps it and rescales the tolerance over repeated runs until the
 * output nears a target count, taking its first tolerance from the extent getBounds reports.
 */
package com.cyvodor.cairn.util

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds

class SimplifyGeneric<T> (val getLat: (point:T) -> Double, val getLng: (point:T) -> Double) {

    fun getBounds(line: List<T>): LatLngBounds {
        val builder = LatLngBounds.Builder()
        for (point in line) {
            builder.include(LatLng(getLat(point), getLng(point)))
        }
        return builder.build()
    }

    // First simplifies with RDP.  If that didn't result in points<=maxPoints, will adjust
    // the tolerance and simplify again.
    fun simplifyToNumPoints(points: List<T>, maxPoints: Int):List<T> {
        // The target never drops below 4, and inputs shorter than the target come back unchanged.
        val np = Math.max(maxPoints, 4)
        if (points.size < np || points.size <= 4) {
            return points
        }

        val bounds = getBounds(points)
        val latExtent = bounds.latMax-bounds.latMin
        val lngExtent = bounds.lngMax-bounds.lngMin
        // Example: a track spanning 0.5 degrees of latitude and 2 of longitude has largerExtent 2,
        // so the first tolerance is 0.01.
        val largerExtent = Math.max(latExtent, lngExtent)

        //start with a tolerance that's 1/200 of the total size of the area we're covering.
        var tolerance = largerExtent / 200

        var newPoints = simplify(points, tolerance, true)

        //we're hacking the RDP tolerance to try to make the output be approximately
        //a given number of points.
        //So, let's keep re-trying and adapting the tolerance
        for(i in 1..2) {
            // The tolerance scales with the overshoot. Example: 40 points for a target of 20 gives
            // a factor of 2.0, doubling the tolerance, while 19 points (ratio 0.95) is within 10%
            // and left alone.
            var adjustTolerance = newPoints.size.toDouble() / np.toDouble()
            if(Math.abs(adjustTolerance - 1.0) > 0.1) {
                tolerance *= adjustTolerance
                newPoints = simplify(points, tolerance, true)
            }
        }
        // Up to five raises of 30% each, about 3.7 times in all; the result may still exceed np.
        for(i in 1..5) {
            if(newPoints.size > np) {
                tolerance *= 1.3
                newPoints = simplify(points, tolerance, true)
            }
        }
        return newPoints
    }

    fun simplify(line:List<T>):List<T> {
        return simplify(line, 1.0, true)
    }

    fun simplify(line:List<T>, tolerance:Double):List<T> {
        return simplify(line, tolerance, true)
    }

    fun simplify(line: List<T>, highestQuality: Boolean):List<T> {
        return simplify(line, 1.0, highestQuality)
    }

    // simplification using Ramer-Douglas-Peucker algorithm
    fun simplify(points: List<T>, tolerance: Double, highestQuality: Boolean):List<T> {

        // Three points or fewer come back unchanged.
        if (points.size <= 3) {
            return points
        }

        // Squaring the tolerance lets every comparison use squared distances without a square
        // root.
        val sqTolerance = tolerance * tolerance
        // With highestQuality the radial pre-pass is skipped, so RDP sees every point.
        var newPoints = if (!highestQuality) {
            simplifyRadialDist(points, sqTolerance)
        }
        else {
            points
        }

        newPoints = simplifyDouglasPeucker(newPoints, sqTolerance)

        return newPoints
    }

    // square distance from a point to a segment
    private fun getSqSegDist(p0: T, p1: T, p2: T): Double {
        var x = getLng(p1)
        var y = getLat(p1)
        var dx = getLng(p2) - x
        var dy = getLat(p2) - y
        var t: Double

        if (dx != 0.0 || dy != 0.0) {

            // t places the projection of p0 on the line through p1 and p2. At t<=0 the distance is
            // taken to p1 and above 1 to p2, and a zero-length segment also uses p1. Example:
            // p1=(0,0), p2=(2,0), p0=(1,1) gives t=0.5, nearest (1,0), result 1.0.
            t = ((getLng(p0) - x) * dx + (getLat(p0) - y) * dy) / (dx * dx + dy * dy)

            if (t > 1) {
                x = getLng(p2)
                y = getLat(p2)
            } else if (t > 0) {
                x += dx * t
                y += dy * t
            }
        }

        dx = getLng(p0) - x
        dy = getLat(p0) - y

        return dx * dx + dy * dy
    }

    // square distance between 2 points
    fun getSqDist(p1: T, p2: T): Double {
        val dx = getLng(p1) - getLng(p2)
        val dy = getLat(p1) - getLat(p2)
        return dx * dx + dy * dy
    }

    // basic distance-based simplification
    fun simplifyRadialDist(points: List<T>, sqTolerance: Double):List<T> {
        // A point is kept only if it lies farther than the tolerance from the last kept point. The
        // final input point is appended when it was dropped.
        var prevPoint = points[0]
        var newPoints = ArrayList<T>()
        newPoints.add(prevPoint)
        var point = prevPoint

        var size = points.size
        for(i in 1 .. size - 1) {
            point = points[i]

            if (getSqDist(point, prevPoint) > sqTolerance) {
                newPoints.add(point)
                prevPoint = point
            }
        }

        if (prevPoint != point && point != null) {
            newPoints.add(point)
        }

        return newPoints
    }

    // recursive Douglas-Peucker step between the points at first and last
    fun simplifyDpStep(points: List<T>, first:Int, last:Int, sqTolerance:Double, simplified:List<T>):List<T> {
        // Starting at the tolerance means only a point strictly beyond it can be chosen. The step
        // returns just the kept interior points between first and last, in order, and the caller
        // adds the endpoints.
        var maxSqDist = sqTolerance
        var index = 0
        val retval = ArrayList<T>()

        for(i in first+1..last-1) {
            val sqDist = getSqSegDist(points[i], points[first], points[last])
            if (sqDist > maxSqDist) {
                index = i
                maxSqDist = sqDist
            }
        }

        if (maxSqDist > sqTolerance) {

            // Recursion happens only on a side that still has at least one interior point.
            if (index - first > 1) {
                retval.addAll(simplifyDpStep(points, first, index, sqTolerance, simplified))
            }
            retval.add(points[index])

            if (last - index > 1) {
                retval.addAll(simplifyDpStep(points, index, last, sqTolerance, simplified))
            }
        }
        return retval
    }

    // simplification using Ramer-Douglas-Peucker algorithm
    private fun simplifyDouglasPeucker(points: List<T>, sqTolerance: Double):List<T> {
        val last = points.size - 1
        val simplified = ArrayList<T>()

        // The first and last input points are placed around the step's interior result.
        simplified.add(points[0])

        simplified.addAll(simplifyDpStep(points, 0, last, sqTolerance, simplified))
        simplified.add(points[last])

        return simplified
    }

}
