package com.cyvodor.cairn.api2

/**
 * Holds points, each a list of doubles, with start, total and optional LegInfo.
 */
data class PointSet(
    val start: Int,
    val total: Int,
    val points: List<List<Double>>,
    val legInfo: LegInfo? = null
)
