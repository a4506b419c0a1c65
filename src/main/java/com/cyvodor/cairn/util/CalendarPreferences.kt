/*
 * Stores a Calendar in shared preferences as its epoch-millisecond time and rebuilds a new
 * Calendar from it on each read.
 */
package com.cyvodor.cairn.util

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar

class CalendarPreferences(val context: Context): TypedPreferences<Calendar>(context) {

    override fun getValue(key: String): Calendar {
        val calendar = Calendar.getInstance()
        // A missing key reads as 0L, so the result is the epoch, not null.
        calendar.timeInMillis = sharedPreferences.getLong(key, 0L)
        return calendar
    }

    override fun setValue(key: String, value: Calendar, editor: SharedPreferences.Editor) {
        editor.putLong(key, value.timeInMillis)
    }
}
