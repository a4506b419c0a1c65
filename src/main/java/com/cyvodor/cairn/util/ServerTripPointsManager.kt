/*
 * Serves trip points from a local cache and refreshes them from the server in the background.
 * getPoints returns the cached copy at once and may start a fetch. refreshPoints starts at most
 * one fetch per trip every 10 seconds, and a successful reply is cached and then handed to the
 * change listener.
 */
package com.cyvodor.cairn.util

import android.content.Context
import com.cyvodor.cairn.TripPointChangeListener
import com.cyvodor.cairn.api2.CairnAPI2
import com.cyvodor.cairn.models.TripData
import com.cyvodor.cairn.models.TripPoints
import com.cyvodor.cairn.api2.withCallback
import retrofit2.Response

class ServerTripPointsManager(context: Context, val changeListener: TripPointChangeListener)
    : CacheLoader {

    val cache = com.cyvodor.cairn.util.TripPointsCache(context)

    val api2: CairnAPI2 = context.cyvoDor.api2

    /**
     * Maps each trip id to the time in ms when its last fetch was started; it is read and written
     * only through the synchronized methods below.
     */
    private val callsOutstanding = LinkedHashMap<String, Long>()

    /**
     * Clears the cached points only; fetch timestamps are kept.
     */
    fun onLogOut() {
        cache.clear()
    }

    fun getPoints(trip:TripData):TripPoints? {
        if(trip.deleted) {
            //don't fetch points for trips that the user has deleted
            return null
        }
        // Tracks and checked-in trips refresh only when nothing is cached. A null check-in flag
        // counts as not checked in, so such trips attempt a refresh on every call.
        val updateMode = !trip.isTrack && trip.cairnIsCheckedIn != true
        return getPoints(trip.tripId, updateMode)
    }

    //get last fetch time in milliseconds, or null if
    //no fetch outstanding
    @Synchronized fun getLastFetchTime(tripId: String):Long? {
        return callsOutstanding[tripId]
    }

    @Synchronized fun updateLastFetchTime(tripId: String) {
        callsOutstanding[tripId] = System.currentTimeMillis()
    }

    fun isRecentFetchOutstanding(tripId: String):Boolean {
        val lastFetchTime = getLastFetchTime(tripId)
        if(lastFetchTime != null) {
            // Example: a fetch stamped at 5000 ms blocks new ones until 15000 ms.
            val msSinceLastFetch = System.currentTimeMillis() - lastFetchTime
            if(msSinceLastFetch < 10000) {
               //10 seconds
                return true
            }
        }
        return false
    }

    fun refreshPoints(tripId: String) {
        if(!isRecentFetchOutstanding(tripId)) {
            updateLastFetchTime(tripId)
            val call = api2.service.getTripPoints(tripId)
            // Failures are only logged and the stamp stays, so a retry waits out the 10 seconds.
            call.enqueue(withCallback(
                { resp: Response<TripPoints> ->
                    if(resp.isSuccessful) {
                        val newPoints = resp.body()
                        if(newPoints != null) {
                            cache.put(tripId, newPoints)
                            onGotTripPoints(tripId, newPoints)
                        }
                    }
                },
                { err ->
                    println("download points failed: ${err.message}")
                }
        ))
        }
    }

    fun onGotTripPoints(tripId:String,  tripPoints: TripPointSource) {
        changeListener.onGotTripPoints(tripId, tripPoints)
    }

    fun getPoints(tripId: String, forceUpdate: Boolean): TripPoints? {
        val points = cache.get(tripId)
        if(forceUpdate || points == null) {
            refreshPoints(tripId)
        }
        return points
    }

    override fun setCache(tripId: String, tripPoints: TripPoints) {
        cache.put(tripId, tripPoints)
    }

}
