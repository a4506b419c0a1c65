/*
 * Stores any object in the app's default SharedPreferences as a Gson JSON string under a key, and
 * reads it back into a given type. The reified get builds that type from a TypeToken, so callers
 * need not pass it. A missing key yields a null string, which Gson turns into null. Setting null
 * removes the key.
 */
package com.cyvodor.cairn.util

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

class ObjectPreferences(val context: Context) {
  val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

  inline fun <reified T> get(key: String): T? {
    val type: Type = object : TypeToken<T>() {}.type
    return get(key, type)
  }

  fun <T> get(key: String, typeOfT: Type): T? {
    val json: String? = sharedPreferences.getString(key, null)
    return Gson().fromJson(json, typeOfT)
  }

  fun set(key: String, value: Any?) = _setWithUrgency(key, Commit.Soon, value)

  fun set(key: String, urgency: Commit, value: Any?) = _setWithUrgency(key, urgency, value)

  private fun _setWithUrgency(key: String, urgency: Commit, value: Any?) {
    with(sharedPreferences.edit()) {
      if (value == null) {
        remove(key)
      } else {
        putString(key, Gson().toJson(value))
      }
      // Commit.Now writes synchronously with commit(). Any other urgency, including the default
      // Commit.Soon, uses the asynchronous apply().
      when (urgency) {
        Commit.Now -> commit()
        else -> apply()
      }
    }
  }
}
