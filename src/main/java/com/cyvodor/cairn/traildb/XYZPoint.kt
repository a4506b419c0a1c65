package com.cyvodor.cairn.traildb

class XYZPoint(x: Double, y: Double, val elev: Int) : XYPoint(x, y) {

    constructor(point: XYPoint, elev: Int) : this(point.x, point.y, elev) {
    }

    fun lengthSquared(): Double {
        return x * x + y * y
    }

    fun dot(other: XYZPoint): Double {
        return x * other.x + y * other.y
    }

    operator fun minus(rhs: XYZPoint): XYZPoint{
        return XYZPoint(x - rhs.x, y - rhs.y, elev - rhs.elev)
    }

    operator fun plus(rhs: XYZPoint): XYZPoint {
        return XYZPoint(x + rhs.x, y + rhs.y, elev + rhs.elev)
    }

    operator fun times(rhs: Double): XYZPoint {
        // Elevation is truncated toward zero. For example, 7 * 0.5 gives 3.
        return XYZPoint(x * rhs, y * rhs, (elev * rhs).toInt())
    }

    companion object {

        // Nearest point on segment
        //
        fun nearestOnSegment(A: XYZPoint, B: XYZPoint, P: XYZPoint): XYZPoint {
            val AP = P - A          // Vector from a to p
            val AB = B - A          // Vector from a to b

            val abLen2 = AB.lengthSquared(); // Length of segment squared
            if (abLen2 == 0.0) return A
            // t is the projection's position along AB, where 0 is A and 1 is B. For example,
            // A=(0,0), B=(10,0), P=(4,3) gives t=0.4. A zero-length AB returns A above, since
            // both endpoints coincide.
            val t = AP.dot(AB) / abLen2;     // Unnormalized dot product

            return when {
                t < 0 -> A          // nearest is point A
                t > 1 -> B          // nearest is point B
                else -> A + AB * t // Projection falls on the segment
            }
        }
    }
}
