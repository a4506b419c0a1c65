/*
 * Checks that the app's Room stores, private files and preferences keep what the app writes and
 * return it when they are opened again. Before each test, fresh() sets up the device and drops
 * every store singleton, so the next getInstance reopens its database from disk. The helpers build
 * TripData rows and pass them through the trip manager's merge, blocking until its callback
 * returns. Each test writes through the app's own paths (merge, the location logger, the debug
 * log, the screens), drops the singletons or static caches, and reads the data back. Room reads
 * run off the main thread through Data.bg.
 */
package com.cyvodor.cairn

import android.content.Intent
import android.location.Location
import android.view.View
import android.widget.EditText
import com.cyvodor.cairn.locationutil.CachedPointDB
import com.cyvodor.cairn.locationutil.LocationLogger
import com.cyvodor.cairn.locationutil.MyLog
import com.cyvodor.cairn.locationutil.MyLogEntryDB
import com.cyvodor.cairn.locationutil.StashedPointDB
import com.cyvodor.cairn.models.MergeResults
import com.cyvodor.cairn.models.NotificationCairn
import com.cyvodor.cairn.models.SafetyContact
import com.cyvodor.cairn.models.TripData
import com.cyvodor.cairn.models.TripDatabase
import com.cyvodor.cairn.models.TripSimplePoints
import com.cyvodor.cairn.util.boolPref
import com.cyvodor.cairn.util.toFile
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/** The local stores keep what the app writes and give it back when built anew from the same files. */
@RunWith(RobolectricTestRunner::class)
class DataStoresTest {
    private val app = Screens.app

    /**
     * Order matters here: the old instances are dropped before app.onCreate(), so anything
     * onCreate opens is bound to this test's files.
     */
    @Before
    fun fresh() {
        Data.device()
        // a new process: no store instance left over from an earlier test's files
        TripDatabase.destroyInstance(); CachedPointDB.destroyInstance(); StashedPointDB.destroyInstance(); MyLogEntryDB.destroyInstance()
        app.onCreate()
    }

    /**
     * Builds a minimal trip in which only id, name, updatedAt and deleted vary, which are the
     * fields the merge rules compare. The updated value is raw epoch milliseconds, so 1000 and
     * 2000 order two versions of the same trip.
     */
    private fun trip(id: String, name: String, updated: Long, deleted: Boolean = false) = TripData(
        tripId = id, startDate = Date(1_600_000_000_000), endDate = null, tripName = name, ownerEmail = "d@example.com",
        deleted = deleted, type = "trip", updatedAt = Date(updated), simplePoints = TripSimplePoints(listOf(), listOf(), listOf(46.1, -122.1), 0),
        destination = "Ape Cave", cairnIsCheckedIn = null, safetyContacts = null, cairnMessage = null, cairnPoints = null,
        latitude = 46.1, longitude = -122.1, expectedReturnLabel = null, expectedReturnDate = null, timezone = null,
        trackTotal = null, trackActivity = null)

    /**
     * Hands the trips to the trip manager and returns the MergeResults from its callback. The cast
     * requires app.tripManager to be a TripReceiver. result is only read after waitFor has seen it
     * set, so the !! cannot fail on a late callback.
     */
    private fun merge(vararg trips: TripData): MergeResults {
        var result: MergeResults? = null
        (app.tripManager as TripReceiver).handleNewTrips(trips.toList()) { result = it }
        Screens.waitFor("merge") { result != null }
        return result!!
    }

    /**
     * Builds a GPS fix with a fixed 5 m accuracy. t is its time in milliseconds, which is later
     * read back as the order of the cached points.
     */
    private fun fix(lat: Double, lng: Double, t: Long) = Location("gps").apply { latitude = lat; longitude = lng; time = t; accuracy = 5f }

    @Test
    fun roomDatabasesKeepWhatTheAppWrites() {
        merge(trip("t1", "Ape Cave loop", 1000), trip("t2", "June Lake", 1000))
        // The list is safe to use across threads because the save callback may run off the test
        // thread. The wait below expects two callbacks from the one save call.
        val calls = CopyOnWriteArrayList<Int>()
        LocationLogger(app.deviceId).saveLocationsToDB(listOf(fix(46.1, -122.2, 1000), fix(46.2, -122.3, 2000)), "cairn-9", "Ape Cave", app) { calls.add(1) }
        // DEBUG is set only around the log call and reset in finally, so the entry gets written
        // and later tests still see the flag off.
        MyLog.DEBUG = true
        try { MyLog.i("DataStores", "kept entry", app) } finally { MyLog.DEBUG = false }
        // The wait needs both logger callbacks and at least one stored log row. The log row is
        // read through Data.bg, like every Room read here.
        Screens.waitFor("writes") { calls.size == 2 && Data.bg { MyLogEntryDB.getInstance(app)!!.myLogEntryDao().getAll() }.isNotEmpty() }

        // built anew from the same files
        TripDatabase.destroyInstance(); CachedPointDB.destroyInstance(); StashedPointDB.destroyInstance(); MyLogEntryDB.destroyInstance()
        // Each getInstance here opens a fresh database over the same file, so these rows show what
        // reached disk and not an in-memory copy.
        Data.bg {
            val trips = TripDatabase.getInstance(app).tripDataDao()
            assertEquals(setOf("Ape Cave loop", "June Lake"), trips.debugGetAllTrips().map { it.tripName }.toSet())
            assertEquals(46.1, trips.getById("t1")!!.latitude!!, 1e-9)
            // Cached points are sorted by recordedDate before comparing, because getAll's order is
            // not relied on. The fixes at 1000 and 2000 come back in that order.
            assertEquals(listOf(46.1 to -122.2, 46.2 to -122.3), CachedPointDB.getInstance(app)!!.cachedPointDao().getAll().sortedBy { it.recordedDate }.map { it.latitude to it.longitude })
            assertEquals(listOf("cairn-9", "cairn-9"), StashedPointDB.getInstance(app)!!.stashedPointDao().getAll().map { it.cairnId })
            assertTrue(MyLogEntryDB.getInstance(app)!!.myLogEntryDao().getAll().any { it.toString().contains("kept entry") })
        }
        // Also checks that the database files exist under the exact names the stores open.
        assertTrue(app.getDatabasePath("TripDatabase15.db").exists() && app.getDatabasePath("CachedPoint4.db").exists())
    }

