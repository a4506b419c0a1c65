/*
 * Grows a bounding box over points or other bounds. The first include replaces the zero
 * placeholder box, so the origin is never added to it, and later includes widen the box.
 */
package com.cyvodor.cairn.traildb

//
// XYBoundsBuilder
//
class XYBoundsBuilder {
    var bounds: XYBounds = XYBounds(xMin = 0.0, xMax = 0.0, yMin = 0.0, yMax = 0.0)
    /**
     * Until this is true, bounds is only a placeholder.
     */
    var hasBounds = false

    //
    // Include given bounds in our bounds
    //
    fun includeBounds(newBounds: XYBounds) {
        // Two opposite corners are enough to cover the whole box.
        include(newBounds.xMin, newBounds.yMin)
        include(newBounds.xMax, newBounds.yMax)
    }

    //
    // include(XYPoint)
    //
    fun includePoint(point: XYPoint) {
        include(point.x, point.y)
    }

    //
    // include(Double, Double)
    //
    fun include(x: Double, y: Double) {
        if (!hasBounds) {
            bounds = XYBounds(xMin = x, xMax = x, yMin = y, yMax = y)
            hasBounds = true
        } else {
            this.bounds.include(x, y)
        }
    }
}
