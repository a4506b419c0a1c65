package com.cyvodor.cairn.traildb

import kotlin.math.sqrt

// XYPoint -- easier math in x,y (where the gps coordinate is in meters),
// since lat/lng are not linear math-ready.
open class XYPoint(
    val x: Double,
    val y: Double
) {

    // estimate for calculation purposes
    fun distanceTo(other: XYPoint): Double {
        // plain euclidean distance; ignore curvature
        val dlng = (x - other.x)
        val dlat = (y - other.y)

        return sqrt(dlng * dlng + dlat * dlat)
    }

    override fun equals(other: Any?): Boolean {
        return if (this === other)
            true
        else if (other is XYPoint)
            x == other.x && y == other.y
        else
            false
    }

    override fun hashCode(): Int {
        // Equal points give equal sums, which keeps it consistent with equals. Mirrored points
        // like (1,2) and (2,1) collide.
        return (x + y).hashCode()
    }
}
