/*
 * Formats distances, elevations, dates and durations as display strings. For distances and
 * elevations, a "UNITS_PREF" value of "miles" selects feet and miles, and any other value selects
 * meters and kilometers. Dates from an earlier year include the year.
 */
package com.cyvodor.cairn.util

import android.content.Context

import com.cyvodor.cairn.R
import com.squareup.phrase.Phrase

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class UnitsFormatHelper {

    companion object {

        fun toDistanceString(distanceInMeters: Double, milesString: String, context: Context): String {
            val distanceInFeet = distanceInMeters * 3.28084
            var units:String
            var number:String
            if ( context.stringPref["UNITS_PREF"] == "miles" ) {
                units = " ft"
                number = String.format("%.0f", distanceInFeet)
                // Up to 300 ft the value stays in whole feet. Above that it is shown in miles,
                // with one decimal below 20 and as a grouped whole number from 20 up. For example,
                // 1000 m is 3280.84 ft, which is 0.62 miles and prints as "0.6".
                if (distanceInFeet > 300) {
                    val distInMiles = distanceInFeet / 5280
                    units = " $milesString"
                    if (distInMiles < 20) {
                        number = String.format("%.1f", distInMiles)
                    } else {
                        number = String.format("%,d", distInMiles.toInt())
                    }
                }
            } else {
                val distanceInKilometers = distanceInMeters / 1000
                // Up to 500 m the value is shown in whole meters, so 500 prints as "500 m" but 501
                // prints as "0.5 km". From 20 km the value is truncated, so 25,700 m prints as "25
                // km".
                if (distanceInMeters <= 500) {
                    units = " m"
                    number = String.format("%.0f", distanceInMeters)
                } else {
                    units = " km"
                    if (distanceInKilometers < 20) {
                        number = String.format("%.1f", distanceInKilometers)
                    } else {
                        number = String.format("%,d", distanceInKilometers.toInt())
                    }
                }
            }
            return number + units
        }

        fun toElevString(elevInMeters: Double, context: Context): String {
            val number: Int
            val template: Int
            if (context.stringPref["UNITS_PREF"] == "miles" ) {
                template = R.string.waypoint_details_distance_ft
                // Feet are rounded to the nearest whole number, but meters are truncated toward
                // zero, so 99.9 m prints as 99 in metric.
                number = Math.round(elevInMeters / Geometry.metersPerFoot).toInt()
            } else {
                template = R.string.waypoint_details_distance_m
                number = elevInMeters.toInt()
            }
            return Phrase.from(context.resources, template)
                .put("distance", String.format("%,d", number))
                .format()
                .toString()
        }

        fun toDateRangeString(startDate: Date, endDate: Date, context: Context): String {
            val cal1 = Calendar.getInstance()
            cal1.time = startDate

            val cal2 = Calendar.getInstance()
            cal2.time = endDate

            val startDateCalYear = cal1.get(Calendar.YEAR)
            val nowCalYear = Calendar.getInstance().get(Calendar.YEAR)

            var formatSimple = SimpleDateFormat("EE MMMM d", context.getLocale())
            // A date in an earlier year than now gets the short month name and the year. A date in
            // the current or a later year gets the full month name and no year.
            if (nowCalYear > startDateCalYear) {
                formatSimple = SimpleDateFormat("EE MMM d, yyyy", context.getLocale())
            }

            // Start and end on the same calendar day print once. Otherwise both dates print, using
            // the format chosen from the start date's year.
            return if (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
                && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR))
                    formatSimple.format(startDate)
            else formatSimple.format(startDate) + " - " + formatSimple.format(endDate)
        }

        fun toDateString(date: Date, context: Context): String {
            val cal1 = Calendar.getInstance()
            cal1.time = date

            val startDateCalYear = cal1.get(Calendar.YEAR)
            val nowCalYear = Calendar.getInstance().get(Calendar.YEAR)

            var formatSimple = SimpleDateFormat("EE MMMM d", context.getLocale())
            if (nowCalYear > startDateCalYear) {
                formatSimple = SimpleDateFormat("EE MMM d, yyyy", context.getLocale())
            }

            return formatSimple.format(date)

        }

        /**
         * Under a minute the duration shows whole seconds, under an hour whole minutes, and
         * otherwise hours plus leftover minutes. For example, 5,400,000 ms is 90 minutes and
         * prints as "1hr 30m"; an exact number of hours leaves out the minutes.
         */
        fun toDurationString(durationInMilSec: Long): String {
            val seconds = durationInMilSec / 1000
            val minutes = (seconds / 60).toInt()

            return when {
                minutes == 0 -> seconds.toString() + " seconds"
                minutes < 60 -> minutes.toString() + " min"
                else -> {
                    val hours = minutes / 60
                    val min = minutes % 60
                    String.format("%,d", hours) + "hr" + if (min == 0) "" else " " + min.toString() + "m"
                }
            }
        }



    }

}
