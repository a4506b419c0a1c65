/*
 * Holds one in-progress track in memory and mirrors it in the trip database as a trip split into
 * legs of timed points. Starting a track inserts the trip and opens its first leg; each fix goes
 * to the open leg, the last one with no end; ending the track closes that leg, flags the trip for
 * upload and drops it from memory. Until _initialize loads any stored active track, the track
 * reads as null and initializing stays true. Stored points are read back per leg through
 * TripLegsPointSource.
 */
package com.cyvodor.cairn.util

import android.content.Context
import android.location.Location

import com.cyvodor.cairn.CairnApplication
import com.cyvodor.cairn.TripEdits
import com.cyvodor.cairn.models.CairnPoint
import com.cyvodor.cairn.models.LegWithPoints
import com.cyvodor.cairn.models.TrackLeg
import com.cyvodor.cairn.models.TrackLegPoint
import com.cyvodor.cairn.models.TripData
import com.cyvodor.cairn.models.TripDatabase
import com.cyvodor.cairn.models.TripSimplePoints
import com.cyvodor.cairn.models.TripWithLegs
import com.mapbox.geojson.Point

import java.util.ArrayList
import java.util.Date
import java.util.Locale

/** Contains database-based methods.  Not really for direct use
 *  outside of ActiveTrackManager
 */
open class ActiveTrackManagerBase(context: Context) {
    protected val tripDB = TripDatabase.getInstance(context)
    protected val cyvoDor: CairnApplication
    /**
     * In-memory active track; null when none is recording.
     */
    private var _theActiveTrack: TripWithLegs?

    protected var initializing: Boolean

    init {
        cyvoDor = context.cyvoDor
        _theActiveTrack = null
        this.initializing = true
    }

    /**
     * Reads the stored active track synchronously, then clears initializing and invokes callback,
     * so the callback already sees the loaded track.
     */
    fun _initialize(callback: () -> Unit) {
        this._theActiveTrack = this.tripDB.tripDataDao().getActiveTrack()
        this.initializing = false
        callback.invoke()
    }

    /**
     * Returns the final leg, or null when there is no track or it has no legs.
     */
    private fun getLastLeg(): LegWithPoints? {
        val theActiveTrack = this._theActiveTrack
        if (theActiveTrack != null) {
            val legs: List<LegWithPoints>? = theActiveTrack.legs
            if (legs != null) {
                if (legs.size == 0) {
                    return null
                }
                return legs.get(legs.size - 1)
            }
        }
        return null
    }

    /**
     * Only an unended last leg counts, so after _endActiveLeg new fixes are ignored until
     * _startNewLeg opens another.
     */
    protected val activeLeg: LegWithPoints? get() {
        val lastLeg: LegWithPoints? = this.getLastLeg()
        return if ((lastLeg != null) && (lastLeg.leg.end == null)) lastLeg else null
    }

    /**
     * Closes any current track first, so at most one track is active here; the trip row is
     * inserted before its first leg is opened.
     */
    protected fun _startNewTrack(tripName: String = "My Track") {
        _endActiveTrack()
        val user = this.cyvoDor.userManager.user
        val owner: String = user?.email ?: ""
        val newTrip = TripData(
            UUID2.randomLongUUID(),
            Date(),
            null,
            tripName,
            owner,
            false,
            "track",
            Date(),
            TripSimplePoints(
                emptyList(),
                emptyList(),
                emptyList(),
                0
            ),
            "",
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            "hike",
            "local.active"
        )
        this.tripDB.tripDataDao().insertAll(newTrip)
        this._theActiveTrack = TripWithLegs(newTrip, ArrayList())
        this._startNewLeg()
    }

    /**
     * Returns the ended trip, or null when nothing was active; the in-memory track is cleared in
     * both cases.
     */
    protected fun _endActiveTrack(): TripData? {
        val _theActiveTrack = _activeTrack
        var endedTrack: TripData? = null
        if (_theActiveTrack != null) {
            // The open leg gets its end time first, then the trip is completed with the user's
            // details, flagged for upload and written back.
            this._endActiveLeg()
            endedTrack = _theActiveTrack.addSavedTripDetails(this.cyvoDor.userManager.user)
            endedTrack.localTrackState = TripData.LOCAL_UPLOAD_PENDING
            this.tripDB.tripDataDao().update(listOf(endedTrack))
            }

        this._theActiveTrack = null
        return endedTrack
    }


    protected val _activeTrack: TripWithLegs?
        get() = this._theActiveTrack

    /**
     * Fixes arriving while no leg is open are dropped without error.
     */
    protected fun _addPoint(location: Location) {
        val activeLeg = activeLeg
        if (activeLeg != null) {
            val unsavedPoint = TrackLegPoint(
                activeLeg.leg.id,
                location.latitude,
                location.longitude,
                location.altitude,
                Date(location.time),
                location.accuracy.toDouble(),
                location.safeVerticalAccuracy
            )
            // The database-assigned id is stored on the point before it joins the in-memory leg.
            unsavedPoint.id = tripDB.trackLegPointDao().insert(unsavedPoint)
            activeLeg.add(unsavedPoint)
        }
    }

