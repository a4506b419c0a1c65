/*
 * Holds one queued change to a trip (a new name, a new activity type, or a deletion) as a Room row
 * that can later be applied to stored trips through the DAO or to a trip object in memory. A null
 * field means leave that value unchanged.
 */
package com.cyvodor.cairn.models

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.cyvodor.cairn.TripEdits
import com.google.gson.annotations.SerializedName

@Entity
data class PendingTripEdit(
    @SerializedName("cairn_id") val tripId: String,
    @SerializedName("trip_name") val tripName: String?,
    @SerializedName("track_activity_type") val activityType: String?,
    @SerializedName("deleted") val deleted: Boolean?,
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
) {
    @Ignore
    constructor(trip: TripData, edits: TripEdits): this(
        tripId = trip.tripId,
        tripName = edits.name,
        activityType = edits.activitType.value,
        deleted = null,
        id = 0,
    )

    companion object {
        // The edit carries only the deletion flag, with no name or type.
        fun delete(trip: TripData): PendingTripEdit {
            return PendingTripEdit(trip.tripId, null, null, true, 0)
        }
    }

    fun commitTo(dao: TripDataDao) {
        // Deletion wins: a deleted edit skips any name or type update.
        if (deleted == true) {
            dao.deleteById(tripId)
        } else {
            if (tripName != null) {
                dao.updateName(tripId, tripName)
            }
            if (activityType != null) {
                dao.updateTrackActivityType(tripId, activityType)
            }
        }
    }

    /**
     * Applies only the name and type; the deleted flag is not read here.
     */
    fun commitTo(trip: TripData) {
        if (tripName != null) {
            trip.tripName = tripName
        }
        if (activityType != null) {
            trip.trackActivity = activityType
        }
    }
}
