/*
 * Room queries for queued trip edits: read them all, insert one or more, or remove a batch by
 * their generated ids.
 */
package com.cyvodor.cairn.models

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface PendingTripEditDao {
    @Query("DELETE FROM PendingTripEdit WHERE id IN (:idList)")
    fun deleteById(idList: List<Long>)

    @Query("SELECT * FROM PendingTripEdit")
    fun getAll(): List<PendingTripEdit>

    @Insert
    fun insert(vararg edit: PendingTripEdit)
}
