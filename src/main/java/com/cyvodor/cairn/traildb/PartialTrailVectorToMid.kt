/*
 * Builds a trail vector that starts at the trail's end node for the given direction and stops at a
 * mid-trail point, so only its last step is partial.
 */
package com.cyvodor.cairn.traildb

import com.mapbox.mapboxsdk.geometry.LatLng

class PartialTrailVectorToMid(
        midPoint: TrailSegmentPoint,
        direction: TVDirection,
        system: TrailWebSystem
) : TrailVector(
  midPoint.trail,
  system.getFromNode(midPoint.trail, direction),
  system.getNodeFor(midPoint.coord, midPoint.elevation),
  direction,
  system.coordinateSystem,
  system.travelTimeEstimator
) {

  /**
   * Example: with `iPrev` 5, HeadToTail gives 5 and TailToHead gives 6.
   */
  val lastIndex =
      if (direction == TVDirection.HeadToTail)
        midPoint.iPrev
      else
        midPoint.iPrev + 1

  override val lastPointIndex: Int
    get() = lastIndex

  override fun addLocationsTo(locations: MutableList<LatLng>) {
    super.addLocationsTo(locations)
    locations.add(toNode.coordinate)
  }

  override fun calcExtraStats() {
    // add the last segment to the final mid-trail coordinate
    val fromPoint = toNode.point
    val fromElev = toNode.elevation
    val toPoint = trail.getPoints(coordinateSystem)[lastPointIndex]
    val toElev = trail.elevations[lastPointIndex]
    stats.boundsBuilder.include(toNode.coordinate)
    // The trail point is passed as the step's start and the mid-point node as its end.
    stats.addStep(toPoint, toElev.toInt(), fromPoint, fromElev, travelTimeEstimator)
  }
}
