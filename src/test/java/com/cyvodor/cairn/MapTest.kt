/*
 * Exercises the map screen end to end under Robolectric: each test launches the launcher as a
 * guest, follows its outgoing intent into MainActivity, waits until the Mapbox style and the app's
 * route layers are in, then drives the UI through views, intents and shadowed system services. The
 * @Before step turns airplane mode off, binds a locally created LocationUpdatesService and sets
 * the guest flag, so every test starts from the same device state. Helpers build on each other:
 * row forces a layout so view holders exist, type opens the search bar and reads row names, and
 * pick types, clicks a named row and checks it became the selection. Location fixes go through the
 * shadow LocationManager. Prompts are found among Robolectric's shown dialogs, and recent places
 * are read back from the JSON file the app writes in its files directory.
 */
package com.cyvodor.cairn

import android.Manifest
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.cyvodor.cairn.database.model.Waypoint
import com.cyvodor.cairn.util.LocationUpdatesService
import com.cyvodor.cairn.util.RenderedTrackManager
import com.cyvodor.cairn.util.TrackStyleIDs
import com.cyvodor.cairn.util.StyleHelper
import com.cyvodor.cairn.util.boolPref
import com.cyvodor.cairn.util.doublePref
import com.cyvodor.cairn.util.stringPref
import com.google.gson.Gson
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** The map screen, its search, details, pins, routes, coverage dots, location button, overlays and prompts. */
@RunWith(RobolectricTestRunner::class)
class MapTest {
    /**
     * Every pref, file and shadow call in this class goes through this one application object.
     */
    private val app = Screens.app

