/*
 * Room entity for one stored log line in the MyLogEntries table. The secondary constructors stamp
 * the current time and pass a null id, which Room treats as unset and replaces with a generated
 * key on insert.
 */
package com.cyvodor.cairn.locationutil

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.cyvodor.cairn.util.debugFormat

@Entity(
     tableName = "MyLogEntries"
     )
data class MyLogEntry(
    @PrimaryKey(autoGenerate = true) var  id: Long?,
    @ColumnInfo(name="time") var  time: Long,
    @ColumnInfo(name="type") var  type: String,
    @ColumnInfo(name="tag") var  tag: String,
    @ColumnInfo(name="message") var  message: String
) {

    @Ignore
    constructor() : this(null, System.currentTimeMillis(), "i","","")

    @Ignore
    constructor(type: String, tag: String, message: String)
            : this(null, System.currentTimeMillis(), type,tag, message)

    /**
     * Writes the entry through TypeLog, passing the stored type first and using the same time, tag
     * and message layout as toString.
     */
    fun dump() {
        val mydate = CalendarFromTimeInMillis(time)
        TypeLog.Log( type, "MyLogger", mydate.debugFormat+": " + tag + ": " + message)
    }

    override fun toString(): String {
        val mydate = CalendarFromTimeInMillis(time)
        return mydate.debugFormat + ": " + tag + ": " + message
    }
}
