/*
 * Estimates hiking time in seconds for one leg from its walking distance and its start and end
 * elevations. The method from turns the slope into a speed with the exponential formula below,
 * divides the distance by that speed, and scales the time by toElevationMultiplier, which averages
 * an altitude penalty sampled along the climb. fromCrowFlies first converts a straight-line
 * distance with HikingDistance and then takes the same path.
 */
package com.cyvodor.cairn.util

import kotlin.math.abs
import kotlin.math.exp

class HikingSeconds {
    companion object {
        // Tobler-style hiking equation:
        //   speed = k * exp(-3.5 * abs(slope + 0.05))
        // where slope is a fraction (e.g. 0.1 for a 10% slope) -
        // notice the peak is at a -5% slope, and the hiking speed
        // trails off on both ends.
        // We'll use HIKING_METERS_PER_HOUR to represent k, scaled so a flat
        // slope gives HIKING_METERS_PER_HOUR_FLAT.
        const val HIKING_MILES_PER_HOUR_FLAT = 3.2
        var HIKING_METERS_PER_HOUR_FLAT = HIKING_MILES_PER_HOUR_FLAT * 1609.34 // miles per hour -> meters per hour
            private set
        /**
         * Dividing by exp(-3.5 * 0.05) cancels the formula's value at zero slope, so a flat leg
         * moves at exactly HIKING_METERS_PER_HOUR_FLAT, about 5149.9 m/h.
         */
        val HIKING_METERS_PER_HOUR = HIKING_METERS_PER_HOUR_FLAT / exp(abs(-0.05) * -3.5)

        fun clamp(x: Double, min: Double, max: Double): Double {
            if (x < min) return min
            if (x > max) return max
            return x
        }

        /**
         * Thresholds are given in feet and stored as truncated meters, so 5000 ft becomes 1524 m
         * and 17000 ft becomes 5181 m.
         */
        private class ElevSpeed(elevFt: Int, val mult: Double) {
            val elev = (elevFt / 3.28084).toInt()
        }

        // Time multiplier by elevation in meters, interpolated linearly between entries.
        private val ELEVATION_TO_MULTIPLIER = listOf(
                ElevSpeed(5000, 1.0),
                ElevSpeed(17000, 2.0)
        )
        /**
         * Example: 3352 m gives frac = (3352 - 1524) / (5181 - 1524) ≈ 0.5, so the multiplier is
         * about 1.5.
         */
        fun getElevationMultiplier(elev: Int): Double {
            if (elev <= (ELEVATION_TO_MULTIPLIER.firstOrNull()?.elev ?: 0)) {
                return ELEVATION_TO_MULTIPLIER.firstOrNull()?.mult ?: 1.0
            }
            if (elev >= (ELEVATION_TO_MULTIPLIER.lastOrNull()?.elev ?: 0)) {
                return ELEVATION_TO_MULTIPLIER.lastOrNull()?.mult ?: 1.0
            }
            // The early returns guarantee that elev lies strictly between the first and last
            // entries, so this scan always stops on a valid index.
            var rightIndex = 1;
            while (ELEVATION_TO_MULTIPLIER[rightIndex].elev < elev) {
                rightIndex++
            }
            val leftIndex = rightIndex - 1
            val left = ELEVATION_TO_MULTIPLIER[leftIndex]
            val right = ELEVATION_TO_MULTIPLIER[rightIndex]
            val frac = (elev - left.elev).toDouble() / (right.elev - left.elev)
            return left.mult + frac * (right.mult - left.mult)
        }
        /**
         * Descents always get 1.0. Climbs of more than 200 m add nine evenly spaced samples
         * (integer-truncated) to the two endpoints before averaging.
         */
        fun toElevationMultiplier(fromElev: Int, toElev: Int): Double {
            if (fromElev > toElev) {
                return 1.0
            }
            val first = getElevationMultiplier(fromElev)
            val last = getElevationMultiplier(toElev)
            if (first == last) return first
            val mults = mutableListOf(first, last)
            val elevDiff = abs(fromElev - toElev)
            if (elevDiff > 200) {
                for (i in 1..9) {
                    mults.add(getElevationMultiplier(fromElev + ((toElev-fromElev) * i / 10)))
                }
            }
            if (mults.isEmpty()) return 0.0
            return mults.reduce({acc, x -> acc + x}) / mults.count()
        }

        fun from(hikingMeters: Double, fromElev: Int, toElev: Int): Double {
            if (hikingMeters <= 0.5) {
                return 0.0
            }
            val elevationDelta = toElev - fromElev
            // Slope is rise over the walking distance. The clamp keeps very steep legs from
            // collapsing the speed toward zero.
            val slope = elevationDelta / hikingMeters
            val slopeClamped = clamp(slope, -1.0, 1.0);
            val speed = HIKING_METERS_PER_HOUR * exp(abs(slopeClamped + 0.05) * -3.5)
            if (speed == 0.0) return 0.0;
            // Example: 1000 m rising 100 m gives slope 0.1 and speed ≈ 5149.9 * exp(-0.35) ≈ 3629
            // m/h, so about 992 s, times 1.0 below 1524 m.
            val seconds = (hikingMeters / speed) * 3600;
            if (seconds.isNaN()) {
                return 0.0
            }
            return seconds * toElevationMultiplier(fromElev, toElev)
        }

        fun fromCrowFlies(crowMeters: Double, fromElev: Double, toElev: Double): Double {
            val hikingDist = HikingDistance.from(crowMeters, toElev - fromElev)
            // Elevations are truncated toward zero before use.
            return from(hikingDist, fromElev.toInt(), toElev.toInt())
        }
    }
}
