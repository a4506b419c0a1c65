/*
 * Maps stored string values to activity types with display names, and turns a speed setting into
 * miles per hour to build a travel time estimator for each type. The speed scale runs from 700
 * (slow) to 1300 (fast), and each type picks its own mph range on it.
 */
package com.cyvodor.cairn.util

/**
 * Definitions for all track activity types - names, speeds, etc
 */
enum class TrackActivityType(val value: String) {
    Other("other") {
        override fun toString(): String {
            return "Other"
        }
    },
    Hike("hike") {
        override fun toString(): String {
            return "Hike"
        }
    },
    Run("run") {
        override fun toString(): String {
            return "Run"
        }
    },
    Bike("bike") {
        override fun toString(): String {
            return "Bike ride"
        }
    },
    Climb("climb") {
        override fun toString(): String {
            return "Climb"
        }
    },
    Ski("ski") {
        override fun toString(): String {
            return "Ski"
        }
    },
    Snowboard("snowboard") {
        override fun toString(): String {
            return "Snowboard"
        }
    },
    Snowshoe("snowshoe") {
        override fun toString(): String {
            return "Snowshoe"
        }
    },
    Swim("swim") {
        override fun toString(): String {
            return "Swim"
        }
    },
    Walk("walk") {
        override fun toString(): String {
            return "Walk"
        }
    },
    Row_Paddle("paddle") {
        override fun toString(): String {
            return "Row / paddle"
        }
    },
    Horseback("horseback") {
        override fun toString(): String {
            return "Horseback ride"
        }
    };

    /**
     * Straight-line mapping, so with slow 2.0 and fast 4.4 a speed of 1000 gives 2.0 + 300/600 *
     * 2.4 = 3.2; values outside 700 to 1300 extend the line past both ends.
     */
    fun speedToMPH(speed: Int, slow: Double, fast: Double): Double {
        // maps 700 -> slow and 1300 -> fast
        return slow + (speed - 700.0) / (1300.0 - 700.0) * (fast - slow)
    }

    /**
     * Speed exactly 1000 takes the upper branch and yields middle; with 3.0, 4.0, 8.0 a speed of
     * 850 gives 3.5 and 1150 gives 6.0.
     */
    fun speedToMPH(speed: Int, slow: Double, middle: Double, fast: Double): Double {
        // maps 700 -> slow, 1000 -> middle and 1300 -> fast
        if (speed < 1000)
            return slow + (speed - 700.0) / (1000.0 - 700.0) * (middle - slow)
        else
            return middle + (speed - 1000.0) / (1300.0 - 1000.0) * (fast - middle)
    }

    fun getHikingEstimator(speed: Int): TravelTimeEstimator {
        return HikeEstimator(speedToMPH(speed, 2.0, 4.4))
    }

    fun getEstimator(speed: Int): TravelTimeEstimator {
        // Only Hike, Run, Bike, Ski, Snowshoe and Horseback get their own mph ranges; every other
        // type, Other included through the else branch, uses the hiking estimator.
        return when (this) {
            Hike -> getHikingEstimator(speed)
            Run -> RunEstimator(speedToMPH(speed, 3.0, 5.0), speedToMPH(speed, 4.0, 7.0))
            Bike -> BikeEstimator(speedToMPH(speed, 4.0, 10.0), speedToMPH(speed, 6.0, 15.0))
            Climb -> getHikingEstimator(speed)
            Ski -> SkiEstimator(speedToMPH(speed, 2.0, 3.0), speedToMPH(speed, 3.0, 6.0))
            Snowboard -> getHikingEstimator(speed)
            Snowshoe -> SnowshoeEstimator(speedToMPH(speed, 1.0, 3.0))
            Swim -> getHikingEstimator(speed)
            Walk -> getHikingEstimator(speed)
            Row_Paddle -> getHikingEstimator(speed)
            Horseback -> HorsebackEstimator(speedToMPH(speed, 3.0, 4.0, 8.0))
            else -> getHikingEstimator(speed)
        }
    }

    companion object {
        /**
         * Matches on the stored value, not the enum name, so "paddle" gives Row_Paddle, and any
         * unknown string falls back to Other.
         */
        fun from(value: String): TrackActivityType =
            TrackActivityType.values().firstOrNull { it.value == value } ?: Other
    }
}
