/*
 * Stores Date preferences as epoch milliseconds in a long. A missing key reads back as Date(0),
 * the epoch.
 */
package com.cyvodor.cairn.util

import android.content.Context
import android.content.SharedPreferences
import java.util.Date

class DatePreferences(val context: Context): TypedPreferences<Date>(context) {
    override fun getValue(key: String): Date = Date(sharedPreferences.getLong(key, 0))
    override fun setValue(key: String, value: Date, editor: SharedPreferences.Editor) {
        editor.putLong(key, value.time)
    }
}
