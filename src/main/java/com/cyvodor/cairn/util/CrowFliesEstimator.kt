/*
 * Travel-time estimator that ignores elevation and returns the distance in meters unchanged for
 * both estimates.
 */
package com.cyvodor.cairn.util

class CrowFliesEstimator: TravelTimeEstimator {
    override fun timeToTravel(meters:Double, fromElev: Double, toElev: Double): Double {
        return meters;
    }

    override fun timeToTravelCrowFlies(meters:Double, fromElev: Double, toElev: Double): Double {
        return meters;
    }
}
