/*
 * Supplies Room type converters that store dates as epoch-millisecond Longs and store trip point,
 * recipient and track objects as Gson JSON strings, mapping null to null in both directions. Room
 * calls the paired from/to functions when writing and reading columns of these types, so each JSON
 * pair must stay symmetric for stored rows to read back.
 */
package com.cyvodor.cairn.models

import androidx.room.TypeConverter
import com.cyvodor.cairn.api2.CairnRecipient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Date
import kotlin.jvm.JvmStatic

object Converters {
    /**
     * Date and Long round-trip exactly through milliseconds, e.g. 1000L gives a Date whose time is
     * 1000.
     */
    @TypeConverter
    @JvmStatic
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    @TypeConverter
    @JvmStatic
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }

    @TypeConverter
    @JvmStatic
    fun fromSimplePoints(simplePoints: TripSimplePoints?): String? {
        // Each JSON converter builds a fresh Gson per call, so no Gson state is shared across
        // calls.
        if (simplePoints == null) return null
        val gson = Gson()
        return gson.toJson(simplePoints)
    }

    @TypeConverter
    @JvmStatic
    fun toSimplePoints(json: String?): TripSimplePoints? {
        if (json == null) return null
        val gson = Gson()
        return gson.fromJson(json, TripSimplePoints::class.java)
    }

    @TypeConverter
    @JvmStatic
    fun fromCairnRecipients(simplePoints: List<CairnRecipient>?): String? {
        if (simplePoints == null) return null
        val gson = Gson()
        return gson.toJson(simplePoints)
    }

    @TypeConverter
    @JvmStatic
    fun toCairnRecipients(json: String?): List<CairnRecipient>? {
        if (json == null) return null
        val gson = Gson()
        // A TypeToken keeps the generic element type, which a plain List class would erase, so
        // Gson builds CairnRecipient objects rather than maps.
        val type = object : TypeToken<List<CairnRecipient>>() {}.type
        return gson.fromJson(json, type)
    }

    @TypeConverter
    @JvmStatic
    fun fromCairnPoints(simplePoints: List<CairnPoint>?): String? {
        if (simplePoints == null) return null
        val gson = Gson()
        return gson.toJson(simplePoints)
    }

    @TypeConverter
    @JvmStatic
    fun toCairnPoints(json: String?): List<CairnPoint>? {
        if (json == null) return null
        val gson = Gson()
        // Elements are rebuilt from the field names lt, lg, elev and ra, not from the coord list
        // layout that CairnPoint.toCoord uses.
        val type = object : TypeToken<List<CairnPoint>>() {}.type
        return gson.fromJson(json, type)
    }


    @TypeConverter
    @JvmStatic
    fun fromTrackPoints(simplePoints: TrackPoints?): String? {
        if (simplePoints == null) return null
        val gson = Gson()
        return gson.toJson(simplePoints)
    }

    @TypeConverter
    @JvmStatic
    fun toTrackPoints(json: String?): TrackPoints? {
        if (json == null) return null
        val gson = Gson()
        return gson.fromJson<TrackPoints>(json, TrackPoints::class.java)
    }

    @TypeConverter
    @JvmStatic
    fun fromTrackTotal(simplePoints: TrackTotal?): String? {
        if (simplePoints == null) return null
        val gson = Gson()
        return gson.toJson(simplePoints)
    }

    @TypeConverter
    @JvmStatic
    fun toTrackTotal(json: String?): TrackTotal? {
        if (json == null) return null
        val gson = Gson()
        return gson.fromJson<TrackTotal>(json, TrackTotal::class.java)
    }
}
