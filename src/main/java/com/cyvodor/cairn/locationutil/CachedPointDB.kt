/*
 * Holds the Room database for cached and most-recent points and hands out one shared instance per
 * process.
 */
package com.cyvodor.cairn.locationutil

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = arrayOf(CachedPoint::class, MostRecentPoint::class), version = 11, exportSchema = false)
abstract class CachedPointDB: RoomDatabase() {
    abstract fun cachedPointDao(): CachedPointDao
    abstract fun mostRecentPointDao(): MostRecentPointDao

    companion object {
        @Volatile
        private var INSTANCE: CachedPointDB? = null

        fun getInstance(context: Context): CachedPointDB? {
            if(INSTANCE == null) {
                // Double-checked locking: the volatile field skips the lock once it is set, and
                // the second check stops two threads that both saw null from each building a
                // database.
                synchronized(CachedPointDB::class) {
                    if (INSTANCE == null) INSTANCE = Room.databaseBuilder(context.applicationContext, CachedPointDB::class.java, "CachedPoint4.db").build()
                }
            }
            return INSTANCE
        }

        fun destroyInstance() {
            INSTANCE = null
        }
    }
}
