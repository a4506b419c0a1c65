/*
 * Reads and writes string values through the typed preferences base, where a key that was never
 * stored reads back as null.
 */
package com.cyvodor.cairn.util

import android.content.Context
import android.content.SharedPreferences

class StringPreferences(val context: Context): TypedPreferences<String>(context) {
    override fun getValue(key: String): String? {
        return sharedPreferences.getString(key, null)
    }

    override fun setValue(key: String, value: String, editor: SharedPreferences.Editor) {
        editor.putString(key, value)
    }
}
