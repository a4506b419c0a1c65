/*
 * Checks that analytics hits carry the values the app computes and that crash reports carry the
 * signed-in user's id. events() filters the tracker's recorded hits by the &t, &ec, &ea and &el
 * keys and returns (action, label) pairs for one category. The tests drive real screens (search,
 * the current-location button, starting a cairn) and compare those pairs with exact strings. Each
 * test sets up the device first, and @After resets the billing test state because one test buys a
 * subscription.
 */
package com.cyvodor.cairn

import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.cyvodor.cairn.models.PreStartCairnManager
import com.cyvodor.cairn.models.SafetyContact
import com.cyvodor.cairn.util.boolPref
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The analytics events carry the values the app computes; crash reports are keyed on the signed-in user. */
@RunWith(RobolectricTestRunner::class)
class DataTelemetryTest {
    private val app = Screens.app

    @Before
    fun device() = Data.device()

    @After
    fun unbuy() = BillingClient.testReset()

    /**
     * Keeps only event hits of the given category, in send order, as (action, label). A hit
     * without a label gives null for the label.
     */
    private fun events(category: String) = app.tracker.sent.filter { it["&t"] == "event" && it["&ec"] == category }.map { it["&ea"] to it["&el"] }

    /**
     * Opens search and sets the query without submitting it. It then lays out the results list by
     * hand so that row 0 exists, clicks that row, and waits until the selected waypoint's name
     * starts with the query.
     */
    private fun pick(main: MainActivity, query: String) {
        main.findViewById<View>(R.id.searchText).performClick()
        main.findViewById<SearchView>(R.id.searchView).setQuery(query, false)
        val list = main.findViewById<RecyclerView>(R.id.searchResultsRecyclerView)
        // measure and layout give the RecyclerView the child views that getChildAt reads.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        list.getChildAt(0).performClick()
        Screens.waitFor("selection $query") { main.waypointSystem?.selected?.name?.startsWith(query) == true }
    }

    @Test
    fun mapEventsCarryTheCarrierSearchSelectionAndLocation() {
        // Robolectric's phone reports no operator name
        assertEquals(listOf("Android" to "Unknown"), events("CarrierName"))
        app.boolPref["GUEST"] = true
        val main = Screens.launch() as MainActivity
        Screens.waitFor("map") { main.mapboxMap != null }

        pick(main, "Ape Cave")
        // The label is built from the picked place's coordinates, its name and area, a kind and
        // the query.
        assertEquals(listOf("Location" to "46.1084,-122.2118/Ape Cave,Mount St. Helens NVM, WA/rock/Ape Cave"), events("Search"))
        pick(main, "June Lake Trailhead")
        assertEquals("Mount St. Helens NVM, WA" to "46.1301,-122.1591/June Lake Trailhead", events("Waypoint Selected").last())
        assertEquals("trail db", app.tracker.sent.last { it["&ec"] == "Waypoint Selected Info" }["&ea"])

        main.findViewById<View>(R.id.currentLocation).performClick()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 46.1301; longitude = -122.1591; accuracy = 5f; time = System.currentTimeMillis() })
        // The second click must come after routeSystem holds the simulated fix, so that it reports
        // withUserLocation with those coordinates.
        Screens.waitFor("fix") { MainActivity.routeSystem?.userLocation != null }
        main.findViewById<View>(R.id.currentLocation).performClick()
        Screens.waitFor("location event") { events("ClickedCurrentLocation").isNotEmpty() }
        assertEquals("withUserLocation" to "46.1301,-122.1591", events("ClickedCurrentLocation").last())
    }

    @Test
    fun signInKeysCrashReportsAndAStartedCairnReportsItsDestination() {
        // Sign-up must put the same id on Crashlytics and in the tracker's &cid client id.
        val m = Acct.signUp()
        assertEquals(m, FirebaseCrashlytics.getInstance().userId)
        assertEquals(m, app.tracker.values["&cid"])

        // nanoTime makes the order id and token unique on every run.
        BillingClient.testPurchase(Purchase("""{"productId":"cairn_premium_monthly","orderId":"GPA.d${System.nanoTime()}","purchaseToken":"d${System.nanoTime()}",
            "purchaseTime":${System.currentTimeMillis()},"purchaseState":0,"acknowledged":true}""", "sig"))
        Screens.waitFor("purchase") { app.hasAccessToPremiumFeatures() }
        app.boolPref["GUEST"] = false
        val main = Screens.launch() as MainActivity
        Screens.waitFor("map") { main.mapboxMap != null }
        val dest = main.findSearchLocationsWithPrefix("June Lake").first()
        // Fills the pre-start cairn directly, with a check-in time six hours ahead, instead of
        // going through its setup screens.
        PreStartCairnManager.preStartCairn.apply {
            destination = dest; message = "Lake loop"; checkInDateMs = System.currentTimeMillis() + 6 * 3600_000
            safetyContacts = listOf(SafetyContact("Ann Lee", "ann@example.com", ""))
        }
        val start = Screens.open<StartCairnActivity>(Intent(app, StartCairnActivity::class.java))
        start.findViewById<View>(R.id.sendButton).performClick()
        // Idling the main looper lets the download-map prompt show before its button2 is pressed.
        ShadowLooper.idleMainLooper()
        ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<TextView>(R.id.title)?.text == app.getString(R.string.download_map_prompt) }
            .findViewById<View>(R.id.button2).performClick()
        Screens.waitFor("started") { events("Notification").isNotEmpty() }
        assertEquals("Destination" to "46.1376,-122.1556/June Lake", events("Notification").single())
        // Start Cairn is sent with no label, hence the null.
        assertTrue(events("Cairn Activity").contains("Start Cairn" to null))

        app.userManager.logout(app)
        // After logout, the Crashlytics user id must become the empty string.
        Screens.waitFor("logged out") { FirebaseCrashlytics.getInstance().userId == "" }
    }
}
