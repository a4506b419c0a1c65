/*
 * Estimates travel time by scaling hiking seconds by 3.2 divided by a speed picked from the climb
 * or descent.
 */
package com.cyvodor.cairn.util

open class UpDownTravelTimeEstimator(val mphUp: Double, val mphDown: Double) : TravelTimeEstimator {

    override fun timeToTravelCrowFlies(meters: Double, fromElev: Double, toElev: Double): Double {
        val hd = HikingDistance.from(meters, toElev - fromElev)
        return timeToTravel(hd, fromElev, toElev)
    }

    /**
     * Climbs and level ground use mphUp. Descents move linearly toward mphDown as the drop per
     * meter rises to 0.2, so a slope of 0.1 uses the midpoint of the two speeds. Beyond 0.2 the
     * speed is mphDown.
     */
    override fun timeToTravel(meters: Double, fromElev: Double, toElev: Double): Double {
        val timeMultiplier = when {
            toElev >= fromElev -> mphUp
            else -> {
                val slope = (fromElev - toElev) / meters
                if (slope > 0.2)
                    mphDown
                else
                    mphUp + (mphDown - mphUp) * (slope / 0.2)
            }
        }

        val hs = HikingSeconds.from(meters, fromElev.toInt(), toElev.toInt())
        return (3.2 / timeMultiplier) * hs
    }

}
