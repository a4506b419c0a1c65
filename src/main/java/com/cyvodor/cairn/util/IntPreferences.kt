package com.cyvodor.cairn.util

import android.content.Context
import android.content.SharedPreferences

class IntPreferences(val context: Context): TypedPreferences(context) {
    override fun setValue(key: String, value: Any, editor: SharedPreferences.Editor) {
        // Any Number is truncated to Int, so a fractional value loses its fraction when stored.
        setValue(key, (value as Number).toInt(), editor)
    }

    override fun getValue(key: String): Int? {
        // A missing key reads as 0, never as null.
        return sharedPreferences.getInt(key, 0)
    }

    protected fun setValue(key: String, value: Int, editor: SharedPreferences.Editor) {
        editor.putInt(key, value)
    }
}
