/*
 * Provides the shared device setup for the Data tests and checks the bundled trail database. The
 * checks cover its install and versioned copy, prefix searches, box and radius queries, and routes
 * to the summit. Each test sets up the device as a guest, launches MainActivity and waits for the
 * map; after that, the trail database is reached through MainActivity.routeSystem.
 * installedVersion reads the version the setup records in preferences, or -1 when none is stored,
 * and one test rewrites that value to force a fresh copy.
 */
package com.cyvodor.cairn

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyvodor.cairn.traildb.safeDistanceTo
import com.cyvodor.cairn.util.LocationUpdatesService
import com.cyvodor.cairn.util.boolPref
import com.mapbox.mapboxsdk.geometry.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** The phone as the Data tests find it: airplane mode off, location allowed, the location service bindable. */
object Data {
    /**
     * Turns airplane mode off and grants both location permissions. It also registers a created
     * LocationUpdatesService so that binding to that component returns its binder. Call it before
     * a test starts any screen.
     */
    fun device() {
        val app = Screens.app
        android.provider.Settings.Global.putInt(app.contentResolver, android.provider.Settings.Global.AIRPLANE_MODE_ON, 0)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val service = Robolectric.buildService(LocationUpdatesService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationUpdatesService::class.java), service.onBind(Intent()))
    }

    /** Runs [f] off the main thread, as the app reads its Room stores. */
    fun <T> bg(f: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable { f() }).get()
}

/** The bundled trail database as the map screen sets it up, its searches and the routes over it. */
@RunWith(RobolectricTestRunner::class)
class DataTrailTest {
    private val app = Screens.app
    /**
     * Every summit route must end within 30 m of this point.
     */
    private val summit = LatLng(46.19132, -122.19511)

    @Before
    fun guest() {
        Data.device()
        app.boolPref["GUEST"] = true
    }

    private fun map(): MainActivity = (Screens.launch() as MainActivity).also { m -> Screens.waitFor("map") { m.mapboxMap != null } }
    private fun names(main: MainActivity, q: String) = main.findSearchLocationsWithPrefix(q).map { it.name }
    private fun installedVersion() = app.getSharedPreferences("TRAIL_DB_SETTINGS", Context.MODE_PRIVATE).getInt("VERSION", -1)

    @Test
    fun trailDatabaseIsInstalledAndAnswersTheMapsQueries() {
        val main = map()
        assertTrue(app.getDatabasePath("trails.sqlite").exists())
        // The recorded version must equal the embedded_traildb_version resource.
        assertEquals(app.resources.getInteger(R.integer.embedded_traildb_version), installedVersion())
        // first start: the recent list is the default search locations the sample holds
        assertEquals(listOf("Mount Saint Helens"), main.recentlyUsedWaypoints.map { it.name })

        assertEquals(setOf("Ape Cave", "Ape Canyon Trailhead"), names(main, "Ape").toSet())
        // A misspelt prefix returns the same set as the correct one, so matching goes beyond exact
        // prefixes.
        assertEquals(names(main, "Ape").toSet(), names(main, "Aip").toSet())
        assertEquals(setOf("Monitor Ridge", "Mount Saint Helens"), names(main, "Mo").toSet())
        // Abbreviated and lower-case queries still rank the full name first.
        assertEquals("Mount Saint Helens", names(main, "Mt St Hel").first())
        assertEquals("June Lake", names(main, "june lake").first())

        val db = MainActivity.routeSystem!!.trailDB
        // In these calls the first two numbers bound latitude and the next two bound longitude.
        assertEquals(setOf("Climbers Bivouac", "June Lake Trailhead", "June Lake"),
            db.findPointsInBox(46.12, 46.15, -122.19, -122.15, 1).map { it.name }.toSet())
        assertEquals(listOf("Monitor Ridge"), db.findPointsNear(LatLng(46.1594, -122.1865), 0.5, 1).map { it.name })
        assertEquals(listOf("mount-st-helens-monitor-ridge"), db.getWTALinks(1).map { it.wtaId })
        assertTrue(db.getWTALinks(2).isEmpty())

        // This start is the same point the Monitor Ridge route begins at. The nearest connected
        // waypoint is listed first.
        val connected = db.getConnectedWaypoints(LatLng(46.14654, -122.18353), 1).map { it.waypoint.name }
        assertEquals("Monitor Ridge", connected.first())
        assertEquals(setOf("Monitor Ridge", "Mount Saint Helens", "June Lake", "June Lake Trailhead", "Plains of Abraham", "Ape Canyon Trailhead"), connected.toSet())
    }

