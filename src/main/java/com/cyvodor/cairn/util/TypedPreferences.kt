/*
 * Gives subclasses indexed, typed access to the default shared preferences. A subclass supplies
 * how a value of T is read and written. The base class handles absent keys, removal on null and
 * whether the write is committed or applied. A missing key reads as null without calling getValue.
 */
package com.cyvodor.cairn.util

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

abstract class TypedPreferences<T>(context: Context) {

    val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    operator fun get(key: String): T? {
        return if (sharedPreferences.contains(key)) getValue(key) else null
    }

    operator fun set(key: String, value: T?) {
        set(key, Commit.Soon, value)
    }

    operator fun set(key: String, urgency: Commit, value: T?) {
        sharedPreferences.edit().also { edit ->
            if (value == null) {
                edit.remove(key)
            }
            else {
                setValue(key, value, edit)
            }
            // Commit.Now writes synchronously with commit(). Any other urgency queues the write
            // with apply().
            if (urgency == Commit.Now)
                edit.commit()
            else
                edit.apply()
        }
    }

    protected abstract fun getValue(key: String): T?

    protected abstract fun setValue(key: String, value: T, edit: SharedPreferences.Editor)
}
