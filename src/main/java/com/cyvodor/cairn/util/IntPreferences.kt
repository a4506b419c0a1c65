/*
 * Reads and writes Int values through the inherited shared preferences. A missing key reads back
 * as 0, never null.
 */
package com.cyvodor.cairn.util

import android.content.Context
import android.content.SharedPreferences

class IntPreferences(val context: Context): TypedPreferences<Int>(context) {
    override fun getValue(key: String): Int? {
        return sharedPreferences.getInt(key, 0)
    }

    override fun setValue(key: String, value: Int, editor: SharedPreferences.Editor) {
        editor.putInt(key, value)
    }
}