    @Before
    fun device() {
        // Forces the global airplane-mode flag to 0 before any screen is built.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0)
        // The service is created in-process, and its binder is registered with the shadow
        // application, so a bindService call for LocationUpdatesService is answered with this
        // binder without a real service process.
        val service = Robolectric.buildService(LocationUpdatesService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationUpdatesService::class.java), service.onBind(Intent()))
        // Set before any activity is built, so the launcher in start sees a guest user.
        app.boolPref["GUEST"] = true
    }

    /**
     * Runs every task queued on the paused main looper; called after clicks and intents so their
     * posted work is done before asserting.
     */
    private fun idle() = ShadowLooper.idleMainLooper()

    /** Taps the app icon as a guest; returns the map screen once its style and the app's route layers are in. */
    private fun start(): ActivityController<MainActivity> {
        // The launcher runs first; the intent it starts is taken from Screens.nextIntent and used
        // to build MainActivity, and the !! fails the test if the launcher started nothing.
        Robolectric.buildActivity(LauncherActivity::class.java).setup()
        val c = Robolectric.buildActivity(MainActivity::class.java, Screens.nextIntent()!!).setup()
        // The KnownRoute line layer is the readiness signal: it only exists once the style has
        // loaded and the app has added its own layers, which later assertions on layers and
        // sources rely on.
        Screens.waitFor("map style") { c.get().mapboxMap?.style?.getLayer("line-KnownRoute") != null }
        return c
    }

    /**
     * A RecyclerView binds nothing until it is measured and laid out, so this scrolls to i and
     * forces an exact 1080 by 6000 pixel pass; the tall height lets many rows bind at once, and
     * the !! fails the test if position i still has no holder.
     */
    private fun RecyclerView.row(i: Int): View {
        idle()
        scrollToPosition(i)
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 6000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Depth-first list of v and all its descendants, v first, used to find views without knowing
     * their ids.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf()

    private fun results(main: MainActivity): RecyclerView = main.findViewById(R.id.searchResultsRecyclerView)

    /** Types [q] into the search bar; returns the first lines of the rows shown. */
    private fun type(main: MainActivity, q: String): List<String> {
        // searchView is only shown after tapping searchText, so the tap happens only while it is
        // not visible.
        if (main.findViewById<View>(R.id.searchView).visibility != View.VISIBLE) main.findViewById<View>(R.id.searchText).performClick()
        // Passes false so the query text changes without being submitted.
        main.findViewById<SearchView>(R.id.searchView).setQuery(q, false)
        // Rows are read only after searchingGoogleNow is false, so place results that arrive late
        // are included.
        Screens.waitFor("search") { !main.searchingGoogleNow }
        val rv = results(main)
        // Reads at most the first 10 rows and keeps only the text before the first newline of each
        // name, so a name of "Ape Cave" followed by a second line yields "Ape Cave".
        return (0 until minOf(10, rv.adapter!!.itemCount)).map { rv.row(it).findViewById<TextView>(R.id.waypointName).text.toString().substringBefore("\n") }
    }

    private fun pick(main: MainActivity, q: String, name: String) {
        // If name is not among the rows, indexOf gives -1 and row(-1) fails on the missing holder,
        // so a missing result fails the test here.
        val i = type(main, q).indexOf(name)
        results(main).row(i).performClick()
        idle()
        assertEquals(name, main.waypointSystem!!.selected!!.name)
    }

    private fun details(main: MainActivity) = main.waypointDetailsFragment!!.requireView()
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * Picks the last shown dialog that is still showing and whose R.id.title matches the string
     * resource; last throws when none matches, so a missing prompt fails the test.
     */
    private fun dialog(title: Int): Dialog = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<TextView>(R.id.title)?.text.toString() == app.getString(title) }
    /**
     * querySourceFeatures(null) returns every feature of the GeoJSON source; the cast fails if the
     * id names another kind of source.
     */
    private fun features(main: MainActivity, source: String) = (main.mapboxMap!!.style!!.getSource(source) as GeoJsonSource).querySourceFeatures(null)
    /**
     * Recent places are read from the file the app writes, so assertions check what was persisted
     * rather than what is on screen.
     */
    private fun recent(): List<Waypoint> = Gson().fromJson(File(app.filesDir, "recently_used_waypoints.json").readText(), Array<Waypoint>::class.java).toList()
    private fun fix(lat: Double, lng: Double) {
        // Advances the looper clock one second first, so successive fixes carry later
        // elapsed-realtime stamps.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        // A GPS fix at the given point with a fixed 1500 m altitude and 5 m accuracy, stamped with
        // the current wall and elapsed-realtime clocks.
        val l = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; altitude = 1500.0; accuracy = 5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(l)
        idle()
    }
    private fun settings(c: ActivityController<MainActivity>, row: Int) {
        // Opens settings from the hamburger, pausing the map as a real switch of activity would,
        // taps the given row, lets one second of posted work run, then resumes the map, after
        // which the tests observe the changed setting.
        c.get().findViewById<View>(R.id.hamburger).performClick()
        c.pause()
        Screens.follow(SettingsActivity::class.java).findViewById<View>(row).performClick()
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        c.resume()
        idle()
    }

    @Test
    fun mapShowsTheChosenStyleAndSwitchesUnitLabels() {
        val c = start()
        val map = c.get().mapboxMap!!
        // The map starts on the production topo style.
        assertEquals(app.getString(R.string.mapbox_style_url_production_topo_v2), map.style!!.uri)
        // Each layer the app adds must exist after start; the id doubles as the failure message.
        for (id in listOf("recent_tracks", "active_cairn_dots", "active_track", "outline-KnownRoute", "line-CrowFliesEnd", "line-CrowFliesStart"))
            assertNotNull(id, map.style!!.getLayer(id))
        // the topo style served by Mapbox carries metre, foot and plain contour labels
        val labels = listOf("contour-label", "contour-label-m", "contour-label-f").map { SymbolLayer(it, "composite").also { l -> map.style!!.addLayer(l) } }
        // Units start as miles and each UnitsRow tap toggles the pref; km shows only the metre
        // contour labels, miles only the foot labels, and the plain label layer stays hidden in
        // both.
        assertEquals("miles", app.stringPref["UNITS_PREF"])
        settings(c, R.id.UnitsRow)
        assertEquals("km", app.stringPref["UNITS_PREF"])
        assertEquals(listOf("none", "visible", "none"), labels.map { it.visibility.value })
        settings(c, R.id.UnitsRow)
        assertEquals(listOf("none", "none", "visible"), labels.map { it.visibility.value })

        // MapTypeRow switches to the satellite style; waiting for line-KnownRoute again checks
        // that the route layers are re-added after the style reload.
        settings(c, R.id.MapTypeRow)
        Screens.waitFor("satellite") { map.style?.uri == app.getString(R.string.mapbox_style_url_production_satellite_v2) }
        Screens.waitFor("layers again") { map.style?.getLayer("line-KnownRoute") != null }

    }

    @Test
    fun searchListsRecentTrailDbAndPlacesHitsAndPicksOne() {
        val main = start().get()
        // An empty query lists only the recent place; "Aip" returning the same rows as "Ape" shows
        // a misspelt query still matches, and "Xq" gives no rows plus the keep-typing message.
        assertEquals(listOf("Mount Saint Helens"), type(main, ""))
        assertEquals(listOf("Ape Cave", "Ape Canyon Trailhead"), type(main, "Ape"))
        assertEquals(listOf("Ape Cave", "Ape Canyon Trailhead"), type(main, "Aip"))
        assertEquals(listOf("Mount Saint Helens", "Monitor Ridge"), type(main, "Mo"))
        // take(2) because place results can add rows after the first two.
        assertEquals(listOf("Paradise", "Paradise Inn"), type(main, "Paradise").take(2))
        assertEquals(listOf<String>(), type(main, "Xq"))
        assertEquals(app.getString(R.string.search_keep_typing), text(main.window.decorView, R.id.searchErrorMessage))

        // After a pick the bar shows the name, the search view is GONE, and the picked place goes
        // to the front of the recent list ahead of the earlier entry.
        pick(main, "Ape", "Ape Cave")
        assertEquals("Ape Cave", text(main.window.decorView, R.id.searchText))
        assertEquals(View.GONE, main.findViewById<View>(R.id.searchView).visibility)
        assertEquals(listOf("Ape Cave", "Mount Saint Helens"), recent().map { it.name })
        pick(main, "Paradise In", "Paradise Inn")
        assertEquals("Paradise Inn", recent()[0].name)
        // The stored latitude comes from the picked result, checked to four decimals.
        assertEquals(46.7862, recent()[0].lat, 1e-4)
    }

    @Test
    fun recentPlacesKeepAHundredAndASwipeDeletesOne() {
        // Seeds exactly 100 recent places with negative ids, Spot 1 first, so the list is already
        // at its cap before the pick.
        val saved = (1..100).map { Waypoint(-it.toLong(), 46.0, -122.0, 0.0, "Spot $it", "SPOT $it", "pin", regionname = "") }
        File(app.filesDir, "recently_used_waypoints.json").writeText(Gson().toJson(saved))
        val main = start().get()
        pick(main, "Monitor", "Monitor Ridge")
        // Picking one more keeps the size at 100: the new place goes first and the oldest, Spot
        // 100, drops off, leaving Spot 99 last.
        assertEquals(100, recent().size)
        assertEquals(listOf("Monitor Ridge", "Spot 1"), recent().take(2).map { it.name })
        assertEquals("Spot 99", recent().last().name)

        type(main, "")
        // ItemTouchHelper keeps its callback in the private mCallback field; reflection reaches it
        // so onSwiped can be called directly instead of faking a swipe gesture.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(main.getItemTouchHelper()) as ItemTouchHelper.Callback
        // Row 1 of the empty-query list is Spot 1, behind Monitor Ridge; swiping it left only
        // asks, and the delete happens when button1 of the confirmation dialog is tapped, leaving
        // 99 places with Spot 2 second.
        callback.onSwiped(results(main).let { it.getChildViewHolder(it.row(1)) }, ItemTouchHelper.LEFT)
        dialog(R.string.dialog_delete_saved_search_item).findViewById<View>(R.id.button1).performClick()
        assertEquals(listOf("Monitor Ridge", "Spot 2"), recent().take(2).map { it.name })
        assertEquals(99, recent().size)
    }

    @Test
    fun detailsShowDistanceTimeAndClimbAndOfferTheirActions() {
        val main = start().get()
        // Registers a fake activity that handles ACTION_VIEW for the google.navigation scheme, so
        // a navigation intent has a handler and the driving-directions button is expected to be
        // visible.
        val maps = ComponentName("com.google.android.apps.maps", "Nav")
        shadowOf(app.packageManager).addActivityIfNotPresent(maps)
        shadowOf(app.packageManager).addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("google.navigation") })
        pick(main, "Mount Saint", "Mount Saint Helens")
        val d = details(main)
        assertEquals(View.VISIBLE, d.visibility)
        assertEquals("Mount Saint Helens", text(d, R.id.waypointName))
        assertTrue(text(d, R.id.subtext), text(d, R.id.subtext).contains("Climbers Bivouac"))
        // The first stat is labelled as a round trip for this place.
        assertEquals(app.getString(R.string.waypoint_details_round_trip), text(d, R.id.firstStatLabel))
        assertTrue(text(d, R.id.elevationChange), text(d, R.id.elevationChange).isNotBlank())

        d.findViewById<View>(R.id.tripReportsButton).performClick()
        // Trip reports open one web page for this place, read from the next started intent.
        assertEquals("http://www.wta.org/go-hiking/hikes/mount-st-helens-monitor-ridge", Screens.nextIntent()!!.dataString)
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.drivingDirectionsButton).visibility)
        d.findViewById<View>(R.id.drivingDirectionsButton).performClick()
        // The navigation intent carries q=lat,lng with five decimals.
        assertEquals("google.navigation:q=46.14654,-122.18353", Screens.nextIntent()!!.dataString)
        d.findViewById<View>(R.id.elevationChange).performClick()
        // Tapping the elevation change shows the destination elevation in feet, since units are
        // still miles here.
        assertEquals("8362 ft", text(main.window.decorView, R.id.destinationElevation))

        // Tapping the subtext opens ChooseOriginActivity; choosing a row sets the shared route
        // origin and flags the map to zoom to the padded route on resume.
        d.findViewById<View>(R.id.subtext).performClick()
        val choose = Screens.follow(ChooseOriginActivity::class.java)
        val list = choose.findViewById<RecyclerView>(R.id.waypointRecyclerView)
        val i = (0 until list.adapter!!.itemCount).first { text(list.row(it), R.id.waypointName) == "Monitor Ridge" }
        list.row(i).performClick()
        idle()
        assertEquals("Monitor Ridge", MainActivity.routeSystem!!.origin!!.name)
        assertTrue(main.zoomMapToPaddedRouteOnResume)
    }

    @Test
    fun theCameraIsKeptForTheNextStartUnlessAPlaceIsSelected() {
        val c = start()
        // A camera moved before stop and saveInstanceState must come back at the same target and
        // zoom on the next start.
        c.get().mapboxMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(46.2, -122.2), 11.0))
        c.pause().stop().saveInstanceState(android.os.Bundle())
        val next = start()
        assertEquals(LatLng(46.2, -122.2) to 11.0, next.get().mapboxMap!!.cameraPosition.let { it.target to it.zoom })
        pick(next.get(), "Mount Saint", "Mount Saint Helens")
        next.pause().stop().saveInstanceState(android.os.Bundle())
        // Once a place is selected, saving leaves no MAPBOX_STATE pref, so the next start does not
        // restore that camera.
        assertNull(app.stringPref.get("MAPBOX_STATE"))
    }

    @Test
    fun aMapThatIsGoneIsFreedWithItsStyleHelper() {
        val maps = mutableListOf<com.mapbox.mapboxsdk.maps.MapboxMap>()
        var mapView: com.mapbox.mapboxsdk.maps.MapView? = com.mapbox.mapboxsdk.maps.MapView(app, null)
        mapView!!.getMapAsync { maps += it }
        idle()
        // Only a weak reference to the map is kept, and the view is dropped below, so the
        // assertion checks that StyleHelper.getFrom does not keep the map reachable.
        val oldMap = java.lang.ref.WeakReference(maps.removeAt(0))
        StyleHelper.getFrom(oldMap.get()!!)
        mapView = null
        // Up to 50 rounds of gc with a 20 ms sleep each, skipped once the reference has cleared.
        repeat(50) { if (oldMap.get() != null) { System.gc(); Thread.sleep(20) } }
        assertNull(oldMap.get())
    }

    @Test
    fun severalTripReportsAreChosenFromAList() {
        val main = start().get()
        pick(main, "June Lake", "June Lake")
        details(main).findViewById<View>(R.id.tripReportsButton).performClick()
        // June Lake has two reports, so a chooser lists them in this order and the tapped row
        // picks the page opened.
        val list = Screens.follow(ChooseTripReportActivity::class.java).findViewById<RecyclerView>(R.id.tripReportRecyclerView)
        assertEquals(listOf("June Lake", "Mount St. Helens - Worm Flows"), (0..1).map { text(list.row(it), R.id.waypointName) })
        list.row(1).performClick()
        assertEquals("http://www.wta.org/go-hiking/hikes/mount-st-helens-worm-flows", Screens.nextIntent()!!.dataString)
    }

    @Test
    fun longPressDropsAPinThatIsSavedAsACustomPlace() {
        val main = start().get()
        val map = main.mapboxMap!!
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(46.17, -122.15), 13.0))
        val mapView = main.findViewById<View>(R.id.mapView)
        // A down at the view centre, one second of looper time, then an up stamped 1000 ms later
        // make a long press; the coverage test uses a 50 ms tap instead.
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, mapView.width / 2f, mapView.height / 2f, 0)
        mapView.dispatchTouchEvent(down)
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, mapView.width / 2f, mapView.height / 2f, 0))
        idle()
        val pin = main.savePinDialog!!.requireView()
        assertEquals(View.VISIBLE, pin.visibility)
        // The pin dialog starts with the default this-spot name, which is replaced before OK.
        assertEquals(app.getString(R.string.waypoint_this_spot), text(pin, R.id.pinName))
        pin.findViewById<TextView>(R.id.pinName).text = "Lunch rock"
        pin.findViewById<View>(R.id.OKButton).performClick()
        idle()
        val saved = recent()[0]
        assertEquals("Lunch rock", saved.name)
        // A custom place gets a negative id, zero elevation, and the latitude of the pressed
        // centre, 46.17, to three decimals.
        assertTrue(saved.id < 0)
        assertEquals(46.17, saved.lat, 1e-3)
        assertEquals(0.0, saved.elev, 0.0)
        assertEquals("Lunch rock", main.waypointSystem!!.selected!!.name)
    }

    @Test
    fun routeStartsAtTheTrailheadUntilTheUserIsWithinTwentyMiles() {
        val c = start()
        val main = c.get()
        pick(main, "Mount Saint", "Mount Saint Helens")
        val rs = MainActivity.routeSystem!!
        assertEquals("Climbers Bivouac", rs.origin!!.name)
        // Before any fix only the known route has a feature; both crow-flies sources are empty.
        assertEquals(listOf(1, 0, 0), listOf("KnownRoute", "CrowFliesStart", "CrowFliesEnd").map { features(main, "source-$it").size })
        val callout = main.calloutFragment!!.requireView()
        assertEquals(View.VISIBLE, callout.visibility)
        // The callout joins distance and time with two spaces, a slash and two spaces.
        assertEquals("3.3 miles  /  2hr 56m", text(callout, R.id.calloutLabel))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        main.findViewById<View>(R.id.currentLocation).performClick()
        Screens.waitFor("location layer") { main.mapboxMap!!.locationComponent.isLocationComponentEnabled }
        // A fix near the mountain replaces the trailhead origin with the user location, fills the
        // crow-flies start source and shortens the callout; the later fix at 47.6 puts the
        // trailhead back as origin.
        fix(46.16, -122.18)
        Screens.waitFor("user origin") { rs.origin?.isUserLocation == true }
        assertEquals(46.16, rs.origin!!.lat, 1e-6)
        assertEquals(listOf(1, 1, 0), listOf("KnownRoute", "CrowFliesStart", "CrowFliesEnd").map { features(main, "source-$it").size })
        assertEquals("2.4 miles  /  2hr 21m", text(callout, R.id.calloutLabel))
        fix(47.6, -122.3)
        Screens.waitFor("trailhead again") { rs.origin?.name == "Climbers Bivouac" }
    }

    @Test
    fun tappingACoverageDotListsCarriersAndTheFilterShowsItsBar() {
        val c = start()
        val main = c.get()
        val map = main.mapboxMap!!
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(46.15, -122.18), 14.0))
        // ccY holds the encoded carriers with coverage joined by |, ccN those without, as the card
        // text below shows.
        val dot = com.mapbox.geojson.Feature.fromGeometry(com.mapbox.geojson.Point.fromLngLat(-122.18, 46.15)).apply {
            addStringProperty("ccY", com.cyvodor.cairn.util.CarrierEncoder.encodeCarrierName("Verizon") + "|" + com.cyvodor.cairn.util.CarrierEncoder.encodeCarrierName("AT&T"))
            addStringProperty("ccN", com.cyvodor.cairn.util.CarrierEncoder.encodeCarrierName("T-Mobile"))
        }
        // the tiles' coverage dots, as the Mapbox style serves them
        map.style!!.addSource(GeoJsonSource("coverage", com.mapbox.geojson.FeatureCollection.fromFeatures(listOf(dot))))
        // Both layer ids sit on the same source, so a tap at the dot's point hits it.
        map.style!!.addLayer(com.mapbox.mapboxsdk.style.layers.CircleLayer("callcoverage_no", "coverage"))
        map.style!!.addLayer(com.mapbox.mapboxsdk.style.layers.CircleLayer("callcoverage_yes", "coverage"))
        val mapView = main.findViewById<View>(R.id.mapView)
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, mapView.width / 2f, mapView.height / 2f, 0))
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, mapView.width / 2f, mapView.height / 2f, 0))
        idle()
        val card = main.cellCoverageFragment!!.requireView()
        assertEquals(View.VISIBLE, card.visibility)
        // Tapping the dot at zoom 14 leaves the camera at zoom 16.
        assertEquals(16.0, map.cameraPosition.zoom, 1e-6)

        // Carriers are grouped under the coverage and no-coverage headings, upper-cased and in a
        // different order than they were encoded.
        assertEquals(listOf("Cell coverage", "AT&T", "VERIZON", "No coverage", "T-MOBILE").joinToString("\n"), text(card, R.id.carrierLabel))

        card.findViewById<View>(R.id.filterlink).performClick()
        // The map is paused while the filter activity is used and resumed afterwards, when the bar
        // and filter are checked.
        c.pause()
        val filter = Screens.follow(CellCoverageFilterActivity::class.java)
        val list = views(filter.window.decorView).filterIsInstance<RecyclerView>().first()
        // Finds the filter row whose subtree holds a TextView with that carrier name and taps it.
        list.row((0 until list.adapter!!.itemCount).first { row -> views(list.row(row)).any { (it as? TextView)?.text == "AT&T" } }).performClick()
        idle()
        c.resume()
        idle()
        val bar = main.findViewById<TextView>(R.id.coverageFilterBar)
        assertEquals(View.VISIBLE, bar.visibility)
        assertTrue(bar.text.toString(), bar.text.contains("AT&T"))
        // The yes layer's filter must now contain the encoded carrier, tying the bar text to the
        // map filter.
        assertTrue(map.style!!.getLayer("callcoverage_yes")!!.filter.toString().contains(com.cyvodor.cairn.util.CarrierEncoder.encodeCarrierName("AT&T")))
    }

    @Test
    fun currentLocationNeedsGpsThenZoomsToTheNextFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        // With GPS off, the location tap shows the gps-disabled prompt; confirming opens location
        // settings and leaves zoomMapToCurrentLocation set, so after GPS is back and the map
        // resumes, the next fix zooms to at least 13 at that point.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val c = start()
        val main = c.get()
        main.findViewById<View>(R.id.currentLocation).performClick()
        idle()
        dialog(R.string.prompt_gps_is_disabled).findViewById<View>(R.id.button1).performClick()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Screens.nextIntent()!!.action)
        assertTrue(MainActivity.zoomMapToCurrentLocation)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        c.pause().resume()
        idle()
        Screens.waitFor("location layer") { main.mapboxMap!!.locationComponent.isLocationComponentEnabled }
        fix(46.15, -122.18)
        Screens.waitFor("zoom") { main.mapboxMap!!.cameraPosition.zoom >= 13.0 }
        assertEquals(46.15, main.mapboxMap!!.cameraPosition.target.latitude, 1e-4)
        // The userLocationOnMap pref is true once the location layer is showing.
        assertEquals(true, app.boolPref["userLocationOnMap"])
    }

    @Test
    fun overlaysDrawTheActiveTrackAsItIsRecorded() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val c = start()
        val main = c.get()
        // START_TRACKING arrives as a new intent, starting recording; four fixes 0.002 degrees of
        // latitude apart then draw the active line and leave one start dot.
        c.pause().newIntent(Intent(app, MainActivity::class.java).putExtra("START_TRACKING", "true")).resume()
        Screens.waitFor("recording") { app.trackRecorder.state == TrackRecorderState.Active }
        Screens.waitFor("location layer") { main.mapboxMap!!.locationComponent.isLocationComponentEnabled }
        for (i in 0..3) fix(46.15 + i * 0.002, -122.18)
        Screens.waitFor("active line") { main.mapboxMap!!.style!!.getSource(RenderedTrackManager.activeSourceID)?.let { features(main, it.id) }?.isNotEmpty() == true }
        assertEquals(1, features(main, TrackStyleIDs.startDotSourceID).size)
    }

    @Test
    fun promptsShowTheTipOnceWhatsNewAndAskForARatingAfterThreeDownloads() {
        val first = start()
        val tip = first.get().tipFragment!!.requireView()
        assertEquals(View.VISIBLE, tip.visibility)
        assertEquals(app.getString(R.string.tip_main_map), text(tip, R.id.tipText))
        // OK hides the tip as INVISIBLE and brings up whats-new, which sets
        // SEEN_WHATS_NEW_TRACKING; the second start shows neither.
        tip.findViewById<View>(R.id.OKButton).performClick()
        assertEquals(View.INVISIBLE, tip.visibility)
        assertEquals(View.VISIBLE, first.get().whatsNewFragment!!.requireView().visibility)
        assertEquals(true, app.boolPref["SEEN_WHATS_NEW_TRACKING"])
        first.pause()
        val again = start().get()
        assertEquals(View.INVISIBLE, again.tipFragment!!.requireView().visibility)
        assertEquals(View.GONE, again.whatsNewFragment!!.requireView().visibility)
        // downloads, a saved track and a Cairn start each trigger the rating prompt
        val earlier = ShadowDialog.getShownDialogs().size
        // Counts only rating dialogs shown after the baseline, matched by their title text.
        fun rates() = ShadowDialog.getShownDialogs().drop(earlier).count { it.findViewById<TextView>(R.id.title)?.text == "Enjoying Cairn?" }
        // Two calls show nothing and the third shows the prompt; after button2, a fourth call
        // shows nothing until the stored last-prompt time is moved back.
        repeat(2) { again.promptForRating(); idle() }
        assertEquals(0, rates())
        again.promptForRating(); idle()
        assertEquals(1, rates())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button2).performClick()
        again.promptForRating(); idle()
        assertEquals(1, rates())
        // a day passes (the prompt reads the wall clock, which the test cannot move)
        app.doublePref["PREF_DATE_LAST_PROMPT"] = app.doublePref["PREF_DATE_LAST_PROMPT"]!! - 86_400_001.0
        again.promptForRating(); idle()
        assertEquals(2, rates())
    }

    @Test
    fun intentsSearchMoveTheMapAndAskToEndTheTrip() {
        val c = start()
        val main = c.get()
        pick(main, "Ape", "Ape Cave")
        // singleTop: a MapDownloads "view" or a notification reaches the map already open
        fun send(extra: String, value: String) { c.pause().newIntent(Intent(app, MainActivity::class.java).putExtra(extra, value)).resume(); idle() }
        // MOVE_MAP carries Gson-serialised bounds; the camera target must land inside them, the
        // selection clears, the bar returns to its hint and the extra is gone from the activity's
        // intent.
        val bounds = LatLngBounds.from(46.3, -122.0, 46.25, -122.05)
        send("MOVE_MAP", Gson().toJson(bounds))
        assertTrue(bounds.contains(main.mapboxMap!!.cameraPosition.target))
        assertNull(main.waypointSystem!!.selected)
        assertEquals(app.getString(R.string.search_hint), text(main.window.decorView, R.id.searchText))
        assertNull(main.intent.getStringExtra("MOVE_MAP"))

        // START_SEARCH opens the results list, and FROM_NOTIFICATION with "end trip" shows the end
        // confirmation dialog.
        send("START_SEARCH", "search")
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.searchResultsRecyclerView).visibility)
        send("FROM_NOTIFICATION", "end trip")
        assertTrue(dialog(R.string.end_cairn_confirmation_title).isShowing)
    }
}
