/*
 * Drives the app under Robolectric against the local server replacement. Each test signs up a
 * fresh user, feeds simulated GPS positions through the shadow LocationManager, and checks what
 * the recorder stores in Room, what the screens show and what reaches the server. Database reads
 * go through one worker thread, and checks poll with Screens.waitFor because recording and upload
 * run off the main thread. Server trips are seeded through the app's own api2 service, then
 * MyTripsActivity is opened to sync them down before lists, maps, details and stats are checked.
 */
package com.cyvodor.cairn

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.location.Location
import android.location.LocationManager
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyvodor.cairn.api2.AddTripPointsRequest
import com.cyvodor.cairn.api2.InsertTripRequest
import com.cyvodor.cairn.api2.PointSet
import com.cyvodor.cairn.models.PendingTripEdit
import com.cyvodor.cairn.models.TrackTotal
import com.cyvodor.cairn.models.TripData
import com.cyvodor.cairn.models.TripDataDao
import com.cyvodor.cairn.models.TripDatabase
import com.cyvodor.cairn.models.TripPoints
import com.cyvodor.cairn.models.TripSimplePoints
import com.cyvodor.cairn.util.LocationUpdatesService
import com.cyvodor.cairn.util.RenderedTrackManager
import com.cyvodor.cairn.util.TrackActivityType
import com.cyvodor.cairn.util.stringPref
import com.google.android.material.textfield.TextInputEditText
import com.mapbox.geojson.LineString
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.squareup.picasso.Picasso
import java.util.Date
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Recording a track, saving and uploading it, the trip list, details, stats and thumbnails. */
@RunWith(RobolectricTestRunner::class)
class TrackTest {
    private val app get() = Screens.app
    private val server get() = TestCairnApplication.server
    /**
     * A getter, so each use asks getInstance again; TestCairnApplication destroys the database
     * singletons at every app start, so a stored reference could point at a closed database.
     */
    private val dao get() = TripDatabase.getInstance(app).tripDataDao()
    /**
     * A single thread, so reads run one at a time; io's get blocks the test until the read ends
     * and rethrows any failure wrapped in an ExecutionException.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /** Room refuses the main thread, so the test reads the database on a worker as the app does. */
    private fun <T> io(f: (TripDataDao) -> T): T = worker.submit<T> { f(dao) }.get()
    private val lm get() = app.getSystemService(LocationManager::class.java)
    /**
     * Positions sent so far in this test, across all walk calls. JUnit makes a new instance per
     * test, so it starts at zero, and it also advances during a pause, so later positions keep
     * moving north with new times.
     */
    private var fixes = 0

    @Before
    fun setUpDevice() {
        // Granted up front so recording can start without a prompt; the refusal test denies it
        // again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val service = Robolectric.buildService(LocationUpdatesService::class.java).create().get()
        // Robolectric does not start bound services itself, so the real service is created here
        // and its binder is handed to any bindService call for that component.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationUpdatesService::class.java), service.onBind(Intent()))
    }

    private fun signIn(): String {
        // The server outlives each test, so every sign-up needs an email no earlier test used; the
        // clock's nanoseconds supply one.
        val email = "track${System.nanoTime()}@example.com"
        var done = false
        app.userManager.create2(email, "secret123", "Tess", "Tracker") { _, _ -> done = true }
        // The callback alone is not enough; the wait also needs userManager to hold the new user,
        // which later steps read and change.
        Screens.waitFor("sign-up") { done && app.userManager.user != null }
        return email
    }

