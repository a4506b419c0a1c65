package com.cyvodor.cairn.traildb

import com.mapbox.mapboxsdk.geometry.LatLng

// A TrailVector that starts at a mid-trail segment (and continues until the next trail node).
class PartialTrailVectorFromMid(
        midPoint: TrailSegmentPoint,
        direction: TVDirection,
        system: TrailWebSystem)
    : TrailVector(
        midPoint.trail,
        system.getNodeFor(midPoint.coord, midPoint.elevation),
        system.getToNode(midPoint.trail, direction),
        direction,
        system.coordinateSystem,
        system.travelTimeEstimator) {
    // index of the first trail point after the midpoint, in the direction of travel
    val nextIndex: Int =
            if (direction == TVDirection.HeadToTail) midPoint.iPrev + 1 else midPoint.iPrev // TODO add a cross-check

    override val firstPointIndex: Int get() {
        return nextIndex
    }

    override fun addLocationsTo(locations: MutableList<LatLng>) {
        // The midpoint node comes first because the trail points start at nextIndex and do not
        // include it.
        locations.add(fromNode.coordinate)
        super.addLocationsTo(locations)
    }

    /**
     * Adds the step from the midpoint to the first trail point, which the per-point stats would
     * otherwise leave out.
     */
    override fun calcExtraStats() {
        val prevPoint = fromNode.point
        val prevEle = fromNode.elevation
        val nextPoint = trail.getPoints(coordinateSystem)[firstPointIndex] as XYPoint
        val nextEle = trail.elevations[firstPointIndex]
        stats.addStep(prevPoint, prevEle, nextPoint, nextEle, travelTimeEstimator)
        stats.includeInBounds(fromNode.coordinate)
    }


}
