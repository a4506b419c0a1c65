package com.cyvodor.cairn.util

import java.text.NumberFormat
import kotlin.math.abs
import kotlin.math.roundToInt

class CairnUnit(
        val longNameSingular: String,
        val longNamePlural: String,
        val shortName: String,
        val perMeter: Double,
) {

    fun toMeters(units: Double): Double {
        return units / this.perMeter
    }

    fun fromMeters(meters: Double): Double {
        return meters * this.perMeter
    }

    /**
     * Returns a nicely formatted representation of distance in these units, complete with unit name
     *
     * @param distanceInMeters the distance in meters
     * @param short whether or not to use short name, i.e. "km" instead of "kilometers"
     * @return a nicely formatted representation of the distance with unit included
     */
    fun formatMeters(distanceInMeters: Double, short: Boolean): String {
        val converted = this.fromMeters(distanceInMeters)

        val magnitude = abs(converted)
        // Rounds to one decimal first so the sign and the singular check agree with the text
        // shown, e.g. 0.96 becomes 1.0 and -0.04 becomes 0.0.
        val roundedTo1 = Math.round(magnitude * 10) / 10.0
        val roundedTimes10 = (roundedTo1 * 10).roundToInt()

        // A value that rounds to zero is printed without a minus sign, so -0.04 km reads "0
        // kilometers".
        val isNegative = converted < 0 && roundedTimes10 != 0
        // Below 10 one decimal is kept using the default locale's number format; from 10 up the
        // value is rounded to a whole number.
        val amountStr = if (magnitude < 10)
            NumberFormat.getNumberInstance().format(roundedTo1)
        else
            NumberFormat.getIntegerInstance().format(magnitude.roundToInt())
        val unitStr = if (short)
            this.shortName
        else
            if (roundedTimes10 == 10) this.longNameSingular else this.longNamePlural

        return (if (isNegative) "-" else "") + amountStr + " " + unitStr
    }

    companion object {
        /**
         * perMeter is units per meter, so fromMeters multiplies and toMeters divides; a mile is
         * about 0.000621371 per meter.
         */
        val meters = CairnUnit("meter", "meters", "m", 1.0)
        val kilometers = CairnUnit("kilometer", "kilometers", "km", 0.001)
        val feet = CairnUnit("foot", "feet", "ft", 3.28084)
        val miles = CairnUnit("mile", "miles", "mi", 0.000621371)
    }
}
