package com.cyvodor.cairn.traildb

import kotlin.math.max
import kotlin.math.min

//
// XYSegment
//
class XYSegment(
    val ptPrev: XYPoint,
    val ptNext: XYPoint
) {

    fun closestPointTo(point: XYPoint): XYPoint {
        val slen = ptPrev.distanceTo(ptNext)
        val lenNext = point.distanceTo(ptNext)
        val lenPrev = point.distanceTo(ptPrev)
        val lenShort = min(lenNext, lenPrev)
        val lenLong = max(lenNext, lenPrev)

        // If the far end's squared distance is at least the near end's squared distance plus the
        // squared segment length, the angle at the near end is 90 degrees or more. The
        // perpendicular foot then lies off the segment, so the near end is closest.
        val hypotenuse = lenShort * lenShort + slen * slen
        if (lenLong * lenLong >= hypotenuse) {
            return if (lenNext < lenPrev) ptNext else ptPrev
        }

        // Linear equation for line segment: y = mx + b
        val dy = (ptNext.y - ptPrev.y)
        val dx = (ptNext.x - ptPrev.x)
        // Horizontal and vertical segments are handled here because the slope or the perpendicular
        // slope would divide by zero.
        if (dy == 0.0) return XYPoint(point.x, ptPrev.y)
        if (dx == 0.0) return XYPoint(ptPrev.x, point.y)

        val m = dy/dx                   // (y-y0)/(x-x0)
        val b = ptPrev.y - m * ptPrev.x

        // The slope of the line perpendicular to m: y = m' + b'
        val msub = -dx / dy
        val bsub = point.y - msub * point.x

        // If we call the point where these two line segments intersect (p,q),
        // we find that
        // p = (b - b')/(m' - m), and q = p*m + b
        val px = (b - bsub) / (msub - m)
        val py = px * m + b
        return XYPoint(px, py)
    }
}
