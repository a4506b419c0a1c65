/*
 * Room access to the log table: rows are read newest first by descending id, single inserts throw
 * on an id clash, and deleteAll wipes every row.
 */
package com.cyvodor.cairn.locationutil

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MyLogEntryDao {

    @Query("SELECT * FROM MyLogEntries order by id Desc")
    fun getAll(): List<MyLogEntry>

    @Insert(onConflict = OnConflictStrategy.FAIL)
    fun insert(logEntry: MyLogEntry)

    @Query("Delete from MyLogEntries")
    fun deleteAll()

}
