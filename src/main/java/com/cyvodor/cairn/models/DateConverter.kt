/*
 * Room type converters between Date and epoch-millisecond Long, passing null through unchanged and
 * behaving the same as the date pair in Converters.
 */
package com.cyvodor.cairn.models

import androidx.room.TypeConverter
import java.util.Date
import kotlin.jvm.JvmStatic

object DateConverter {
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
}
