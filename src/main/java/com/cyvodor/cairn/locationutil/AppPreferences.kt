/*
 * A thin wrapper over one private SharedPreferences file. Writes use apply, so a new value can be
 * read from memory at once while the disk write happens later. Reads return the given default when
 * a key is absent.
 */
package com.cyvodor.cairn.locationutil

import android.content.Context
import android.content.SharedPreferences

/**
 * Plain key/value settings shared by the app and the location
 * service (device id, tracking flag, active cairn, update frequency).
 */
class AppPreferences(context: Context) {

    /**
     * Only the application context is held, so keeping this object never retains an Activity.
     */
    private val sharedPreferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Passing a null value removes the key.
     */
    fun putString(key: String, value: String?) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    fun putBoolean(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    fun putLong(key: String, value: Long) {
        sharedPreferences.edit().putLong(key, value).apply()
    }

    fun getString(key: String, defaultValue: String?): String? {
        return sharedPreferences.getString(key, defaultValue)
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return sharedPreferences.getBoolean(key, defaultValue)
    }

    fun getLong(key: String, defaultValue: Long): Long {
        return sharedPreferences.getLong(key, defaultValue)
    }

    companion object {
        private const val PREFERENCES_NAME = "com.cyvodor.cairn.APP_PREFERENCES"
    }
}