    @Test
    fun searchAndBoxRules() {
        val main = map()
        // Blank and unknown queries return nothing. A query containing a quote and an SQL comment
        // is matched as text, so it does not pull in unrelated names.
        assertTrue(names(main, "   ").isEmpty())
        assertTrue(names(main, "Xqzvwk").isEmpty())
        assertTrue(names(main, "Ape' OR 1=1 --").none { it == "June Lake" })
        val db = MainActivity.routeSystem!!.trailDB
        // a wide box fills the cache; boxes inside it are cut from the cache
        assertEquals(8, db.findPointsInBox(46.0, 46.3, -122.3, -122.0, 1).size)
        assertEquals(listOf("Ape Cave"), db.findPointsInBox(46.10, 46.12, -122.22, -122.20, 1).map { it.name })
        // A NaN bound gives an empty list rather than an error.
        assertTrue(db.findPointsInBox(Double.NaN, 46.2, -122.3, -122.0, 1).isEmpty())
        // With a sixth argument of 2, the same box returns 2 of its 8 points.
        assertEquals(2, db.findPointsInBox(46.0, 46.3, -122.3, -122.0, 1, 2).size)
    }

    @Test
    fun theAssetIsCopiedOnlyWhenItsVersionIsNewer() {
        // The first setup installs the asset and records its version.
        map()
        // change the installed copy: an equal version keeps it
        SQLiteDatabase.openDatabase(app.getDatabasePath("trails.sqlite").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("DELETE FROM POINTS WHERE name LIKE ?", arrayOf("Ape%"))
        }
        // Another setup at the same version keeps the edited copy, so the Ape rows stay gone.
        assertTrue(names(map(), "Ape").isEmpty())
        // an older installed version is replaced by the asset at the next setup
        app.getSharedPreferences("TRAIL_DB_SETTINGS", Context.MODE_PRIVATE).edit().putInt("VERSION", 0).commit()
        assertEquals(setOf("Ape Cave", "Ape Canyon Trailhead"), names(map(), "Ape").toSet())
        assertEquals(1, installedVersion())
    }

    @Test
    fun routeToTheSummitFromTwoOrigins() {
        val main = map()
        val summitWp = main.findSearchLocationsWithPrefix("Mount Saint Helens").first()
        main.selectWaypoint(summitWp, save = false, animate = false)
        ShadowLooper.idleMainLooper()
        val rs = MainActivity.routeSystem!!
        // no location fix: the route comes up from the nearest trailhead
        assertEquals("Climbers Bivouac", rs.origin?.name)
        val est = rs.travelTimeEstimator
        val viaMonitor = rs.route!!
        checkGeometry(viaMonitor.knownPath!!.locations, LatLng(46.14654, -122.18353), viaMonitor.totalDistance)
        // The expected gain is the summit height minus the start height in metres, with 20 m
        // allowed either way.
        assertEquals(2549 - 1134, viaMonitor.stats.elevationGain, 20)
        val upMonitor = rs.getTotalSeconds(est)
        // The round trip must take more than 1.3 times the one-way time.
        assertTrue(rs.getTotalRoundTripSeconds(est) > upMonitor * 1.3)

        // the user picks another connected start point as origin
        val details = main.waypointDetailsFragment!!.requireView()
        assertTrue((details.findViewById<TextView>(R.id.subtext).text).contains("Climbers Bivouac"))
        // Tapping the subtext that names the origin opens ChooseOriginActivity.
        details.findViewById<View>(R.id.subtext).performClick()
        val choose = Screens.follow(ChooseOriginActivity::class.java)
        val list = choose.findViewById<RecyclerView>(R.id.waypointRecyclerView)
        // An exact 1080×4000 measure binds enough rows for the June Lake Trailhead row to be
        // found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.waypointName).text == "June Lake Trailhead" }
        row.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("June Lake Trailhead", rs.origin?.name)
        val viaJune = rs.route!!
        checkGeometry(viaJune.knownPath!!.locations, LatLng(46.13010, -122.15910), viaJune.totalDistance)
        assertEquals(2549 - 835, viaJune.stats.elevationGain, 20)
        assertTrue(viaJune.totalDistance > viaMonitor.totalDistance)
        assertTrue(rs.getTotalSeconds(est) > upMonitor)
    }

    /**
     * Great-circle distance in metres on a sphere of radius 6371008.8 m. For example, 0.001° of
     * latitude gives about 111.2 m.
     */
    private fun haversine(a: LatLng, b: LatLng): Double {
        val dLat = Math.toRadians(b.latitude - a.latitude); val dLng = Math.toRadians(b.longitude - a.longitude)
        val h = Math.pow(Math.sin(dLat / 2), 2.0) + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLng / 2), 2.0)
        return 2 * 6371008.8 * Math.asin(Math.sqrt(h))
    }

    /**
     * An Int overload of assertEquals: it passes when the values differ by at most delta, and the
     * message shows both values.
     */
    private fun assertEquals(expected: Int, actual: Int, delta: Int) = assertTrue("$actual vs $expected", Math.abs(expected - actual) <= delta)

    /** The route's line starts at [from], ends on the summit, and its length is the distance the app gives. */
    private fun checkGeometry(line: List<LatLng>, from: LatLng, distance: Double) {
        assertTrue(line.first().safeDistanceTo(from) < 30)
        assertTrue(line.last().safeDistanceTo(summit) < 30)
        val length = line.zipWithNext { a, b -> haversine(a, b) }.sum()
        assertTrue("$length vs $distance", Math.abs(length - distance) < 0.02 * distance)
    }
}
