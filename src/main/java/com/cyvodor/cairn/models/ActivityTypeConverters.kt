/*
 * Room type converters for TrackActivityType columns. @JvmStatic makes both methods static on the
 * object's class, which is how Room calls them when it reads or writes the column.
 */
package com.cyvodor.cairn.models

import androidx.room.TypeConverter
import com.cyvodor.cairn.util.TrackActivityType
import kotlin.jvm.JvmStatic

/**
 * Stores a TrackActivityType as its value string ("hike") and
 * reads it back through TrackActivityType.from; null stays null in both directions.
 */
object ActivityTypeConverters {
    @TypeConverter
    @JvmStatic
    fun fromActivityType(activityType: TrackActivityType?): String? {
        return activityType?.value
    }

    @TypeConverter
    @JvmStatic
    fun toActivityType(value: String?): TrackActivityType? {
        return value?.let { TrackActivityType.from(it) }
    }
}
