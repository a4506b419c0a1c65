/*
 * Tests offline map downloads from start to finish on Mapbox's OfflineManager and OfflinePlugin.
 * The tests pick a place, open the resizable download box, pass the subscription wall and watch
 * progress. They also cover refusals for size or overlap, the downloads list, and how startup
 * handles earlier regions. The helpers query the offline manager through its callbacks and block
 * with Screens.waitFor until an answer comes. Cairn supplies shared steps such as buying, idling,
 * taking the next started intent and pressing dialog buttons. @After resets the billing test state
 * so a purchase does not carry into the next test.
 */
package com.cyvodor.cairn

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.android.billingclient.api.BillingClient
import com.cyvodor.cairn.models.WaypointSearchResult
import com.cyvodor.cairn.util.boolPref
import com.cyvodor.cairn.util.estimateTileCount
import com.google.gson.Gson
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition
import com.mapbox.mapboxsdk.plugins.offline.model.OfflineDownloadOptions
import com.mapbox.mapboxsdk.plugins.offline.offline.OfflineDownloadChangeListener
import com.mapbox.mapboxsdk.plugins.offline.offline.OfflinePlugin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Downloading a map area and managing the downloads, on the Mapbox stand-in's offline manager and plugin. */
@RunWith(RobolectricTestRunner::class)
class DownloadMapTest {
    /**
     * These are getters, not stored values, so each use reads Screens.app and its
     * offlineMapsManager at that moment.
     */
    private val app get() = Screens.app
    private val maps get() = app.offlineMapsManager

    @Before
    fun device() = Cairn.device()

    @After
    fun unbuy() = BillingClient.testReset()