    @Test
    fun mergeAddsNewerUpdatesAndDeletesOnlyKnownTrips() {
        merge(trip("m1", "Old name", 1000), trip("m2", "Kept", 1000))
        // Traced against the first merge: m1 has 2000 > 1000, so it is updated. m2 has 500 < 1000,
        // so it is ignored and keeps "Kept". m3 is deleted but was never stored, so it is neither
        // added nor removed. m2x is new, so it is added.
        val r = merge(trip("m1", "New name", 2000), trip("m2", "Stale", 500), trip("m3", "Gone", 1000, deleted = true), trip("m2x", "Added", 1000))
        assertEquals(listOf("m2x"), r.added.map { it.tripId })
        assertEquals(listOf("m1"), r.updated.map { it.tripId })
        assertTrue(r.removed.isEmpty())
        val dao = TripDatabase.getInstance(app).tripDataDao()
        // m3 reads back null because a deleted trip the store never held is not written.
        assertEquals(listOf("New name", "Kept", null), Data.bg { listOf("m1", "m2", "m3").map { dao.getById(it)?.tripName } })
        // A deleted copy of a stored trip (here with updatedAt 3000) deletes its row and is
        // reported in removed.
        assertEquals(listOf("m2"), merge(trip("m2", "Kept", 3000, deleted = true)).removed.map { it.tripId })
        assertNull(Data.bg { dao.getById("m2") })
    }

    @Test
    fun filesAndPreferencesSurviveARestart() {
        app.boolPref["GUEST"] = true
        val main = Screens.launch() as MainActivity
        Screens.waitFor("map") { main.mapboxMap != null }
        val ape = main.findSearchLocationsWithPrefix("Ape Cave").first()
        // save = true is what makes Ape Cave the first recent waypoint and the restored selection
        // after the restart.
        main.selectWaypoint(ape, save = true, animate = false)

        val msg = Screens.open<CairnMessageActivity>(Intent(app, CairnMessageActivity::class.java))
        msg.findViewById<EditText>(R.id.textInputEdit).setText("Back by six via Ape Cave")
        // OK on the message screen stores the typed text. After the restart it comes back first in
        // sampleMessages.
        msg.OnClickOK(msg.findViewById<View>(R.id.textInputEdit))

        // The first and third contacts share an email, and the third also has the first's number
        // in another format. The expected list after the restart is the second then the third
        // contact, so the earlier duplicate is dropped and the later one is kept at the end.
        SafetyCircle.addUnique(listOf(SafetyContact("Ann Lee", "ann@example.com", "+1 206-555-0100"),
            SafetyContact("Bo Park", "", "+12065550111"), SafetyContact("Ann L.", "ann@example.com", "(206) 555 0100".let { "+1 $it" })), app)
        // Saved with no explicit state given; it must load back as Active.
        SavedCairnState(NotificationCairn(destination = ape, message = "Back by six")).save(app)

        // the app starts again: caches dropped, stores read from their files
        SafetyCircle::class.java.getDeclaredField("internalSavedContacts").apply { isAccessible = true }.set(null, null)
        val again = Screens.launch() as MainActivity
        // The wait needs the selection too, since it is restored from storage after the map
        // appears.
        Screens.waitFor("map") { again.mapboxMap != null && again.waypointSystem?.selected != null }
        assertEquals("Ape Cave", again.waypointSystem!!.selected!!.name)
        // The saved pick goes in front of the default entry.
        assertEquals(listOf("Ape Cave", "Mount Saint Helens"), again.recentlyUsedWaypoints.map { it.name })
        assertEquals("Back by six via Ape Cave", Screens.open<CairnMessageActivity>(Intent(app, CairnMessageActivity::class.java)).sampleMessages.first())
        assertEquals(listOf("Bo Park", "Ann L."), SafetyCircle.getSavedContacts(app).map { it.displayName })
        val saved = SavedCairnState.load(app)
        assertEquals(CairnState.Active, saved.state)
        assertEquals("Ape Cave" to "Back by six", saved.cairn?.destination?.name to saved.cairn?.message)

        // an install that still has only the older active-cairn file loads it as the active cairn
        app.deleteFile("cairnState.json")
        Gson().toFile(NotificationCairn(message = "old file"), app, "activeCairn.json")
        assertEquals("old file" to CairnState.Active, SavedCairnState.load(app).let { it.cairn?.message to it.state })
    }
}
