/*
 * Keeps the signed-in user's trips in memory, loaded from the local trip database and sorted
 * newest first, and passes changes to one delegate, to per-trip listeners and to the last-five
 * track manager. Trips come in three ways. The recorder's save callback adds new tracks. The
 * loader hands pages to handleNewTrips, which merges them into the database. Local edits are
 * committed to the database and queued for upload. Point requests go to the recorder for local
 * tracks and to the server points manager for other trips. Most database work runs in doAsync
 * blocks that replace theTrips with a new list.
 */
package com.cyvodor.cairn

import android.content.Context
import com.cyvodor.cairn.locationutil.doAsync
import com.cyvodor.cairn.models.MergeResults
import com.cyvodor.cairn.models.PendingTripEdit
import com.cyvodor.cairn.models.TripData
import com.cyvodor.cairn.models.TripDatabase
import com.cyvodor.cairn.util.ActiveTrackManagerImpl
import com.cyvodor.cairn.util.LastFiveTrackManager
import com.cyvodor.cairn.util.ServerTripPointsManager
import com.cyvodor.cairn.util.TrackUploadManager
import com.cyvodor.cairn.util.TripPointFetcher
import com.cyvodor.cairn.util.TripPointSource
import com.cyvodor.cairn.util.cyvoDor

class OnlineTripManagerImpl(context: Context): TripManager, TripReceiver, TripPointFetcher, TripPointChangeListener {

    override var delegate: TripManagerDelegate? = null
    /**
     * Keyed by tripId, so each trip holds one listener, and registering another for the same trip
     * replaces the first.
     */
    val tripChangeListeners = mutableMapOf<String, TripChangeListener>()
    /**
     * The save callback adds the saved track to a copy of the list and re-sorts it instead of
     * reloading from the database, then tells the delegate and the last-five manager.
     */
    override val trackRecorder: ActiveTrackManagerImpl = ActiveTrackManagerImpl(context) {
        savedTrack: TripData -> run {
            theTrips = sortTrips(theTrips.toMutableList().also {
                it.add(savedTrack)
            })
            delegate?.onTripListChange(theTrips)
            lastFiveTrackManager.onTripsUpdated(theTrips)
        }
    }

    private val serverTripPointsManager = ServerTripPointsManager(context, this)
    val trackUploadManager = TrackUploadManager(serverTripPointsManager, context)
    val pendingEditUploadManager = PendingEditUploadManager(context)
    val tripLoader = TripLoader(context, this)
    override val lastFiveTrackManager: LastFiveTrackManager = LastFiveTrackManager(this)

    private val cyvoDor = context.cyvoDor
    private val tripDB = TripDatabase.getInstance(context)

    private var theTrips: List<TripData> = listOf()

    override val allTrips: List<TripData>
        get() = theTrips

    override fun handleTrackingStateChange(onStateChange: () -> Unit) {
        trackRecorder.handleTrackingStateChange(onStateChange)
    }

    override fun uploadTracks(context: Context) {
        trackUploadManager.upload(allTrips.filter { it.isTrack }, context)
    }

    /**
     * Negating the start time puts later trips first; starts at 100 and 200 become -100 and -200,
     * so the trip starting at 200 comes first.
     */
    private fun sortTrips(trips: List<TripData>): List<TripData> {
        // sort trips by most recent first
        return trips.sortedBy { -it.startDate.time }
    }

    override fun getTrips(timeFrame: TimeFrame): List<TripData> {
        return allTrips.filter{timeFrame.matches(it)}
    }

    override val isUpdating: Boolean get() {
        return tripLoader.isUpdating
    }

    override val hasEverGottenResults: Boolean
        get() = tripLoader.hasEverGottenResults

    override fun listenForChangesTo(trip: TripData, listener: TripChangeListener) {
        tripChangeListeners[trip.tripId] = listener
    }

    override fun stopListeningForChangesTo(trip: TripData, listener: TripChangeListener) {
        // Removes only when the listener passed in is the one registered, so an older listener
        // unregistering can't drop a newer one for the same trip.
        if (tripChangeListeners[trip.tripId] == listener) {
            tripChangeListeners.remove(trip.tripId)
        }
    }

    private var tripPointDelegate: TripPointChangeListener? = null
    override fun clearTripPointsDelegate() {
        tripPointDelegate = null
    }

    override fun setTripPointsDelegate(pointChangeDelegate: TripPointChangeListener?) {
        tripPointDelegate = pointChangeDelegate
    }

    override fun getTripPoints(trip: TripData): TripPointSource {
        // For local tracks the simple points are returned now, and the recorder's callback later
        // delivers full points through onGotTripPoints. Other trips get whatever the server points
        // manager returns, or the simple points when it returns null.
        return if (trip.isLocalTrack) {
            trackRecorder.getPoints(trip) {
                points -> if (points != null) onGotTripPoints(trip.tripId, points)
            }
            trip.simplePoints
        } else serverTripPointsManager.getPoints(trip) ?: trip.simplePoints
    }

