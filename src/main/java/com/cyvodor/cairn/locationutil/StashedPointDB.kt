/*
 * Room database for the StashedPoint table, stored in the file StashedPoint5.db. It is shared
 * through a lazily created singleton built the same way as in MyLogEntryDB.
 */
package com.cyvodor.cairn.locationutil

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = arrayOf(StashedPoint::class), version = 1, exportSchema = false)
abstract class StashedPointDB : RoomDatabase() {

    abstract fun stashedPointDao(): StashedPointDao

    companion object {

        @Volatile
        private var INSTANCE: StashedPointDB? = null

        /**
         * The field is checked once without the lock and again inside it, so two threads racing on
         * first use create only one database. The volatile field makes the published instance
         * visible to every thread.
         */
        fun getInstance(context: Context): StashedPointDB? {
            if (INSTANCE == null) {
                synchronized(StashedPointDB::class) {
                    if (INSTANCE == null) INSTANCE = Room.databaseBuilder(context.applicationContext,
                        StashedPointDB::class.java, "StashedPoint5.db")
                        .build()
                }
            }
            return INSTANCE
        }

        /**
         * Clears the cached reference only; a later getInstance builds a new instance.
         */
        fun destroyInstance() {
            INSTANCE = null
        }
    }
}
