/*
 * Room access to the single MostRecentPoint row: get reads id 1, or null when it is absent, and
 * insert replaces any row with the same id.
 */
package com.cyvodor.cairn.locationutil

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MostRecentPointDao {
    @Query("SELECT * FROM MostRecentPoint WHERE id=1")
    abstract fun get(): MostRecentPoint?
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(recentPoint: MostRecentPoint)
}
