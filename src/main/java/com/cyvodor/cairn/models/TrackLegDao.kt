/*
 * Room access to TrackLeg rows. Insert returns the new row id without setting it on the object,
 * and update matches rows by that primary key.
 */
package com.cyvodor.cairn.models

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface TrackLegDao {
    @Insert
    fun insert(leg: TrackLeg): Long

    @Query("SELECT * FROM TrackLeg WHERE tripId = :tripId")
    fun getByTrackId(tripId: String): List<TrackLeg>

    @Query("SELECT * FROM TrackLeg")
    fun getAll(): List<TrackLeg>

    @Update
    fun update(leg: TrackLeg)

    @Query("DELETE FROM TrackLeg WHERE id IN (:idList)")
    fun deleteById(idList: List<Long>)

}
