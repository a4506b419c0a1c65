package com.cyvodor.cairn.traildb

import com.cyvodor.cairn.util.Geometry
import kotlin.math.max
import kotlin.math.min

//
// XYBounds
//
data class XYBounds(
    var xMin: Double,
    var xMax: Double,
    var yMin: Double,
    var yMax: Double
) {

    //
    // corners
    //
    fun corners(): List<XYPoint> {
        return mutableListOf(
            XYPoint(xMin, yMin),
            XYPoint(xMax, yMin),
            XYPoint(xMin, yMax),
            XYPoint(xMax, yMax)
        )
    }

    //
    // Return whether this bounds contains point
    //
    fun contains(point: XYPoint): Boolean {
        return point.y >= yMin && point.y <= yMax && point.x >= xMin && point.x <= xMax
    }

    //
    // Return whether this bounds overlaps other
    //
    fun overlaps(other: XYBounds): Boolean {
        // The comparisons are strict, so bounds that only touch along an edge do not overlap,
        // while contains counts its edges as inside.
        return yMin < other.yMax && yMax > other.yMin && xMin < other.xMax && xMax > other.xMin
    }

    //
    // Expand bounds in all directions by given number of miles
    //
    fun expandMiles(miles: Double) {
        // This assumes x and y are in meters; 1609.344 m is one mile.
        val meters = miles * Geometry.metersPerMile

        yMin -= meters
        yMax += meters

        xMin -= meters
        xMax += meters
    }

    //
    // Include x,y in bounds
    //
    fun include(x: Double, y: Double) {
        yMin = min(y, yMin)
        yMax = max(y, yMax)
        xMin = min(x, xMin)
        xMax = max(x, xMax)
    }
}
