/*
 * Room database holding only the MyLogEntry table, reached through a lazily built singleton shared
 * by the whole process.
 */
package com.cyvodor.cairn.locationutil

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = arrayOf(MyLogEntry::class), version = 1, exportSchema = false)
abstract class MyLogEntryDB : RoomDatabase() {

    abstract fun myLogEntryDao(): MyLogEntryDao

    companion object {

        @Volatile
        private var INSTANCE: MyLogEntryDB? = null

        fun getInstance(context: Context): MyLogEntryDB? {
            // The volatile field is checked again inside the lock, so concurrent first callers
            // build the database only once; the application context is used so no shorter-lived
            // context is kept.
            if (INSTANCE == null) {
                synchronized(MyLogEntryDB::class) {
                    if (INSTANCE == null) INSTANCE = Room.databaseBuilder(context.applicationContext,
                        MyLogEntryDB::class.java, "MyLogEntryDB.db")
                        .build()
                }
            }
            return INSTANCE
        }

        /**
         * Only clears the cached reference; the next getInstance builds a fresh instance.
         */
        fun destroyInstance() {
            INSTANCE = null
        }
    }
}
