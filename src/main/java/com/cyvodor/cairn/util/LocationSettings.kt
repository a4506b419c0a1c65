/*
 * Holds the minimum time and distance between recorded points, and the no-argument constructor
 * takes the companion defaults.
 */
package com.cyvodor.cairn.util

class LocationSettings (
        val minMillisBetweenPoints: Long,
        val minMetersBetweenPoints: Int) {

    constructor() : this(MIN_TIME_BETWEEN_POINTS, MIN_METERS_BETWEEN_POINTS)

    companion object {

        var DEBUG_SPEED_UP = 1L // 1=normal
        // This is evaluated once, so later changes to DEBUG_SPEED_UP leave it at its first value,
        // which is 60000 ms at speed-up 1.
        var ONE_MINUTE = 1L * 1000 * 60 / DEBUG_SPEED_UP

        var MIN_TIME_BETWEEN_POINTS = ONE_MINUTE * 3
        var MIN_METERS_BETWEEN_POINTS = 30 / DEBUG_SPEED_UP.toInt()
    }
}
