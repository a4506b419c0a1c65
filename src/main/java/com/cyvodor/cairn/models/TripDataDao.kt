package com.cyvodor.cairn.models

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface TripDataDao {
    /**
     * Only the user's own live trips that are not local tracks, oldest start first.
     */
    @Query("SELECT * from tripData WHERE username=:username AND deleted=0 AND local_trackState = \"non_active\" ORDER BY startTime ASC")
    fun getAllNonActive(username: String): List<TripData>

    @Query("SELECT * from tripData")
    fun debugGetAllTrips(): List<TripData>

    @Query("SELECT * from tripData WHERE tripId = :tripId")
    fun getById(tripId: String): TripData?

    @Query("SELECT * from tripData WHERE local_trackState <> \"non_active\"")
    fun getLocalTracksWithLegs() : List<TripWithLegs>

    /**
     * Returns null when the trip is missing or is still a local track in progress.
     */
    @Query("SELECT * from tripData WHERE local_trackState <> \"non_active\" AND tripId = :tripId")
    fun getLocalTracksWithLegById(tripId:String) : TripWithLegs?

    @Query("SELECT * from tripData WHERE local_trackState =\"active\"")
    fun getActiveTrack() : TripWithLegs?

    @Query("DELETE FROM tripData WHERE tripId = :tripId")
    fun deleteById(tripId:String)

    @Query("DELETE FROM tripData WHERE local_trackState = \"active\"")
    fun deleteActive()

    /**
     * Trips with an empty tripId are kept, so only trips that already have a server id are
     * removed.
     */
    @Query("DELETE FROM tripData WHERE local_trackState = \"non_active\" AND tripId <> ''")
    fun deleteServerTrips()

    /**
     * Sorts each fetched trip into added, updated or deleted by comparing it with the stored row,
     * then writes all three lists.
     */
    fun mergeTrips(tripResults: List<TripData>): MergeResults {
        val added = arrayListOf<TripData>()
        val updated = arrayListOf<TripData>()
        val deleted = arrayListOf<TripData>()
        for (fetchedTrip in tripResults) {
            val existingTrip = getById(fetchedTrip.tripId)
            // A deleted trip unknown locally is dropped rather than inserted.
            if (fetchedTrip.deleted) {
                if (existingTrip != null) {
                    deleted.add(fetchedTrip)
                }
            } else if (existingTrip == null) {
                added.add(fetchedTrip)
            } else if (existingTrip.updatedAt < fetchedTrip.updatedAt) {
                updated.add(fetchedTrip)
            }
        }
        // Updates run before inserts, and deletes come last.
        update(updated)
        insert(added)
        delete(deleted)
        return MergeResults(added, updated, deleted)
    }

    @Insert
    fun insert(trips: List<TripData>)

    /**
     * Update matches rows by primary key, so trips not already stored are not added here.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(trips: List<TripData>)

    @Delete
    fun delete(trips: List<TripData>)

    @Delete
    fun delete(trip: TripData)

    @Query("UPDATE tripData SET local_trackState = :state WHERE tripId = :tripId")
    fun updateLocalTrackState(tripId:String, state:String)

    @Query("UPDATE tripData SET local_activityType = :activityType WHERE tripId = :tripId")
    fun updateTrackActivityType(tripId:String, activityType:String)

    @Query("UPDATE tripData SET tripName = :name WHERE tripId = :tripId")
    fun updateName(tripId: String, name: String)

    @Query("UPDATE tripData SET deleted = :deleted WHERE tripId = :tripId")
    fun updateDeleted(tripId: String, deleted: Boolean)

    @Insert
    fun insertAll(vararg trips: TripData)
}
