/*
 * Picks imperial for "miles" and metric for any other string.
 */
package com.cyvodor.cairn.util

fun GetUnitSystem(units: String): UnitSystem {
    return when (units) {
        "miles" -> ImperialSystem()
        else -> MetricSystem()
    }
}
