/*
 * Builds a trail vector between two points that both lie partway along segments of one trail.
 * `create` picks the direction by comparing the two `iPrev` values, gets a node for each point and
 * chooses the range of whole trail points between them. `addLocationsTo` wraps the inherited
 * points with the two node coordinates. `calcExtraStats` adds the two partial steps that join each
 * node to the nearest whole trail point.
 */
package com.cyvodor.cairn.traildb

import com.cyvodor.cairn.database.model.Trail
import com.cyvodor.cairn.util.TravelTimeEstimator
import com.mapbox.mapboxsdk.geometry.LatLng

class PartialTrailVectorMidToMid(
        val firstIndex: Int,
        val lastIndex: Int,
        trail: Trail,
        fromNode: TrailWebNode,
        toNode: TrailWebNode,
        direction: TVDirection,
        coordinateSystem: CoordinateSystem,
        travelTimeEstimator: TravelTimeEstimator
) : TrailVector(trail, fromNode, toNode, direction, coordinateSystem, travelTimeEstimator) {

  override val lastPointIndex: Int
    get() = lastIndex

  override val firstPointIndex: Int
    get() = firstIndex

  /**
   * The from node goes before the inherited trail points and the to node after them, so the list
   * runs in travel order from start to end.
   */
  override fun addLocationsTo(locations: MutableList<LatLng>) {
    locations.add(fromNode.coordinate)
    super.addLocationsTo(locations)
    locations.add(toNode.coordinate)
  }

  /**
   * The from node is not a trail point, so its coordinate is added to the bounds here as well as
   * to the step stats.
   */
  fun addFirstStep() {
    val fromPoint = fromNode.point
    val fromElev = fromNode.elevation
    val toPoint = trail.getPoints(coordinateSystem)[firstPointIndex]
    val toElev = trail.elevations[firstPointIndex]
    stats.boundsBuilder.include(fromNode.coordinate)
    stats.addStep(fromPoint, fromElev, toPoint, toElev.toInt(), travelTimeEstimator)
  }

  /**
   * This mirrors `addFirstStep`, running from the trail point at `lastPointIndex` to the to node.
   */
  fun addLastStep() {
    val fromPoint = trail.getPoints(coordinateSystem)[lastPointIndex]
    val fromElev = trail.elevations[lastPointIndex].toInt()
    val toPoint = toNode.point
    val toElev = toNode.elevation
    stats.boundsBuilder.include(toNode.coordinate)
    stats.addStep(fromPoint, fromElev, toPoint, toElev, travelTimeEstimator)
  }

  override fun calcExtraStats() {
    addFirstStep()
    addLastStep()
  }

  companion object {
    fun create(
        fromPoint: TrailSegmentPoint,
        toPoint: TrailSegmentPoint,
        system: TrailWebSystem,
        travelTimeEstimator: TravelTimeEstimator
    ): PartialTrailVectorMidToMid {
      // Equal `iPrev` values fall to TailToHead.
      val direction =
          if (fromPoint.iPrev < toPoint.iPrev)
              TVDirection.HeadToTail
          else
              TVDirection.TailToHead

      val toNode = system.getNodeFor(toPoint.coord, toPoint.elevation)
      val fromNode = system.getNodeFor(fromPoint.coord, fromPoint.elevation)
      val trail = fromPoint.trail

      val firstIndex: Int
      val lastIndex: Int
      // Example: for `iPrev` 3 and 7 the direction is HeadToTail, so the range is 4..7. For
      // `iPrev` 7 and 3 it is TailToHead, so `firstIndex` is 7 and `lastIndex` is 4.
      if (direction == TVDirection.HeadToTail) {
        firstIndex = fromPoint.iPrev + 1
        lastIndex = toPoint.iPrev

      } else {
        firstIndex = fromPoint.iPrev
        lastIndex = toPoint.iPrev + 1
      }

      return PartialTrailVectorMidToMid(
          firstIndex, lastIndex,
          trail,
          fromNode, toNode,
          direction,
          system.coordinateSystem,
          travelTimeEstimator)
    }
  }

}
