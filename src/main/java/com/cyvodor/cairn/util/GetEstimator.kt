/*
 * Turns an activity type and an integer speed setting into a travel time estimator. Speed is
 * mapped linearly onto a per-activity miles-per-hour range, where 700 gives the minimum and 1300
 * the maximum. Run, Ski and Bike get both a slow and a fast rate, while the other types get a
 * single rate.
 */
package com.cyvodor.cairn.util

import android.util.Log

class GetEstimator {
    companion object {
        /**
         * Maps 700..1300 onto min..max without clamping, so values outside that range extrapolate;
         * e.g. Run's slow rate at speed 1000 is 3.0 + 300/600 * 2.0 = 4.0.
         */
        private fun speedToMPH(speed: Int, min: Double, max: Double): Double =  min + (speed - 700.0) / 600.0 * (max - min)
        /**
         * Two-segment form: 700..1000 spans min..average and 1000..1300 spans average..max; e.g.
         * horseback speed 850 gives 3.0 + 150/300 * 1.0 = 3.5.
         */
        private fun speedToMPH(speed: Int, min: Double, average: Double, max: Double): Double {
            return if (speed < 1000) {
                min + (speed - 700.0) / 300.0 * (average - min)
            } else {
                average + (speed - 1000.0) / 300.0 * (max - average)
            }
        }

        fun with(type: TrackActivityType, speed: Int): TravelTimeEstimator {
            return when (type) {
                TrackActivityType.Run -> {
                    val slow = speedToMPH(speed, 3.0, 5.0)
                    val fast = speedToMPH(speed, 4.0, 7.0)

                    RunEstimator(slow, fast)
                }
                TrackActivityType.Ski -> {
                    val slow = speedToMPH(speed, 2.0, 3.0)
                    val fast = speedToMPH(speed, 3.0, 6.0)

                    SkiEstimator(slow, fast)
                }
                TrackActivityType.Bike -> {
                    val slow = speedToMPH(speed, 4.0, 10.0)
                    val fast = speedToMPH(speed, 6.0, 15.0)

                    BikeEstimator(slow, fast)
                }
                TrackActivityType.Horseback -> {
                    val mph = speedToMPH(speed, 3.0, 4.0, 8.0)
                    HorsebackEstimator(mph)
                }
                TrackActivityType.Snowshoe -> {
                    val mph = speedToMPH(speed, 1.0, 3.0)
                    SnowshoeEstimator(mph)
                }
                TrackActivityType.Hike -> {
                    val mph = speedToMPH(speed, 2.0, 4.4)
                    HikeEstimator(mph)
                }
                else -> {
                    // Types without their own case log a warning and reuse the hike range.
                    Log.w("GetEstimator", "unknown type")
                    val mph = speedToMPH(speed, 2.0, 4.4)
                    HikeEstimator(mph)
                }
            }
        }
    }
}
