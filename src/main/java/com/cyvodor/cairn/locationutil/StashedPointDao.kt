package com.cyvodor.cairn.locationutil

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface StashedPointDao {

    @Query("SELECT * FROM StashedPoints")
    fun getAll(): List<StashedPoint>

    /**
     * A point whose id is already stored overwrites the existing row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(points: List<StashedPoint>)

    /**
     * Unlike insertAll, a clash on id throws here.
     */
    @Insert(onConflict = OnConflictStrategy.FAIL)
    fun insert(point: StashedPoint)

    /**
     * Rows are matched by the primary key id only.
     */
    @Delete()
    fun delete(model: StashedPoint)

    @Query("Delete from StashedPoints")
    fun deleteAll()

}
