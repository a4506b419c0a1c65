/*
 * Declares two travel-time estimates from a distance in meters and start and end elevations.
 */
package com.cyvodor.cairn.util

interface TravelTimeEstimator {
    fun timeToTravel(meters : Double, fromElev: Double, toElev: Double): Double
    fun timeToTravelCrowFlies(meters : Double, fromElev: Double, toElev: Double): Double
}
