package com.cyvodor.cairn.util

import kotlin.math.roundToInt

abstract class UnitSystem {

    /**
     * Derived classes should return all units used in this system from smallest to largest.
     *
     * @return List of all units used in this system from smallest to largest.
     */
    protected abstract val distanceUnits: List<CairnUnit>

    /**
     * Derived classes should return all units used in this system from smallest to largest.
     *
     * @return List of all units used in this system from smallest to largest.
     */
    protected abstract val elevationUnits: List<CairnUnit>

    /**
     * Get the largest unit in the list such that the distance in that unit is a value that
     * we would want to display.
     * @param meterVal The input value in meters
     * @param units The list of [CairnUnit]s used in this system
     * @return The chosen unit, or the first unit in the list if none fits
     */
    private fun getUnit(meterVal: Double, units: List<CairnUnit>): CairnUnit {
        // Use the largest unit whose value, rounded to one decimal, is at least 1
        for (cairnUnit in units.reversed()) {
            val distance = cairnUnit.fromMeters(meterVal)
            // Rounding to one decimal first: 0.96 km gives 9.6, so below 10, and falls back to
            // metres; 0.95 gives 9.5 too, while 0.999 rounds to 10 and keeps km.
            if ((distance * 10).roundToInt() >= 10) {
                return cairnUnit
            }
        }

        // otherwise, use the first/smallest unit in the list
        return units[0]
    }

    /**
     * Returns the distance in the relevant units as a string with the correct precision
     * and unit label.
     *
     * @param meterVal The input value in meters
     * @return A formatted [String] of the distance and units
     */
    fun formatDistance(meterVal: Double, precision: Boolean = true): String {
        return formatWithUnits(meterVal, distanceUnits, precision)
    }

    /**
     * Returns the elevation change in the relevant units as a string with the correct precision
     * and unit label.
     *
     * @param meterVal The input value in meters
     * @return A formatted [String] of the elevation change and units
     */
    fun formatElevationChange(meterVal: Double, precision: Boolean = true): String {
        return formatWithUnits(meterVal, elevationUnits, precision)
    }

    private fun formatWithUnits(meterVal: Double, units: List<CairnUnit>, precision: Boolean = true): String {
        val hikingUnit = getUnit(meterVal, units)
        return hikingUnit.formatMeters(meterVal, precision)
    }
}
