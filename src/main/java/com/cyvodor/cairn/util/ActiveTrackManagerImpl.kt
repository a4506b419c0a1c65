/*
 * Records a trip by keeping the base class's active track, a stored IS_TRACKING flag and one
 * state-change listener in step, with track storage work run inside doAsync. The start, pause,
 * resume, discard and save calls each flip the flag through startCollectingPoints or
 * stopCollectingPoints. Stopping clears the flag before its async work, while starting sets it
 * only after the new leg or track has been created. Incoming locations go through logTrackPoints,
 * which filters them before they are added and then notifies the delegate.
 */
package com.cyvodor.cairn.util

import android.content.Context
import android.location.Location
import com.cyvodor.cairn.TrackRecorderState
import com.cyvodor.cairn.TripEdits
import com.cyvodor.cairn.locationutil.AppPreferences
import com.cyvodor.cairn.locationutil.doAsync
import com.cyvodor.cairn.models.TripData
import com.cyvodor.cairn.models.TripWithLegs

/**
 * onTrackSavedCallback receives the TripData that _endActiveTrack returns when a save completes.
 */
class ActiveTrackManagerImpl(context: Context, val onTrackSavedCallback: (TripData) -> Unit) : ActiveTrackManagerBase(context), ActiveTrackManager {
    private val appPreferecnes = AppPreferences(context)
    var onStateChange: () -> Unit = { }
    /**
     * Stays null until setActiveTrackDelegate is called, and every notification uses ?. so it is
     * skipped until then.
     */
    private var _delegate: ActiveTrackChangeDelegate? = null

    init {
        // Resume collecting points if the stored track is still active
        doAsync {
            this._initialize() {
                // The state is read inside the completion callback passed to _initialize, not
                // before it.
                if (this.state == TrackRecorderState.Active)
                    startCollectingPoints()
            }
        }
    }

    override fun setActiveTrackDelegate(delegate: ActiveTrackChangeDelegate) {
        _delegate = delegate
    }

    /**
     * Only one listener is held, so each call replaces the previous one.
     */
    override fun handleTrackingStateChange(onStateChange: () -> Unit) {
        this.onStateChange = onStateChange
    }

    private fun stopCollectingPoints() {
        appPreferecnes.putBoolean("IS_TRACKING", false)
        onStateChange()
    }

    /**
     * Both toggles write the flag before calling onStateChange, so the listener already sees the
     * new value.
     */
    internal fun startCollectingPoints() {
        appPreferecnes.putBoolean("IS_TRACKING", true)
        onStateChange()
    }

    override val state: TrackRecorderState get() {
        if (this.initializing)
            return TrackRecorderState.Initializing
        return this._activeTrack?.state ?: TrackRecorderState.NoTrack
    }

    override fun getPoints(trip: TripData, callback: (TripPointSource?) -> Unit) {
        doAsync {
            this._getPoints(trip, callback)
        }
    }

    override fun logTrackPoints(locations: List<Location>) {
        // Nothing is logged when there is no active leg.
        val activeLeg = this.activeLeg ?: return
        val points = activeLeg.points
        // Cutoff is the newest stored point's time, or the leg start when the leg is empty; for a
        // cutoff of 1000, fixes at 900, 1200, 1100 and 1200 become 1100, 1200, 1200, and the equal
        // pair is matched by the withRemovedWhen predicate.
        var lastTime = if (points.size > 0) points[points.size - 1].time.time else activeLeg.leg.start.time
        val goodLocations = locations
            .filter { it.hasAccuracy() && it.accuracy > 0 && it.accuracy <= 100 }
            .filter { it.time > lastTime }
            .sortedBy { it.time }
            .withRemovedWhen { prev, next -> (prev.time == next.time) }
        doAsync {
            for (location in goodLocations) {
                this._addPoint(location)
            }
            // Called once per batch, even when no location passed the filters.
            this._delegate?.onPointAdded()
        }
    }

    override fun pauseTracking() {
        stopCollectingPoints()
        doAsync {
            this._endActiveLeg()
        }
    }

    override fun resumeTracking() {
        doAsync {
            this._startNewLeg()
            startCollectingPoints()
        }
    }

    override fun startTracking(trackName: String) {
        doAsync {
            this._startNewTrack(trackName)
            startCollectingPoints()
        }
    }

    override fun discardActiveTrack(callback: () -> Unit) {
        stopCollectingPoints()
        doAsync {
            this._deleteActiveTrack()
            this._delegate?.onTrackDiscarded()
            callback()
        }
    }

    override fun saveTrackWithEdits(edits: TripEdits, callback: () -> Unit) {
        // The flag is cleared at once, before the async save starts.
        stopCollectingPoints()
        doAsync {
            try {
                val trip = this.activeTrack
                // With no active track, no edits are applied and no save callback runs, but the
                // finally block still fires.
                trip?.apply {
                    _applyEdits(trip.data, edits)
                    val data = _endActiveTrack()
                    if (data != null)
                        this@ActiveTrackManagerImpl.onTrackSavedCallback(data)
                }
            } finally {
                callback()
                this._delegate?.onTrackSaved()
            }
        }
    }

    override val activeTrack: TripWithLegs? get() {
        return this._activeTrack
    }
}
