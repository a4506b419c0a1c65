/*
 * Room access to TrackLegPoint rows: insert returns the generated row id, and deleteById removes a
 * batch by primary key.
 */
package com.cyvodor.cairn.models

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface TrackLegPointDao {
    @Insert
    fun insert(point: TrackLegPoint): Long

    @Query("SELECT * FROM TrackLegPoint")
    fun getAll(): List<TrackLegPoint>

    @Query("DELETE FROM TrackLegPoint WHERE id IN (:idList)")
    fun deleteById(idList: List<Long>)

}