    protected fun _endActiveLeg() {
        val trackLeg = this.activeLeg?.leg
        if (trackLeg != null) {
            this._endLeg(trackLeg)
        }
    }

    /**
     * A null track is ignored; otherwise name and activity come from edits and the trip is saved.
     */
    protected fun _applyEdits(track: TripData?, edits: TripEdits) {
        if (track != null) {
            track.tripName = edits.name
            track.trackActivity = edits.activitType.value
            tripDB.tripDataDao().update(listOf(track))
        }
    }

    /**
     * Removes the trip row and forgets the track; with none active only the field is reset.
     */
    protected fun _deleteActiveTrack() {
        this._theActiveTrack?.let {
            tripDB.tripDataDao().delete(it.data)
        }
        this._theActiveTrack = null
    }

    /**
     * Deletes by id only; the in-memory active track is left as is, even if it has that id.
     */
    protected fun _delete(tripId: String) {
        tripDB.tripDataDao().deleteById(tripId)
    }

    /**
     * Stamps the end once: a leg already ended keeps its first end time and is not rewritten.
     */
    protected fun _endLeg(trackLeg: TrackLeg) {
        if (trackLeg.end == null) {
            trackLeg.end = Date()
            this.tripDB.trackLegDao().update(trackLeg)
        }
    }

    /**
     * Any open leg is ended before the new one is appended, so only the last leg can be unended.
     * With no active track nothing happens.
     */
    protected fun _startNewLeg() {
        this._endActiveLeg()
        val selectedActiveTrack = this._activeTrack

        if (selectedActiveTrack != null) {
            val newLeg = TrackLeg(
                selectedActiveTrack.data.tripId,
                Date(),
                null
            )
            selectedActiveTrack.legs.add(
                LegWithPoints(newLeg, ArrayList())
            )
            newLeg.id = this.tripDB.trackLegDao().insert(newLeg)
        }
    }

    /**
     * Loads the stored trip with its legs by id and passes them to callback wrapped in
     * TripLegsPointSource, or null when no such trip exists.
     */
    protected fun _getPoints(trip: TripData, callback: ((TripPointSource?) -> Unit)) {
        val theTrip = this.tripDB.tripDataDao().getLocalTracksWithLegById(
            trip.tripId
        )
        if (theTrip != null) {
            // Tracks whose name starts with "x" dump their legs and points to stdout
            val doIt = (trip.displayName.toLowerCase(Locale.ROOT).startsWith("x"))
            if (doIt) {
                for (leg in theTrip.legs) {
                    println("LEG: ${leg.leg.start} - ${leg.leg.end}")
                    // Legs with no points are skipped.
                    val firstPoint: TrackLegPoint = leg.points.firstOrNull() ?: continue
                    // Starting prior at the first point makes the first row compare that point
                    // with itself, with a 0 ms time delta.
                    var priorPoint: TrackLegPoint = firstPoint

                    for (curPoint in leg.points) {
                        val dMeters = priorPoint.distanceTo(curPoint)
                        val dLat = curPoint.latitude - priorPoint.latitude
                        val dLng = curPoint.longitude - priorPoint.longitude
                        val dtMilliseconds = curPoint.time.time - priorPoint.time.time
                        // For example 20 m over 5000 ms gives 20 / 5.0 = 4.0 metres per second.
                        val mps = dMeters / (dtMilliseconds/1000.0)
                        println(" - point: ${curPoint.id}, ${curPoint.time}, ${curPoint.latitude}, ${curPoint.longitude}, ${curPoint.accuracy}, dist:${dMeters}, deltas: <${dLat}, ${dLng}>, ${dtMilliseconds}, mt/s=${mps}")
                        priorPoint = curPoint
                    }
                }
            }
            callback(TripLegsPointSource(theTrip.legs))
        } else {
            callback(null)
        }
    }

    /**
     * Exposes stored legs as point lists, one inner list per leg, so breaks between legs are kept.
     */
    class TripLegsPointSource(val legs: List<LegWithPoints>) : TripPointSource {
        override fun asCairnPoints(): List<List<CairnPoint>> = (legs.map { it ->
            it.points.map { it:TrackLegPoint -> it.asCairnPoint()}
        })

        override fun asPoints(): List<List<Point>> = (legs.map { it ->
            it.points.map { it:TrackLegPoint -> it.asPoint()}
        })

        /**
         * Scans legs in order and returns the first point that converts; empty legs are skipped,
         * so legs [[], [a, b]] give a.
         */
        override fun getFirstPoint(): Point? {
            return (legs.firstNotNullOfOrNull { it ->
                it.points.firstNotNullOfOrNull { it.asPoint() }
            })
        }

        /**
         * The same scan from the end: legs [[a, b], []] give b.
         */
        override fun getLastPoint(): Point? {
            return (legs.asReversed().firstNotNullOfOrNull { it ->
                val updates = it.points.asReversed().firstNotNullOfOrNull { it.asPoint() }
                updates
            })
        }

    }
}
