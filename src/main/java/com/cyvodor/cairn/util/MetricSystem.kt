/*
 * Offers meters and kilometers for distance and only meters for elevation.
 */
package com.cyvodor.cairn.util

class MetricSystem : UnitSystem() {

    override val distanceUnits = listOf(
            CairnUnit.meters,
            CairnUnit.kilometers)

    override val elevationUnits = listOf(
            CairnUnit.meters)
}