    override fun onLogOut() {
        // Clearing the database and the list runs in the background, while tripLoader.onLogOut
        // runs at once on the calling thread, so it may finish before the list is emptied.
        doAsync {
            tripDB.tripDataDao().deleteActive()
            tripDB.tripDataDao().deleteServerTrips()
            theTrips = listOf()
            lastFiveTrackManager.onLogOut()
            serverTripPointsManager.onLogOut()
        }

        tripLoader.onLogOut()
    }

    override fun onLogIn() {
        doAsync {
            theTrips = _getAllNonActiveTrips()
            lastFiveTrackManager.onTripsUpdated(theTrips)
        }
    }

    override fun checkForUpdates() {

        // With a signed-in user, pending edits are sent first, and once that send finishes the
        // loader asks for updates since theTrips.lastUpdated; the send's result is ignored.
        if (cyvoDor.userManager.user != null) {
            pendingEditUploadManager.sendPendingEditsToServer { _ ->
                tripLoader.checkForUpdates(theTrips.lastUpdated)
            }
        }
    }

    init {
        // The first load runs in the background, so allTrips stays empty until it finishes, and
        // stays empty if no user is signed in.
        doAsync {
            theTrips = _getAllNonActiveTrips()
            lastFiveTrackManager.onTripsUpdated(theTrips)
        }
    }

    override fun onUpdatingChanged(newState: Boolean) {
        delegate?.onUpdatingStateChange(newState)
    }

    private fun _getAllNonActiveTrips(): List<TripData> {
        val username = cyvoDor.userManager.user?.username
        return if (username != null) sortTrips(tripDB.tripDataDao().getAllNonActive(username)) else listOf()
    }

    override fun handleNewTrips(trips: List<TripData>, callback: ((MergeResults?) -> Unit)?) {
        var mergeResults: MergeResults? = null
        doAsync {
            // Pages merge one at a time, so a slower page can't write back a list read before a later page's merge.
            synchronized(this) { try {
                mergeResults = tripDB.tripDataDao().mergeTrips(trips)
                val results = mergeResults

                // Any non-empty merge reloads theTrips. Added or removed trips notify list
                // listeners, while a merge that only updated trips tells just those trips' own
                // listeners.
                if (results != null && results.size > 0) {
                    theTrips = _getAllNonActiveTrips()
                    if (results.added.count() > 0 || results.removed.count() > 0) {
                        this@OnlineTripManagerImpl.delegate?.onTripListChange(theTrips)
                        lastFiveTrackManager.onTripsUpdated(theTrips)
                    } else {
                        results.updated.forEach {
                            tripChangeListeners[it.tripId]?.onTripChanged(it)
                        }
                    }
                }
            } catch (ex: Throwable) {
                println("Merge trips failed: " + ex.message)
                println(ex.stackTrace.toString())
            } finally {
                // Runs on success and on failure, so callers waiting on a page are always
                // released; mergeResults is null when mergeTrips threw.
                callback?.invoke(mergeResults)
            } }
        }
    }

    /**
     * Commits to the database first. A deletion filters the trip out of theTrips and notifies list
     * listeners; any other edit is applied to the passed trip object and only that trip's listener
     * is told.
     */
    fun applyEditLocally(trip: TripData, pending: PendingTripEdit) {
        doAsync {
            pending.commitTo(tripDB.tripDataDao())

            if (pending.deleted == true) {
                theTrips = theTrips.filter { it.tripId != pending.tripId }
                delegate?.onTripListChange(theTrips)
                lastFiveTrackManager.onTripsUpdated(theTrips)
            } else {
                pending.commitTo(trip)
                tripChangeListeners[trip.tripId]?.onTripChanged(trip)
            }
        }
    }

    override fun sendPendingEdits() {
        pendingEditUploadManager.sendPendingEditsToServer()
    }

    override fun deleteTrip(trip: TripData) {
        applyPendingEdit(trip, PendingTripEdit.delete(trip))
    }

    private fun applyPendingEdit(trip: TripData, pending: PendingTripEdit) {
        // Local apply runs in the background while the edit is queued for upload at once; neither
        // waits for the other.
        applyEditLocally(trip, pending)
        pendingEditUploadManager.applyPendingEdit(pending)
    }

    override fun editTrip(trip: TripData, edits: TripEdits) {
        applyPendingEdit(trip, PendingTripEdit(trip, edits))
    }

    override fun onGotTripPoints(tripId: String, points: TripPointSource) {
        // Points reach the last-five manager first, then the current point delegate if one is set.
        lastFiveTrackManager.onGotTripPoints(tripId, points)
        tripPointDelegate?.onGotTripPoints(tripId, points)
    }
}
