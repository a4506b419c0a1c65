/*
 * Describes a track recorder: its current state and in-progress trip, feeding it location fixes,
 * starting, pausing, resuming, saving with edits or discarding a track, and reading a trip's
 * points back through a callback.
 */
package com.cyvodor.cairn.util

import android.location.Location

import com.cyvodor.cairn.TrackRecorderState
import com.cyvodor.cairn.TripEdits
import com.cyvodor.cairn.models.TripData
import com.cyvodor.cairn.models.TripWithLegs

interface ActiveTrackManager {
    val state: TrackRecorderState
    val activeTrack: TripWithLegs?

    fun setActiveTrackDelegate(delegate: ActiveTrackChangeDelegate)

    fun logTrackPoints(locations: List<Location>)

    fun getPoints(trip: TripData, callback: ((TripPointSource?) -> Unit))

    fun startTracking(trackName: String)

    fun saveTrackWithEdits(edits: TripEdits, callback: () -> Unit)

    fun pauseTracking()

    fun resumeTracking()

    fun discardActiveTrack(callback: () -> Unit)

    fun handleTrackingStateChange(onStateChange: (() -> Unit))
}
