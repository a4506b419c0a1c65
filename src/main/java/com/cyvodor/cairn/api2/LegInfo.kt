/*
 * Holds one integer per leg and a list of long times per leg.
 */
package com.cyvodor.cairn.api2

data class LegInfo(
    val perLeg: List<Int>,
    val legTimes: List<List<Long>>
)
