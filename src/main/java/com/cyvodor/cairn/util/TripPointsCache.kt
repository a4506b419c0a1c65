/*
 * Stores trip points on disk as JSON strings under string keys, in a cache of 10 MB (1024*1024*10
 * bytes) inside the app's cache directory.
 */
package com.cyvodor.cairn.util

import android.content.Context

import com.cyvodor.cairn.models.TripPoints
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import cz.fhucho.android.util.SimpleDiskCache

import java.io.File

class TripPointsCache(context: Context) {
    private val _cache = SimpleDiskCache.open(File(context.cacheDir, "TripPointsCache2"), 1, 1024*1024*10)

    fun clear() {
        _cache.clear()
    }

    fun get(key: String): TripPoints? {
        try {
            return _cache.getString(key)
                    ?.let { Gson().fromJson(it.string, object : TypeToken<TripPoints>() {}.type) }
        } catch(e: Exception) {
            println("Error getting from cache: $e")
        }
        return null
    }

    fun put(key: String, points: TripPoints?) {
        _cache.put(key, Gson().toJson(points))
    }
}