    /**
     * Lists every stored region. onError throws, so a failed listing fails the test at once
     * instead of timing out in waitFor.
     */
    private fun regions(): List<OfflineRegion> {
        var list: List<OfflineRegion>? = null
        OfflineManager.getInstance(app).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>) { list = offlineRegions.toList() }
            override fun onError(error: String) = throw AssertionError(error)
        })
        Screens.waitFor("regions") { list != null }
        return list!!
    }

    /**
     * Returns the isComplete flag of the status from the app's maps manager. A null status fails
     * on the !!.
     */
    private fun complete(region: OfflineRegion): Boolean {
        var done: Boolean? = null
        maps.getStatus(region) { status, _ -> done = status!!.isComplete }
        Screens.waitFor("status") { done != null }
        return done!!
    }

    /** The map, a search for [place] and its pick: the details fragment shows it. */
    private fun pick(main: MainActivity, place: String) {
        main.findViewById<View>(R.id.searchBar).performClick()
        main.findViewById<SearchView>(R.id.searchView).setQuery(place, false)
        Cairn.idle()
        // Clicks the index of the displayed item whose waypoint name equals place exactly, so a
        // row that only shares the prefix is not taken.
        with(Cairn) { main.findViewById<RecyclerView>(R.id.searchResultsRecyclerView)
            .click(main.displayedWaypointItems.indexOfFirst { (it.searchResult as? WaypointSearchResult)?.waypoint?.name == place }) }
        assertEquals(place, main.waypointSystem!!.selected!!.name)
    }

    private fun details(main: MainActivity) = main.waypointDetailsFragment!!.requireView()

    /** The details fragment's Download button: opens the download box. */
    private fun openBox(main: MainActivity) {
        details(main).findViewById<View>(R.id.downloadMapButton).performClick()
        Cairn.idle()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.downloadMapResizeableBox).visibility)
    }

    private fun download(main: MainActivity) {
        // find walks the view tree depth first and returns the first Button. That button is
        // clicked as the download button.
        fun find(v: View): Button? = v as? Button ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(main.findViewById(R.id.downloadMapControls))!!.performClick()
        Cairn.idle()
    }

    /** A finger drag on [view]; the frames between let the box lay out as it follows. */
    private fun drag(view: View, x: Float, y: Float, dx: Float, dy: Float) {
        // Idling before and after the drag lets the box finish its layout first and apply the move
        // afterwards.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        val t = SystemClock.uptimeMillis()
        // Sends a press, one move by (dx, dy) at 50 ms and a release at 100 ms, all in the view's
        // own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0))
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    }

    /** Android stops the task's screens for FLAG_ACTIVITY_CLEAR_TASK; Robolectric leaves them running. */
    private fun clearTask() {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        // toList copies the resumed set first, because pausing and stopping change the stages it
        // is read from.
        for (a in ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).toList()) {
            instrumentation.callActivityOnPause(a)
            instrumentation.callActivityOnStop(a)
        }
    }

    private fun guestMap(): MainActivity {
        app.boolPref["GUEST"] = true
        return Screens.launch() as MainActivity
    }

    @Test
    fun downloadFromTheDetailsButtonPassesThePaywall() {
        val main = guestMap()
        pick(main, "Ape Cave")
        val place = main.waypointSystem!!.selected!!
        openBox(main)
        val bounds = main.downloadBounds!!
        assertTrue(bounds.contains(place.latLng))
        // The default size divided by 69 gives the box's expected latitude span in degrees, within
        // 0.02.
        assertEquals(MainActivity.DOWNLOAD_MAP_DEFAULT_SIZE / 69.0, bounds.latitudeSpan, 0.02)
        download(main)
        // Without a purchase, the download opens the subscription wall with ATTEMPT set to
        // download_map, and no region is created.
        val wall = Cairn.next()!!
        assertEquals(SubscriptionWallActivity::class.java.name to "download_map", wall.component!!.className to wall.getStringExtra("ATTEMPT"))
        val pager = Screens.open<SubscriptionWallActivity>(wall).findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewpager)
        assertEquals(app.getString(R.string.subscribe_maps_headline), pager.getChildAt(0).findViewById<TextView>(R.id.heading).text.toString())
        assertTrue(regions().isEmpty())

        Cairn.buy()
        // Maps each reported percent to two values taken at that moment: the details progress
        // bar's value and whether a progress box exists.
        val seen = mutableMapOf<Int, Pair<Int, Boolean>>()
        var notified: Notification? = null
        OfflinePlugin.getInstance(app).addOfflineDownloadStateChangeListener(object : OfflineDownloadChangeListener {
            override fun onCreate(o: OfflineDownloadOptions) {}
            override fun onSuccess(o: OfflineDownloadOptions) {}
            override fun onCancel(o: OfflineDownloadOptions) {}
            override fun onError(o: OfflineDownloadOptions, error: String, message: String) {}
            override fun onProgress(o: OfflineDownloadOptions, progress: Int) {
                seen[progress] = details(main).findViewById<ProgressBar>(R.id.progressBar).progress to (maps.downloadingNowProgressBox != null)
                // For percents 2 to 99, keeps the notification whose text is the place name. Each
                // call overwrites the last, so the latest one is kept.
                if (progress in 2..99) notified = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                    .singleOrNull { it.extras.getString(Notification.EXTRA_TEXT) == "Ape Cave" }
            }
        })
        download(main)
        // During the download, the notification opened MainActivity and the bar matched each
        // percent with the box present. After it ends, no notification is left.
        assertTrue(seen.keys.any { it in 2..99 })
        assertEquals(MainActivity::class.java.name, shadowOf(notified!!.contentIntent).savedIntent.component?.className)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        seen.filterKeys { it in 2..99 }.forEach { (percent, shown) -> assertEquals(percent to true, shown) }
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.downloadMapControls).visibility)
        val region = regions().single()
        assertTrue(complete(region))
        // The stored settings must hold the place name, the exact box bounds and the Topo_v2
        // version value.
        assertEquals(RegionSettings("Ape Cave", bounds, MapVersion.Topo_v2.value), region.settings)
        assertFalse(maps.activelyDownloading)
        assertEquals(null, maps.downloadingNowProgressBox)
        assertEquals(1, maps.downloadedMapPolygons.size)
        assertTrue(app.tracker.sent.any { it["&ec"] == "Offline Maps" && it["&ea"] == "Download" && it["&el"]!!.endsWith("Ape Cave") })
    }

    @Test
    fun downloadStartsAfterACairnStartWithDownloadMapNow() {
        Cairn.signUp()
        Cairn.buy()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val start = Cairn.plan()
        start.findViewById<View>(R.id.sendButton).performClick()
        Cairn.idle()
        // button1 on the download prompt asks for the map now, and the activity started next must
        // carry DOWNLOAD_MAP=now and clear the task.
        with(Cairn) { dialog(R.string.download_map_prompt).press(R.id.button1) }
        Screens.waitFor("start") { app.activeCairnState == CairnState.Active }
        val next = Cairn.next()!!
        assertEquals("now", next.getStringExtra("DOWNLOAD_MAP"))
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // The running screens are paused and stopped before the new MainActivity opens, as a
        // cleared task would be on a device.
        clearTask()
        Screens.open<MainActivity>(next)
        Screens.waitFor("download") { regions().size == 1 && complete(regions()[0]) }
        val settings = regions()[0].settings
        assertEquals("Ape Cave", settings.name)
        assertTrue(settings.bounds.contains(app.activeCairn!!.destination!!.latLng))
    }

    @Test
    fun theTileEstimateCoversTheWholeGridAtEachZoom() {
        val world = LatLngBounds.from(85.0511, 180.0, -85.0511, -180.0)
        // The bounds span the whole Web Mercator grid. At zoom 2 that is a 4×4 grid, 16 tiles.
        // With a lower zoom of 0, the counts for zooms 0, 1 and 2 add up: 1 + 4 + 16 = 21.
        assertEquals(16.0, world.estimateTileCount(2), 0.01)
        assertEquals(1.0 + 4.0 + 16.0, world.estimateTileCount(2, 0), 0.01)
    }

    @Test
    fun theBoxDragsAndResizesAndRefusesTooLargeOrDownloadedAreas() {
        Cairn.buy()
        val main = guestMap()
        pick(main, "June Lake")
        openBox(main)
        val first = main.downloadBounds!!
        // A 40 px drag to the right must move both longitudes east while the north edge and the
        // width stay put.
        drag(main.findViewById(R.id.downloadMapResizeableBox), 100f, 100f, 40f, 0f)
        val moved = main.downloadBounds!!
        assertTrue(moved.lonWest > first.lonWest && moved.lonEast > first.lonEast)
        assertEquals(first.latNorth, moved.latNorth, 0.01)
        assertEquals(first.longitudeSpan, moved.longitudeSpan, first.longitudeSpan * 0.05)

        val se = main.findViewById<ImageView>(R.id.seHandle)
        // A large inward drag on the SE handle must leave the bounds exactly as they were.
        drag(se, 10f, 10f, -1000f, -1000f)
        assertEquals(moved, main.downloadBounds)
        // Drags outward up to ten times and stops as soon as downloadBoundsTooBig is true.
        for (i in 1..10) if (!main.downloadBoundsTooBig()) drag(se, 10f, 10f, 3000f, 3000f)
        val grown = main.downloadBounds!!
        // The north-west corner stays fixed while the south and east edges move out.
        assertEquals(moved.latNorth to moved.lonWest, grown.latNorth to grown.lonWest)
        assertTrue(grown.latSouth < moved.latSouth && grown.lonEast > moved.lonEast)
        // A box that is too big shows the red handle drawable.
        assertEquals(R.drawable.offline_map_handle_red, shadowOf(se.drawable).createdFromResId)
        download(main)
        // The oversized download is refused with a dialog and creates no region.
        with(Cairn) { dialog(R.string.error_download_map_area_too_large_title).press(R.id.button1) }
        assertTrue(regions().isEmpty())

        // The X button closes the box. Reopening it gives the normal handle and a size that
        // downloads.
        main.onClickDownloadMapXButton(main.findViewById(R.id.downloadMapControls))
        openBox(main)
        assertEquals(R.drawable.offline_map_handle, shadowOf(se.drawable).createdFromResId)
        download(main)
        assertEquals(1, regions().size)
        // Downloading the same area a second time is refused as already downloaded, and the count
        // stays at 1.
        openBox(main)
        download(main)
        with(Cairn) { dialog(R.string.error_download_map_already_downloaded_title).press(R.id.button1) }
        assertEquals(1, regions().size)
    }

    @Test
    fun downloadsAreListedViewedDeletedAndSearchedFrom() {
        Cairn.buy()
        val main = guestMap()
        pick(main, "Ape Cave")
        openBox(main)
        val bounds = main.downloadBounds!!
        download(main)
        main.findViewById<View>(R.id.hamburger).performClick()
        Cairn.tap(Cairn.follow(SettingsActivity::class.java), "Map downloads")
        val list = Cairn.follow(MapDownloadsActivity::class.java)
        val row = with(Cairn) { list.findViewById<RecyclerView>(R.id.mapDownloadsRecyclerView).item(0) }
        assertEquals("Ape Cave", row.findViewById<TextView>(R.id.mapName).text.toString())
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.mapSize).visibility)
        // The size text must equal the short file-size format of 0.
        assertEquals(android.text.format.Formatter.formatShortFileSize(list, 0), row.findViewById<TextView>(R.id.mapSize).text.toString())

        row.performClick()
        val view = Cairn.next()!!
        // MOVE_MAP carries the region's bounds as JSON. A MainActivity opened with it must have
        // its camera target inside those bounds.
        assertEquals(bounds, Gson().fromJson(view.getStringExtra("MOVE_MAP"), LatLngBounds::class.java))
        val moved = Screens.open<MainActivity>(view)
        assertTrue(bounds.contains(moved.mapboxMap!!.cameraPosition.target))

        row.findViewById<View>(R.id.deleteButton).performClick()
        // Deleting the only row shows the empty view and removes the region itself.
        Screens.waitFor("delete") { list.findViewById<View>(R.id.noMapsToShow).visibility == View.VISIBLE }
        assertTrue(regions().isEmpty())
        Cairn.tap(list, "Search")
        val search = Cairn.next()!!
        // The list's Search action opens MainActivity with START_SEARCH set to search, and the
        // results list is visible.
        assertEquals("search", search.getStringExtra("START_SEARCH"))
        assertEquals(View.VISIBLE, Screens.open<MainActivity>(search).findViewById<View>(R.id.searchResultsRecyclerView).visibility)
    }

    /** A region an earlier run left: [done] when its tiles were all fetched. */
    private fun leftOver(name: String, bounds: LatLngBounds, version: MapVersion, done: Boolean) {
        // The region covers zooms 0 to 14 at pixel ratio 1. Its metadata comes from
        // RegionSettings, so the app can read back the name, bounds and version.
        val definition = OfflineTilePyramidRegionDefinition(version.toStyleUri(app), bounds, 0.0, 14.0, 1f)
        var region: OfflineRegion? = null
        OfflineManager.getInstance(app).createOfflineRegion(definition, RegionSettings(name, bounds, version.value).toMetadata(),
            object : OfflineManager.CreateOfflineRegionCallback {
                override fun onCreate(offlineRegion: OfflineRegion) { region = offlineRegion }
                override fun onError(error: String) = throw AssertionError(error)
            })
        Screens.waitFor("region") { region != null }
        // Only a done region is set active and waited on until complete; any other stays
        // unfinished for the resume prompt.
        if (done) { region!!.setDownloadState(OfflineRegion.STATE_ACTIVE); Screens.waitFor("tiles") { complete(region!!) } }
    }

    @Test
    fun fiveNewestAreKeptAnUnfinishedOneResumesAndItsVersionStylesTheMap() {
        // Seven regions are created in this order: Area 1, Area 2, Old topo, Area 3 to 5, then
        // Unfinished.
        val old = LatLngBounds.from(46.30, -121.90, 46.00, -122.40)
        fun area(i: Int) = leftOver("Area $i", LatLngBounds.from(45.0 + i * 0.1, -120.0, 44.95 + i * 0.1, -120.05), MapVersion.Topo_v2, true)
        area(1); area(2)
        leftOver("Old topo", old, MapVersion.Topo_v1, true)
        area(3); area(4); area(5)
        leftOver("Unfinished", LatLngBounds.from(44.5, -119.0, 44.45, -119.05), MapVersion.Topo_v2, false)
        app.boolPref["GUEST"] = true
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        Cairn.idle()
        // Startup must offer to resume the unfinished region by name.
        val prompt = Cairn.dialog(R.string.resume_download_map_prompt_title)
        assertTrue(prompt.findViewById<TextView>(R.id.message).text.contains("Unfinished"))
        with(Cairn) { prompt.press(R.id.button1) }
        Screens.waitFor("resumed") { regions().last().settings.name == "Unfinished" && complete(regions().last()) }

        // A pause and resume trims the list to five. Area 1 and Area 2, the two created first, are
        // removed, and creation order is kept.
        controller.pause().resume()
        Screens.waitFor("trimmed") { regions().size == 5 }
        assertEquals(listOf("Old topo", "Area 3", "Area 4", "Area 5", "Unfinished"), regions().map { it.settings.name })

        val main = controller.get()
        // At zoom 12 over the Topo_v1 region, the map takes that region's style. At zoom 8 over
        // the same point, it returns to Topo_v2.
        main.mapboxMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(old.center, 12.0))
        assertEquals(MapVersion.Topo_v1, main.downloadedRegionMapVersion)
        Screens.waitFor("topo v1") { main.mapboxMap!!.style!!.uri == MapVersion.Topo_v1.toStyleUri(app) }
        main.mapboxMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(old.center, 8.0))
        Screens.waitFor("topo v2") { main.mapboxMap!!.style!!.uri == MapVersion.Topo_v2.toStyleUri(app) }
    }
}

/** The Cairn flow's steps (CairnTest.kt), shared by these tests. */
internal object Cairn : CairnSteps()
