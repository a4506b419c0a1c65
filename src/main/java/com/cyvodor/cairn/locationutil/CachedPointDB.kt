package com.cyvodor.cairn.locationutil

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Schema version must be raised whenever either entity changes.
 */
@Database(entities = arrayOf(CachedPoint::class, MostRecentPoint::class), version = 11, exportSchema = false)
abstract class CachedPointDB: RoomDatabase() {
    abstract fun cachedPointDao(): CachedPointDao
    abstract fun mostRecentPointDao(): MostRecentPointDao

    companion object {
        private var INSTANCE: CachedPointDB? = null

        fun getInstance(context: Context): CachedPointDB? {
            // Checked again by no one inside the lock, so two threads may both build an instance.
            if(INSTANCE == null) {
                synchronized(CachedPointDB::class) {
                    // Database file name differs from the class and table names; changing it opens
                    // a fresh empty database.
                    INSTANCE = Room.databaseBuilder(context.applicationContext, CachedPointDB::class.java, "CachedPoint4.db").build()
                }
            }
            return INSTANCE
        }

        fun destroyInstance() {
            // Drops the reference without closing the database.
            INSTANCE = null
        }
    }
}
