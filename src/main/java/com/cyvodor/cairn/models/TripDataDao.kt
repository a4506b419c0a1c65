/*
 * Room data-access interface for the TripData table, where a null localTrackState marks a trip
 * that came from the server and a non-null one marks a local track, with 'local.active' for the
 * track being recorded. Queries that return TripWithLegs run in a transaction, so a trip and its
 * legs are read together. mergeTrips reconciles a fetched list against stored rows inside one
 * transaction.
 */
package com.cyvodor.cairn.models

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface TripDataDao {
    /**
     * Every trip except the one being recorded, with local tracks limited to the user's own; no fixed order.
     */
    @Query("SELECT * FROM TripData WHERE localTrackState IS NOT 'local.active' AND ((localTrackState IS NULL) OR (ownerEmail = :username))")
    fun getAllNonActive(username: String): List<TripData>

    @Query("SELECT * FROM TripData")
    fun debugGetAllTrips(): List<TripData>

    @Query("SELECT * FROM TripData WHERE tripId = :tripId LIMIT 1")
    fun getById(tripId: String): TripData?

    @Transaction
    @Query("SELECT * FROM TripData where localTrackState IS NOT NULL")
    fun getLocalTracksWithLegs() : List<TripWithLegs>

    /**
     * Returns null when the trip is missing or is not a local track.
     */
    @Transaction
    @Query("SELECT * FROM TripData where localTrackState IS NOT NULL and tripId = :tripId")
    fun getLocalTracksWithLegById(tripId:String) : TripWithLegs?

    @Transaction
    @Query("SELECT * FROM TripData where localTrackState IS 'local.active' limit 1")
    fun getActiveTrack() : TripWithLegs?

    @Query("DELETE FROM TripData WHERE tripId = :tripId")
    fun deleteById(tripId:String)

    /**
     * Uses =, so rows with a NULL state never match and server trips stay.
     */
    @Query("DELETE FROM TripData WHERE localTrackState = 'local.active'")
    fun deleteActive()

    /**
     * Local tracks (any localTrackState) are kept, so only trips that came from the server are
     * removed.
     */
    @Query("DELETE FROM TripData WHERE localTrackState IS NULL")
    fun deleteServerTrips()

    /**
     * Each fetched trip lands in at most one list. Flagged deleted: listed only if a stored row
     * has its id. Unknown id: added. Known id: updated only when the fetched updatedAt is strictly
     * later, so stored 100 and fetched 100 are left alone.
     */
    @Transaction
    fun mergeTrips(tripResults: List<TripData>): MergeResults {
        val added = arrayListOf<TripData>()
        val updated = arrayListOf<TripData>()
        val deleted = arrayListOf<TripData>()
        for (fetchedTrip in tripResults) {
            // All lookups run before any write, so every decision compares against the table as it
            // stood before the merge.
            val existingTrip = getById(fetchedTrip.tripId)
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
        update(updated)
        insert(added)
        // Room's @Delete matches rows by primary key, so the fetched copies remove the stored
        // rows.
        delete(deleted)
        return MergeResults(added, updated, deleted)
    }

    @Insert
    fun insert(trips: List<TripData>)

    @Update
    fun update(trips: List<TripData>)

    @Delete
    fun delete(trips: List<TripData>)

    @Delete
    fun delete(trip: TripData)

    /**
     * Passing null turns a local track into a row that deleteServerTrips and the server-trip
     * queries treat as a server trip.
     */
    @Query("UPDATE TripData SET localTrackState = :state WHERE tripId =:tripId")
    fun updateLocalTrackState(tripId:String, state:String?)

    @Query("UPDATE TripData SET trackActivity = :activityType WHERE tripId =:tripId")
    fun updateTrackActivityType(tripId:String, activityType:String)

    @Query("UPDATE TripData SET tripName = :name WHERE tripId =:tripId")
    fun updateName(tripId: String, name: String)

    @Query("UPDATE TripData SET deleted = :deleted WHERE tripId =:tripId")
    fun updateDeleted(tripId: String, deleted: Boolean)

    @Insert
    fun insertAll(vararg trips: TripData)
}
