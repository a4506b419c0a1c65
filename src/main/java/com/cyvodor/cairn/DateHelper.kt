/*
 * Each boundary comes from a fresh Calendar set to the current instant. startOfDay or endOfDay
 * runs the caller's block first and then pins the time fields, so the block only has to move the
 * date. Nothing is cached, so two calls on either side of midnight can return different days.
 */
package com.cyvodor.cairn

import java.util.Calendar
import java.util.Date

/**
 * The start and end dates of the TimeFrameOption ranges, in the
 * device time zone. Start dates fall at midnight, end dates at the last millisecond of the day.
 */
object DateHelper {
    fun today(): Date = Date()

    fun firstDayOfThisMonth(): Date = startOfDay { set(Calendar.DAY_OF_MONTH, 1) }

    fun thirtyDaysAgo(): Date = startOfDay { add(Calendar.DAY_OF_YEAR, -30) }

    fun firstDayLastMonth(): Date = startOfDay {
        set(Calendar.DAY_OF_MONTH, 1)
        add(Calendar.MONTH, -1)
    }

    /**
     * The order of these two steps matters: moving to the 1st and then back one day lands on the
     * last day of the previous month. From any day in March, for example, this gives the last day
     * of February, whether the 28th or the 29th.
     */
    fun lastDayOfLastMonth(): Date = endOfDay {
        set(Calendar.DAY_OF_MONTH, 1)
        add(Calendar.DAY_OF_MONTH, -1)
    }

    fun jan1ThisYear(): Date = startOfDay { set(Calendar.DAY_OF_YEAR, 1) }

    fun jan1LastYear(): Date = startOfDay {
        add(Calendar.YEAR, -1)
        set(Calendar.DAY_OF_YEAR, 1)
    }

    /**
     * This is the same step across a whole year: day 1 of the year minus one day is December 31 of
     * the year before.
     */
    fun dec31LastYear(): Date = endOfDay {
        set(Calendar.DAY_OF_YEAR, 1)
        add(Calendar.DAY_OF_YEAR, -1)
    }

    fun oneYearAgo(): Date = startOfDay { add(Calendar.YEAR, -1) }

    fun year1900(): Date = startOfDay { set(1900, Calendar.JANUARY, 1) }

    private fun startOfDay(adjust: Calendar.() -> Unit): Date {
        val calendar = Calendar.getInstance()
        calendar.adjust()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.time
    }

    private fun endOfDay(adjust: Calendar.() -> Unit): Date {
        val calendar = Calendar.getInstance()
        calendar.adjust()
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 999)
        return calendar.time
    }
}
