/*
 * Scales HikingSeconds times by 3.2 / mph, so at 3.2 mph they are unchanged and at 1.6 mph they
 * double.
 */
package com.cyvodor.cairn.util

open class HikeEstimator(mph: Double): TravelTimeEstimator {
    // Scales the base estimate to the user's speed
    val multiplier = 3.2 / mph

    override fun timeToTravelCrowFlies(
        meters: Double,
        fromElev: Double,
        toElev: Double
    ): Double = HikingSeconds.fromCrowFlies(meters, fromElev, toElev) * multiplier

    /**
     * Unlike the crow-flies variant, elevations are truncated to Int before the lookup.
     */
    override fun timeToTravel(meters: Double, fromElev: Double, toElev: Double): Double =
        multiplier * HikingSeconds.from(meters, fromElev.toInt(), toElev.toInt())

}
