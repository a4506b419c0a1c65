/*
 * An imperial unit system: distances in feet or miles, elevations in feet only.
 */
package com.cyvodor.cairn.util

class ImperialSystem : UnitSystem() {
    override val distanceUnits: List<CairnUnit> = listOf(CairnUnit.feet, CairnUnit.miles)
    override val elevationUnits: List<CairnUnit> = listOf(CairnUnit.feet)
}
