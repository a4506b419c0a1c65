/*
 * Float-typed preferences read from the base class's sharedPreferences, where missing keys read as
 * 0.0f. Writes only put the value into the caller's editor, leaving commit or apply to the caller.
 */
package com.cyvodor.cairn.util

import android.content.Context
import android.content.SharedPreferences

class FloatPreferences(val context: Context) : TypedPreferences<Float>(context) {
    override fun getValue(key: String): Float {
        return sharedPreferences.getFloat(key, 0.0f)
    }

    override fun setValue(key: String, value: Float, sharedPreferencesEditor: SharedPreferences.Editor) {
        sharedPreferencesEditor.putFloat(key, value)
    }
}
