/*
 * Room row for one leg of a trip, indexed by tripId, whose id Room generates on insert.
 */
package com.cyvodor.cairn.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity
data class TrackLeg(
        @ColumnInfo(index = true)
        val tripId: String,

        val start: Date,
        var end: Date?,
        @PrimaryKey(autoGenerate = true) var id: Long = 0L
)
