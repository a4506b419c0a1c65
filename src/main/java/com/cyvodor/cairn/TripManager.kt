/*
 * Declares the trip API the app works against: listing and refreshing trips, editing them and
 * sending pending edits, per-trip change listeners, track recording and upload, and loading track
 * points. Changes come back through the delegate and through the point-change listener set here.
 */
package com.cyvodor.cairn

import android.content.Context
import com.cyvodor.cairn.models.TripData
import com.cyvodor.cairn.util.ActiveTrackManager
import com.cyvodor.cairn.util.LastFiveTrackManager
import com.cyvodor.cairn.util.TripPointSource

interface TripManager {
    /* Trip Listing */
    val allTrips: List<TripData>
    var delegate: TripManagerDelegate?
    val hasEverGottenResults: Boolean
    val isUpdating: Boolean
    fun checkForUpdates()
    fun getTrips(timeFrame: TimeFrame): List<TripData>
    fun handleTrackingStateChange(onStateChange: () -> Unit)
    fun deleteTrip(trip: TripData)
    fun onLogIn()
    fun onLogOut()

    /* Trip Editing */
    fun editTrip(trip: TripData, edits: TripEdits)
    fun sendPendingEdits()

    /* Trip Observing */
    fun listenForChangesTo(trip: TripData, listener: TripChangeListener)
    fun stopListeningForChangesTo(trip: TripData, listener: TripChangeListener)


    /* Track Uploading */
    val trackRecorder: ActiveTrackManager
    fun uploadTracks(context: Context)

    /* Track Loading */
    val lastFiveTrackManager: LastFiveTrackManager
    fun getTripPoints(trip: TripData): TripPointSource
    fun setTripPointsDelegate(pointChangeDelegate: TripPointChangeListener?)
    fun clearTripPointsDelegate()
}
