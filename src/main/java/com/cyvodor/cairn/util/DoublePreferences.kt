/*
 * Stores Double preferences as their raw bit pattern in a long, so values round-trip exactly. A
 * missing key reads bits 0, which is 0.0.
 */
package com.cyvodor.cairn.util

import android.content.Context
import android.content.SharedPreferences

class DoublePreferences(val context: Context) : TypedPreferences<Double>(context) {
    override fun getValue(key: String): Double = java.lang.Double.longBitsToDouble(sharedPreferences.getLong(key, 0))

    override fun setValue(key: String, value: Double, editor: SharedPreferences.Editor) {
        editor.putLong(key, java.lang.Double.doubleToLongBits(value))
    }
}
