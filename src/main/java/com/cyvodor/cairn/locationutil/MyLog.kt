/*
 * Static logging helpers that send each message either to TypeLog or, when DEBUG is set, to a
 * MyLogEntryDB table after calling dump on the entry. The level letter is passed down as a string.
 * Stored entries can later be printed to logcat with dump, read back as strings with getLog, or
 * wiped with clear, and all database work is wrapped in doAsync.
 */
package com.cyvodor.cairn.locationutil

import android.content.Context
import android.util.Log
import com.cyvodor.cairn.util.doOnMain

class MyLog
{
    companion object
    {
        // Read on every log call, so switching it changes where later messages go; entries stored
        // earlier stay in the database.
        var DEBUG = false
        fun i(tag: String, message: String, context: Context){
            log("i", tag, message, context)
        }

        fun d(tag: String, message: String, context: Context)
        {
            log("d", tag, message, context)
        }
        fun w(tag: String, message: String, context: Context)
        {
            log("w", tag, message, context)
        }

        fun e(tag: String, message: String, context: Context)
        {
            log("e", tag, message, context)
        }

        // in debug mode entries are also stored in the log database
        private fun log(type: String, tag: String, message: String, context: Context)
        {
            if(DEBUG)
            {
                val entry = com.cyvodor.cairn.locationutil.MyLogEntry(type, tag, message)
                entry.dump()
                doAsync {
                    com.cyvodor.cairn.locationutil.MyLogEntryDB.getInstance(context)?.myLogEntryDao()?.insert(entry)
                }
            }
            else
            {
                TypeLog.Log(type, tag, message)
            }

        }

        fun dump(context: Context, clearWhenDone: Boolean)
        {
            doAsync {
                val blah: MyLogEntryDB? = com.cyvodor.cairn.locationutil.MyLogEntryDB.getInstance(context)
                val x : List<MyLogEntry>? = blah?.myLogEntryDao()?.getAll()
                // Nothing is printed or cleared when the database is missing or holds no entries;
                // clearAllTables empties every table of that database.
                if (x != null && x.count() > 0)
                {
                    Log.i("MyLogger", "======== OLD LOG MESSAGES: BEGIN =========")
                    x.forEach { it.dump() }
                    Log.i("MyLogger", "======== OLD LOG MESSAGES: END=========")
                    if(clearWhenDone){
                        blah?.clearAllTables()
                    }
                }
            }
        }

        fun clear(context: Context)
        {
            doAsync {
                val blah: MyLogEntryDB? = com.cyvodor.cairn.locationutil.MyLogEntryDB.getInstance(context)
                blah?.clearAllTables()
            }
        }

        fun getLog(context: Context, done: (List<String>)->Unit)
        {
            doAsync {
                val blah: MyLogEntryDB? = com.cyvodor.cairn.locationutil.MyLogEntryDB.getInstance(context)
                val x : List<MyLogEntry>? = blah?.myLogEntryDao()?.getAll()
                val list = ArrayList<String>()
                if (x != null && x.count() > 0)
                {
                    for (mle in x)
                    {
                        list.add(mle.toString())
                    }
                }
                // The callback is handed to doOnMain and gets an empty list when there is no
                // database or no entry.
                doOnMain { done(list) }
            }
        }
    }

}
