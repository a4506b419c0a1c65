/*
 * Holds one track point and converts it to and from a list of doubles ordered [lg, lt, elev,
 * time], plus a UTC string of its time for GPX.
 */
package com.cyvodor.cairn.models

import com.cyvodor.cairn.locationutil.CalendarFromTimeInMillis
import com.cyvodor.cairn.util.toUTCExtended
import java.util.Date

data class CairnPoint (
    val lt: Double,
    val lg: Double,
    val elev: Double? = null,
    val ra: Date? = null
) {
    companion object {
        private fun doubleToDate(d: Double?): Date? {
            return if (d == null) null else Date(d.toLong())
        }

        // coord is laid out as [lg, lt, elev, time]
        fun fromCoord(coord: List<Double>) : CairnPoint {
            // Missing lt or lg fall back to 0.0, so [5.0] yields lt 0.0 and lg 5.0.
            return CairnPoint(
                coord.getOrElse(1) { 0.0 },
                coord.getOrElse(0) { 0.0 },
                coord.getOrNull(2),
                doubleToDate(coord.getOrNull(3))
            )
        }
    }

    val gpxDate: String get() {
        return if (ra == null) "" else CalendarFromTimeInMillis(ra.time).toUTCExtended()
    }

    fun toCoord() : List<Double> {
        val list = mutableListOf<Double>()
        list.add(lg)
        list.add(lt)

        // Pads elev with 0.0 when only time is set, keeping time at index 3.
        if (elev != null || ra != null) {
            list.add(elev ?: 0.0)
            if (ra != null) {
                list.add(ra.time.toDouble())
            }
        }

        return list
    }
}
