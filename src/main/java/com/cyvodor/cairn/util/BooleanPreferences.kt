/*
 * Stores and reads Boolean values through the TypedPreferences base, writing with putBoolean and
 * giving false for any key never set.
 */
package com.cyvodor.cairn.util

import android.content.Context
import android.content.SharedPreferences

class BooleanPreferences(val context: Context) : TypedPreferences<Boolean>(context) {

    override fun setValue(key: String, value: Boolean, editor: SharedPreferences.Editor) {
        editor.putBoolean(key, value)
    }

    override fun getValue(key: String): Boolean = sharedPreferences.getBoolean(key, false)

}
