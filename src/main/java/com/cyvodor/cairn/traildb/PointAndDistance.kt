/*
 * Pairs a point with a distance, which can be measured from another point.
 */
package com.cyvodor.cairn.traildb

class PointAndDistance(val point: XYPoint, val distance: Double) {
  constructor(point: XYPoint, pointFrom: XYPoint)
      : this(point, pointFrom.distanceTo(point))
}
