/*
 * Room database holding trips, track legs, leg points and pending edits, exposing one DAO for
 * each. getInstance builds one database object on first use and hands the same one to every later
 * caller until destroyInstance clears it.
 */
package com.cyvodor.cairn.models

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * No migrations are added in getInstance, so after a schema change with a new version Room fails
 * when it opens an older file.
 */
@Database(entities = [TripData::class, TrackLegPoint::class, TrackLeg::class, PendingTripEdit::class], version = 15)
@TypeConverters(
    ActivityTypeConverters::class,
    DateConverter::class
)
abstract class TripDatabase : RoomDatabase() {
    companion object {
        @Volatile
        private var INSTANCE: TripDatabase? = null

        fun getInstance(context: Context): TripDatabase {
            // The null check outside the lock is repeated inside it and the field is volatile,
            // so only one caller builds a database.
            if (INSTANCE == null) {
                synchronized(TripDatabase::class) {
                    if (INSTANCE == null) {
                        // The application context is used so the long-lived instance holds no
                        // Activity.
                        INSTANCE = Room.databaseBuilder(
                            context.applicationContext,
                            TripDatabase::class.java,
                            "TripDatabase15.db"
                        )
                            .build()
                    }
                }
            }
            return INSTANCE!!
        }

        /**
         * Only drops the reference; the next getInstance call builds a new database object.
         */
        fun destroyInstance() {
            INSTANCE = null
        }
    }

    abstract fun trackLegPointDao() : TrackLegPointDao

    abstract fun trackLegDao() : TrackLegDao

    abstract fun tripDataDao(): TripDataDao

    abstract fun pendingTripEditDao() : PendingTripEditDao
}