    /**
     * GPS fixes walking north from Climbers Bivouac, ~111 m and a minute apart. A device gives one
     * fix a second, so each waits until the recorder has stored the one before, unless [recorded]
     * is false (paused).
     */
    private fun walk(n: Int, recorded: Boolean = true) = repeat(n) {
        val i = fixes++
        val stored = if (recorded) points().sum() else 0
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // Each index moves 0.001 degrees north and 20 m up. After 17 calls from zero the last
            // index is 16, about 16 × 111 m ≈ 1.78 km from the start.
            latitude = 46.14654 + i * 0.001; longitude = -122.18353; altitude = 1100.0 + i * 20
            accuracy = 5f; verticalAccuracyMeters = 2f; time = System.currentTimeMillis() + i * 60_000L
            // Both clocks step one minute per index, so no two positions share a time and points()
            // counts each one once.
            elapsedRealtimeNanos = i * 60_000_000_000L
        })
        // While paused nothing is stored, so there is no count to wait for; idling the main looper
        // just lets the location callback run.
        if (recorded) Screens.waitFor("fix $i stored") { points().sum() == stored + 1 } else ShadowLooper.idleMainLooper()
    }

    /** Screens.waitFor with a longer limit, for the 20,250-point track. */
    private fun waitLong(what: String, done: () -> Boolean) {
        // Up to eleven runs of Screens.waitFor's own limit. A timeout in the first ten is
        // swallowed and the wait starts over, only the eleventh is rethrown, and a success returns
        // at once.
        repeat(11) { try { return Screens.waitFor(what, done) } catch (e: AssertionError) { if (it == 10) throw e } }
    }

    /**
     * Fixes stored per leg of the active track. The map and the location service both hand each fix
     * to the recorder, and both may store it before either sees the other's copy, so fixes count by time.
     */
    private fun points() = io { it.getActiveTrack()?.legs?.map { l -> l.points.map { p -> p.time }.distinct().size } ?: emptyList() }

    /** Map → Settings → "Record track" → the map again, recording. */
    private fun startFromSettings(): MainActivity {
        val main = Screens.launch() as MainActivity
        main.findViewById<View>(R.id.hamburger).performClick()
        Screens.follow(SettingsActivity::class.java).findViewById<View>(R.id.recordTrack).performClick()
        // Record track leads back to a new MainActivity, which is returned because the tests press
        // its controls.
        val tracking = Screens.follow(MainActivity::class.java)
        // Recording starts asynchronously, so the state is polled before any position is sent.
        Screens.waitFor("recording") { app.trackRecorder.state == TrackRecorderState.Active }
        return tracking
    }

    private fun serverTrip(email: String, name: String, daysAgo: Int, km: Double, highest: Double, up: Double): TripData {
        // Start is whole days back from now and the trip lasts one hour, so daysAgo decides which
        // stats time frames hold it; 400 days falls outside Last30Days.
        val start = Date(System.currentTimeMillis() - daysAgo * 86_400_000L)
        val coords = listOf(listOf(listOf(-122.18353, 46.14654), listOf(-122.18, 46.16), listOf(-122.19, 46.18)))
        // The distance goes in as km × 1000, so 21.0 becomes 21,000, and up is passed twice and
        // highest once into TrackTotal.
        val trip = TripData("srv${System.nanoTime()}", start, Date(start.time + 3_600_000), name, email, false, "track", Date(),
            TripSimplePoints(coords, listOf(0.01, 0.034), listOf(-122.185, 46.163), 3), "", null, null, null, null,
            46.163, -122.185, null, null, null, TrackTotal(3600.0, km * 1000, up, up, highest), "hike")
        // The trip is created on the server before its points are added, and each call must
        // succeed.
        assertTrue(app.api2.service.insertTrip(trip.tripId, InsertTripRequest(trip)).execute().isSuccessful)
        // Each point is longitude, latitude, altitude and time: altitudes 1100, 1400 and 1700 and
        // times ten minutes apart. Index 3, the time, is what the upload test compares.
        val pts = coords[0].mapIndexed { i, c -> listOf(c[0], c[1], 1100.0 + i * 300, start.time + i * 600_000.0) }
        assertTrue(app.api2.service.addTripPoints(trip.tripId, AddTripPointsRequest(PointSet(0, 3, pts))).execute().isSuccessful)
        return trip
    }

    /** Lays [view] out at phone size (Robolectric leaves a window's views unmeasured). */
    private fun <T : View> sized(view: T): T {
        // Exact specs of 1080 by 5000 give the view a real size. The tall height lets the
        // RecyclerView lay out its rows, so that findViewHolderForAdapterPosition finds them.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 5000)
        return view
    }

    /**
     * Resized on every call, so rows bound after new data are laid out before the test looks them
     * up.
     */
    private fun rows(activity: Activity) = sized(activity.findViewById<RecyclerView>(R.id.tripsTracksRecyclerView))

    /** Taps the toolbar's menu icon (it has an onClick but no id) and picks [item] from the popup. */
    private fun pick(details: Activity, item: Int) {
        // A toolbar's navigation button is an ImageButton, itself an ImageView, so the test for a
        // plain ImageView leaves only the menu icon.
        val bar = details.findViewById<ViewGroup>(R.id.toolbar)
        (0 until bar.childCount).map { bar.getChildAt(it) }.first { it is ImageView && it !is ImageButton }.performClick()
        // Depth-first search through the popup's views for the first ListView, which may sit
        // anywhere inside its content.
        fun find(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val list = find(shadowOf(app).latestPopupWindow.contentView)!!
        // Items are matched by menu id, not by position, so the order of the menu does not matter.
        val at = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == item }
        list.performItemClick(list, at, list.adapter.getItemId(at))
        // Lets any work the click posted to the main thread run before the test checks its effect.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun recordsATrackFromSettings() {
        signIn()
        // Set before recording starts, so distance is counted in km.
        app.stringPref["UNITS_PREF"] = "km"
        val main = startFromSettings()
        // The first service started must be the location service, and its GPS request must ask for
        // updates every 1000 ms or every metre.
        val started = shadowOf(app).nextStartedService
        assertEquals(LocationUpdatesService::class.java.name, started.component?.className)
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).any { it.intervalMillis == 1000L && it.minUpdateDistanceMeters == 1f })
        val distance = main.findViewById<TextView>(R.id.distanceLabel)
        val before = distance.text.toString()
        // Seventeen positions span about 1.78 km, past one km but short of two, so the 4501
        // notification is expected once.
        walk(17)
        Screens.waitFor("17 points") { points() == listOf(17) }
        Screens.waitFor("distance shown") { distance.text.toString() != before }
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val marker = nm.getNotification(4501)
        assertNotNull("1 km marker", marker)
        walk(1)
        // Moves the main looper's clock on 1.5 s, so posted delayed work runs before the labels
        // are read.
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertTrue(main.findViewById<TextView>(R.id.timeElapsedLabel).text.isNotEmpty())
        assertNotNull(nm.getNotification(12345678))
        // The eighteenth position puts the walk at 17 × 111 m ≈ 1.89 km; assertSame checks that
        // 4501 still holds the very object posted at 1.78 km.
        assertSame("posted once, not again at 1.9 km", marker, nm.getNotification(4501))
        assertTrue(main.findViewById<View>(R.id.trackingControlsLayout).isShown)
    }

    @Test
    fun aRecordingAfterALocationRefusalShowsWhyAndAsksAgain() {
        signIn()
        // Denies location and makes Android report that a rationale should be shown, so the app
        // must explain before asking again.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        // Started through the recorder rather than from a screen, so the refusal only shows up
        // once the map opens.
        app.trackRecorder.startTracking("Evening walk")
        Screens.waitFor("recording") { app.trackRecorder.state == TrackRecorderState.Active }
        val main = Screens.launch()
        // Walks the window's view tree for the TextView showing the rationale string; its parent
        // is taken as the bar that holds the action button.
        fun find(v: View): TextView? = (v as? TextView)?.takeIf { it.text.toString() == app.getString(R.string.location_permission_rationale) }
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var reason: TextView? = null
        Screens.waitFor("the reason shown") { find(main.window.decorView).also { reason = it } != null }
        val bar = reason!!.parent as ViewGroup
        (0 until bar.childCount).map { bar.getChildAt(it) }.first { it is Button }.performClick()
        // The button must request exactly the fine location permission and nothing more.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun recordingAsksForSignInThenGps() {
        // No one is signed in yet, so the record button opens a dialog whose positive button leads
        // to account creation.
        val trips = Screens.open<MyTripsActivity>(Intent(app, MyTripsActivity::class.java))
        trips.findViewById<View>(R.id.recordTrackButton).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.button1).performClick()
        assertEquals(CreateAccountTypeActivity::class.java.name, Screens.nextIntent()?.component?.className)
        // Checked here because, after sign-in, opening MainActivity is expected to show the
        // start-recording prompt.
        assertTrue(MainActivity.promptTracking)
        signIn()
        // With GPS off, accepting the prompt must lead to the GPS-disabled dialog and leave no
        // track started.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        Screens.open<MainActivity>(Intent(app, MainActivity::class.java))
        val prompt = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.dialog_start_recording), prompt.findViewById<TextView>(R.id.title).text.toString())
        prompt.findViewById<Button>(R.id.button1).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(app.getString(R.string.prompt_gps_is_disabled), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.title).text.toString())
        assertEquals(TrackRecorderState.NoTrack, app.trackRecorder.state)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // With GPS back on, the record button leads to the map and recording begins.
        Screens.open<MyTripsActivity>(Intent(app, MyTripsActivity::class.java)).findViewById<View>(R.id.recordTrackButton).performClick()
        Screens.follow(MainActivity::class.java)
        Screens.waitFor("recording") { app.trackRecorder.state == TrackRecorderState.Active }
    }

    @Test
    fun pauseResumeFinishSavesAndUploads() {
        val email = signIn()
        val main = startFromSettings()
        walk(3)
        Screens.waitFor("3 points") { points() == listOf(3) }
        main.findViewById<View>(R.id.pauseButton).performClick()
        Screens.waitFor("paused") { app.trackRecorder.state == TrackRecorderState.Paused }
        // Two positions are sent while paused; the leg counts after resuming show they were never
        // stored.
        walk(2, recorded = false)
        main.findViewById<View>(R.id.resumeButton).performClick()
        Screens.waitFor("resumed") { app.trackRecorder.state == TrackRecorderState.Active }
        walk(3)
        // Resuming opens a second leg, so three stored positions on each side give [3, 3] rather
        // than [6] or [8].
        Screens.waitFor("two legs") { points() == listOf(3, 3) }
        val id = io { it.getActiveTrack()!!.data.tripId }
        main.findViewById<View>(R.id.finishButton).performClick()
        val dialog = main.saveTrackDialog!!
        assertTrue(dialog.requireView().isShown)
        dialog.requireView().findViewById<TextInputEditText>(R.id.trackName).setText("Summit loop")
        // Position 1 of the activity spinner; the saved record below shows it as run.
        dialog.requireView().findViewById<Spinner>(R.id.activityTypeSpinner).setSelection(1)
        dialog.requireView().findViewById<View>(R.id.OKButton).performClick()
        val intent = Screens.nextIntent()!!
        assertEquals(MyTripsActivity::class.java.name, intent.component?.className)
        // The trip list opens with the new trip's id under SCROLL.
        assertEquals(id, intent.getStringExtra("SCROLL"))
        // Upload counts as done when the server holds six distinct times, three per leg, and the
        // local record's localTrackState is cleared.
        Screens.waitFor("upload") { server.points(id).map { it[3] }.distinct().size == 6 && io { d -> d.getById(id) }?.localTrackState == null }
        val saved = io { d -> d.getById(id) }!!
        assertEquals("Summit loop" to "run", saved.tripName to saved.trackActivity)
        assertEquals("Summit loop" to email, server.trip(id).name to server.trip(id).owner.email)
        val trips = Screens.open<MyTripsActivity>(intent)
        // Two rows for one trip; the list shows one row more than it has trips, as the 102 trips
        // and 103 rows below also show.
        Screens.waitFor("listed") { rows(trips).adapter!!.itemCount == 2 }
    }

    @Test
    fun shortTracksAreDiscardedUnlessAdmin() {
        signIn()
        var main = startFromSettings()
        // A single position is too short to keep, so finishing drops the track without showing the
        // save dialog.
        walk(1)
        main.findViewById<View>(R.id.finishButton).performClick()
        Screens.waitFor("discarded") { app.trackRecorder.state == TrackRecorderState.NoTrack && io { it.getActiveTrack() } == null }
        assertTrue(!main.saveTrackDialog!!.requireView().isShown)
        // As an admin, the same finish shows the dialog even with no position recorded.
        app.userManager.user!!.groups = listOf("Admin")
        main = startFromSettings()
        main.findViewById<View>(R.id.finishButton).performClick()
        val view = main.saveTrackDialog!!.requireView()
        assertTrue(view.isShown)
        // A name of only spaces is refused with an error dialog, and the save dialog stays up for
        // another try.
        view.findViewById<TextInputEditText>(R.id.trackName).setText("  ")
        view.findViewById<View>(R.id.OKButton).performClick()
        assertEquals(app.getString(R.string.error_track_name_missing), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.title).text.toString())
        assertTrue(view.isShown)
        // Cancel throws the track away instead of saving it.
        view.findViewById<View>(R.id.cancelButton).performClick()
        Screens.waitFor("discarded") { io { it.getActiveTrack() } == null && app.trackRecorder.state == TrackRecorderState.NoTrack }
    }

    @Test
    fun uploadStopsAtTheOperationLimitAndResumes() {
        signIn()
        val recorder = app.trackRecorder
        recorder.startTracking("Long day")
        Screens.waitFor("recording") { recorder.state == TrackRecorderState.Active }
        // Times start a second ahead and step one second, so all 20,250 points have distinct
        // times. At 1e-5 degrees a step, latitude runs from 46.1 to about 46.3025.
        val t0 = System.currentTimeMillis() + 1000
        recorder.logTrackPoints((0 until 20_250).map { i ->
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 46.1 + i * 1e-5; longitude = -122.18; accuracy = 4f; time = t0 + i * 1000L }
        })
        waitLong("points stored") { points() == listOf(20_250) }
        val id = io { it.getActiveTrack()!!.data.tripId }
        var saved = false
        // The save callback, not the database, signals that saving is over.
        recorder.saveTrackWithEdits(TripEdits("Long day", TrackActivityType.Hike)) { saved = true }
        Screens.waitFor("saved") { saved }
        // Launching starts the upload, which is expected to stop with 99 × 200 = 19,800 points
        // sent, that count being held in localTrackState.
        Screens.launch()
        waitLong("100 operations") { io { d -> d.getById(id) }?.localTrackState == TripData.LOCAL_UPLOAD_STARTED(99 * 200) }
        // The pause gives any further request time to arrive, so the exact count shows the upload
        // really stopped.
        Thread.sleep(500)
        assertEquals(99 * 200, server.points(id).size)
        // A second launch sends the remaining 20,250 − 19,800 = 450 points.
        Screens.launch()
        waitLong("rest uploaded") { io { d -> d.getById(id) }?.localTrackState == null }
        assertEquals(20_250, server.points(id).size)
        // Checks, by latitude, the last point of the first run, the first of the second and the
        // very last, so the break neither skips, repeats nor reorders points.
        for (i in listOf(19_799, 19_800, 20_249)) assertEquals(46.1 + i * 1e-5, server.points(id)[i][1], 1e-6)
    }

    @Test
    fun myTripsSendsEditsThenPagesInServerTrips() {
        val email = signIn()
        // 102 trips spread over 0 to 19 days back, each with its own id.
        val made = (1..102).map { serverTrip(email, "Trip $it", it % 20, 5.0, 2000.0, 300.0) }
        // The pending edit is queued locally before the list opens, so syncing must send it to the
        // server.
        worker.submit { TripDatabase.getInstance(app).pendingTripEditDao().insert(PendingTripEdit(made[0], TripEdits("Renamed", TrackActivityType.Ski))) }.get()
        val trips = Screens.open<MyTripsActivity>(Intent(app, MyTripsActivity::class.java))
        // Done when the trip manager holds all 102 trips and is no longer updating.
        Screens.waitFor("synced") { app.tripManager.allTrips.size == 102 && !app.tripManager.isUpdating }
        assertEquals("Renamed", server.trip(made[0].tripId).name)
        assertEquals("Renamed" to "ski", io { d -> d.getById(made[0].tripId) }!!.let { it.tripName to it.trackActivity })
        assertEquals(103, rows(trips).adapter!!.itemCount)
    }

    @Test
    fun theMapDrawsTheFiveNewestTracks() {
        val email = signIn()
        (1..6).forEach { serverTrip(email, "Trip $it", it, 5.0, 2000.0, 300.0) }
        // Opening the list pulls the six server trips down; trip 6 starts furthest back.
        Screens.open<MyTripsActivity>(Intent(app, MyTripsActivity::class.java))
        Screens.waitFor("synced") { app.tripManager.allTrips.size == 6 && !app.tripManager.isUpdating }
        var style: Style? = null
        Screens.launch().findViewById<MapView>(R.id.mapView).getMapAsync { style = it.style }
        // Of the six trips, only five end up as features in the recent-tracks source.
        Screens.waitFor("five tracks drawn") { (style?.getSource(RenderedTrackManager.recentSourceID) as? GeoJsonSource)?.querySourceFeatures(null)?.size == 5 }
    }

    @Test
    fun tripDetailsDrawsEditsExportsAndDeletes() {
        val email = signIn()
        val trip = serverTrip(email, "Ridge walk", 1, 4.0, 2400.0, 500.0)
        val trips = Screens.open<MyTripsActivity>(Intent(app, MyTripsActivity::class.java))
        Screens.waitFor("synced") { rows(trips).adapter!!.itemCount == 2 }
        // The trip sits at position 1 of the two rows.
        rows(trips).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val details = Screens.follow(TripDetailsActivity::class.java)
        assertEquals("Ridge walk", details.findViewById<TextView>(R.id.tripName).text.toString())
        // Waits until getTripPoints returns a TripPoints, the form it gives once the points are
        // fetched and cached.
        Screens.waitFor("points fetched and cached") { app.tripManager.getTripPoints(trip) is TripPoints }
        var style: Style? = null
        details.findViewById<MapView>(R.id.mapView).getMapAsync { style = it.style }
        Screens.waitFor("track drawn") { style?.getSource(details.trackSourceID) != null }
        val line = (style!!.getSource(details.trackSourceID) as GeoJsonSource).querySourceFeatures(null)
        // The drawn line holds the same three coordinates that serverTrip sent.
        assertEquals(3, line.sumOf { (it.geometry() as LineString).coordinates().size })
        pick(details, R.id.action_export)
        // The export is wrapped in a chooser; the inner intent carries the file as a content URI
        // from the app's file provider.
        val share = Screens.nextIntent()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.cyvodor.cairn.fileprovider", uri.authority)
        val gpx = app.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        // One trkpt element per point, three in all.
        assertEquals(3, Regex("<trkpt").findAll(gpx).count())
        pick(details, R.id.action_edit)
        val edit = details.getEditTripDialog()!!.requireView()
        edit.findViewById<TextInputEditText>(R.id.trackName).setText("Ridge run")
        edit.findViewById<View>(R.id.OKButton).performClick()
        Screens.waitFor("edit sent") { server.trip(trip.tripId).name == "Ridge run" }
        pick(details, R.id.action_delete)
        // button1 is the dialog's positive button, which confirms the delete.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.button1).performClick()
        // The server marks the trip deleted and the local row is removed, and the details screen
        // then finishes.
        Screens.waitFor("deleted") { server.trip(trip.tripId).deleted && io { d -> d.getById(trip.tripId) } == null }
        assertTrue(details.isFinishing)
    }

    @Test
    fun statsShowBestsPerTimeFrameAndListTheirTrips() {
        val email = signIn()
        // Three trips, each best in one measure: 21 km, 2549 m high and 1400 m climbed. The
        // climber is 400 days old, outside Last30Days.
        serverTrip(email, "Long one", 2, 21.0, 1500.0, 400.0)
        serverTrip(email, "High one", 3, 6.0, 2549.0, 200.0)
        serverTrip(email, "Old steep one", 400, 9.0, 1800.0, 1400.0)
        Screens.open<MyTripsActivity>(Intent(app, MyTripsActivity::class.java))
        Screens.waitFor("synced") { app.tripManager.allTrips.size == 3 }
        val stats = Screens.open<StatsActivity>(Intent(app, StatsActivity::class.java))
        val spinner = stats.findViewById<Spinner>(R.id.timeFrameSpinner)
        // with no saved choice it opens on the narrowest range that holds trips
        assertNotEquals(TimeFrameOption.AllTime.value, spinner.selectedItemPosition)
        fun choose(option: TimeFrameOption) { spinner.setSelection(option.value); ShadowLooper.idleMainLooper() }
        choose(TimeFrameOption.AllTime)
        // All time holds all three trips, and each best names its own trip.
        assertEquals("3", stats.findViewById<TextView>(R.id.activityCount).text.toString())
        assertTrue(stats.findViewById<TextView>(R.id.longestLabel).text.contains("Long one"))
        assertTrue(stats.findViewById<TextView>(R.id.highestLabel).text.contains("High one"))
        assertTrue(stats.findViewById<TextView>(R.id.mostElevLabel).text.contains("Old steep one"))
        choose(TimeFrameOption.Last30Days)
        assertEquals("2", stats.findViewById<TextView>(R.id.activityCount).text.toString())
        // Over 30 days the old climber drops out, so Long one's 400 m beats High one's 200 m.
        assertTrue(stats.findViewById<TextView>(R.id.mostElevLabel).text.contains("Long one"))
        stats.findViewById<View>(R.id.tracksLayout).performClick()
        val list = Screens.follow(TripListActivity::class.java)
        // The list opened from stats holds only the two trips of the chosen range, with no extra
        // row.
        assertEquals(2, rows(list).adapter!!.itemCount)
        rows(list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        Screens.follow(TripDetailsActivity::class.java)
        (stats.findViewById<View>(R.id.highestLabel).parent as View).performClick()
        // The row around highestLabel opens the trip it names.
        assertEquals("High one", Screens.follow(TripDetailsActivity::class.java).findViewById<TextView>(R.id.tripName).text.toString())
    }

    @Test
    fun thumbnailsLoadTheStaticMapAndDrawTheTrack() {
        val email = signIn()
        serverTrip(email, "Thumb", 1, 3.0, 1500.0, 100.0)
        // Misses are counted before the list opens; a rise shows a static map image was requested
        // rather than served from Picasso's memory cache.
        val misses = Picasso.get().snapshot.cacheMisses
        val trips = Screens.open<MyTripsActivity>(Intent(app, MyTripsActivity::class.java))
        Screens.waitFor("synced") { rows(trips).adapter!!.itemCount == 2 }
        val row = rows(trips).findViewHolderForAdapterPosition(1)!!.itemView
        Screens.waitFor("static map requested") { Picasso.get().snapshot.cacheMisses > misses }
        val track = row.findViewById<DrawTripView>(R.id.tripRouteView)
        val lines = mutableListOf<FloatArray>()
        // A Canvas that only records drawLines calls captures what the view draws.
        track.draw(object : Canvas() { override fun drawLines(pts: FloatArray, paint: Paint) { lines.add(pts) } })
        assertEquals(1, lines.size)
        // Eight floats make two segments of four values each, joining the trip's three points.
        assertEquals(8, lines[0].size)
        // Every coordinate lies inside the view, between 0 and the larger of its width and height.
        assertTrue(lines[0].all { it > 0 && it < track.width.coerceAtLeast(track.height) })
    }
}
