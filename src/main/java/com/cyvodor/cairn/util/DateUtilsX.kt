/*
 * dateIsTomorrow moves the time back one day and asks whether that falls today.
 */
package com.cyvodor.cairn.util

import android.text.format.DateUtils

class DateUtilsX() {
    companion object {
        fun dateIsTomorrow(d: Long): Boolean {
            return  DateUtils.isToday(d - DateUtils.DAY_IN_MILLIS)
        }
    }
}
