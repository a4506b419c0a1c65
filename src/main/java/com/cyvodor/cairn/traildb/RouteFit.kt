/*
 * Scores how badly a path fits a trip, where a lower score is a better fit.
 */
package com.cyvodor.cairn.traildb

import com.mapbox.mapboxsdk.geometry.LatLng

class RouteFit {
  companion object {
    fun evaluate(from: LatLng, to: LatLng, route: KnownPath): Double =
      evaluate(from, to, route.fromNode.coordinate, route.toNode.coordinate)

    /**
     * Example: crow flies 1000, walk to 100, trail 900, walk from 100. The ratio is 200/900 ≈
     * 0.222 and the length score is 0.1/1.85/2 ≈ 0.027, so the result is ≈ 0.249.
     */
    fun evaluate(from: LatLng, to: LatLng, routeStart: LatLng, routeEnd: LatLng): Double {
      val toToCrowFlies = from.safeDistanceTo(to)
      val walkToTrailScore = from.safeDistanceTo(routeStart)
      val walkOverTrailScore = routeStart.safeDistanceTo(routeEnd)
      val walkFromTrailScore = routeEnd.safeDistanceTo(to)
      val totalScore = walkToTrailScore + walkFromTrailScore
      val walkToWalkFromScore = totalScore / walkOverTrailScore
      val lengthScore = (totalScore + walkOverTrailScore) / toToCrowFlies - 1
      return walkToWalkFromScore + lengthScore / 1.85 / 2
    }
  }
}
