package com.cyvodor.cairn

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Handler
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.cyvodor.cairn.database.model.Waypoint
import com.cyvodor.cairn.database.model.matchingPrefix
import com.cyvodor.cairn.database.model.subtractingWaypoints
import com.cyvodor.cairn.locationutil.LocationSystem
import com.cyvodor.cairn.locationutil.MyLog
import com.cyvodor.cairn.models.WaypointSearchResult
import com.cyvodor.cairn.traildb.Route
import com.cyvodor.cairn.traildb.TrailDB
import com.cyvodor.cairn.util.OnFinishedOrCancel
import com.cyvodor.cairn.util.SearchWaypointItem
import com.cyvodor.cairn.util.dueBackTimeDay
import com.cyvodor.cairn.util.getAsLatLng
import com.cyvodor.cairn.util.getCyvoDor
import com.cyvodor.cairn.util.getObjectPref
import com.cyvodor.cairn.util.toFile
import com.cyvodor.cairn.util.uniqueAddToHead
import com.cyvodor.cairn.util.updateDataSet
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.plugins.offline.offline.OfflineDownloadChangeListener
import com.mapbox.mapboxsdk.plugins.offline.offline.OfflinePlugin
import com.squareup.phrase.Phrase
import timber.log.Timber

class MainActivity : AppCompatActivity(),
    OfflineDownloadChangeListener, // todo: is this still necessary?
    PermissionsListener,
    RouteChangeListener,
    WaypointFragmentDelegate,
    CellCoverageFragmentDelegate,
    SavePinFragmentDelegate,
    CairnStateChangeDelegate {

    private var mapboxMap: MapboxMap? = null
    private var offlinePlugin: OfflinePlugin? = null
    private var userLocation: Location? = null
    private var waypointSystem: WaypointSystem? = null

    @Suppress("SpellCheckingInspection")
    private val locationSystem = LocationSystem(null, this, singleUse = false)
    private var displayedWaypointItems = listOf<SearchWaypointItem>()
    private var recentlyUsedWaypoints = mutableListOf<Waypoint>()
    private val ANIMATION_DELAY = 500

    companion object {
        private var routeSystem: RouteSystem? = null
        private lateinit var SELECTED_WAYPOINT_PREF_KEY: String

        private var trailDB: TrailDB? = null
        private val defaultSearchLocations = listOf(
            TrailDB.DefaultSearchLocation(R.string.airport_code_prefix, R.string.north_west, LatLng(47.5, -122.0)),
            TrailDB.DefaultSearchLocation(R.string.airport_code_prefix, R.string.south_west, LatLng(37.0, -122.0)),
            TrailDB.DefaultSearchLocation(R.string.airport_code_prefix, R.string.north_east, LatLng(47.5, -70.0)),
            TrailDB.DefaultSearchLocation(R.string.airport_code_prefix, R.string.south_east, LatLng(33.5, -84.5)))
        private lateinit var RECENTLY_USED_WAYPOINT_FILE: String
    }

    // routes without a known path show the straight-line distance and no time
    fun showCallout(route: Route) {
        // When there is no known path, the route's totalDistance is shown and the time is passed
        // as 0. The callout also receives noKnownPath so it can render this case differently.
        val noKnownPath = route.knownPath == null
        val time: Int
        val distance: Double
        if (noKnownPath) {
            distance = route.totalDistance
            time = 0
        } else {
            time = route.stats.time.toInt()
            distance = route.stats.distance
        }

        mapboxMap?.let { map ->
            val point = getPointForCallout(route)
            calloutFragment?.showCallout(time, distance, point, userSettings.units, noKnownPath, map,
                findViewById<FrameLayout>(R.id.calloutFrameLayout), findViewById<MapView>(R.id.mapView))
        }
    }

    fun refreshCallout() {
        routeSystem?.route?.let { showCallout(it) }
    }

    fun addToSavedWaypoints(newWaypoint: Waypoint) {
        // An existing entry with the same name and region is removed first. The new waypoint then
        // replaces it at the head of the list, which holds at most 100 entries, and the whole list
        // is persisted.
        val matchingItem = recentlyUsedWaypoints.find { it.nameAndRegionMatches(newWaypoint) }
        recentlyUsedWaypoints.remove(matchingItem)

        // todo: revisit the 100 value
        recentlyUsedWaypoints.uniqueAddToHead(newWaypoint, 100)
        Gson().toFile(recentlyUsedWaypoints, this, RECENTLY_USED_WAYPOINT_FILE)
    }

    fun removeFromSavedWaypoints(position: Int) {
        // The position indexes recentlyUsedWaypoints directly. This matches the displayed list
        // only while that list is the unfiltered recent list built by loadRecentlyUsedWaypoints.
        recentlyUsedWaypoints.removeAt(position)

        Gson().toFile(recentlyUsedWaypoints, this, RECENTLY_USED_WAYPOINT_FILE)

        loadRecentlyUsedWaypoints()
    }

    fun loadRecentlyUsedWaypoints() {
        displayedWaypointItems = recentlyUsedWaypoints.map { SearchWaypointItem(WaypointSearchResult(it)) }
        findViewById<RecyclerView>(R.id.searchResultsRecyclerView).updateDataSet(displayedWaypointItems, false)
    }

    fun findDefaultSearchLocations(): List<Waypoint> {
        return trailDB?.findDefaultLocations(defaultSearchLocations) ?: ArrayList()
    }

    // PUI - add to this listing locations that should show up for any search
    fun findSearchLocationsWithPrefix(prefix: String) : List<Waypoint> {
        val center = mapboxMap?.cameraPosition?.target ?: LatLng()

        val results = ArrayList<Waypoint>()
        // Saved waypoints come first. Trail-database matches near the camera center are appended
        // after removing any that duplicate a saved entry. Without a map, the center defaults to
        // LatLng().
        val savedWaypoints = recentlyUsedWaypoints.matchingPrefix(prefix, getString(R.string.waypoint_this_spot))
        results.addAll(savedWaypoints)

        trailDB?.let {
            val nearMeWaypoints = it.findLocationsWithPrefix(
                prefix,
                center,
                userLocation?.getAsLatLng(),
                2)

            results.addAll(nearMeWaypoints.subtractingWaypoints(savedWaypoints))
        }

        return results
    }

    fun setUpOverdueHandler() {
        val handler = Handler()
        // This refreshes the button states only once, 1000 ms after the call; it does not repeat.
        handler.postDelayed({
            refreshButtonStates()
        }, 1000)
    }

    // UI - top inset: compass UiSetting not included in callback for cutout view
    fun setCompassMargins(topMargin: Int) {
        // The compass sits 8 below the given top margin and 8 from the right edge. The top margin
        // is the search bar height, because the cutout inset callback does not cover the compass.
        mapboxMap?.uiSettings?.setCompassMargins(0, topMargin + 8, 8, 0)
    }

    // listener for RouteSystem updates
    override fun onDataChange(route: Route?) {
    }
    override fun onMethodCallError(error: String) {
    }

    // delegate method call for download map event
    override fun onDownloadMap(waypoint: Waypoint) {
        routeSystem?.setDestination(waypoint) // todo: should delegate to mainActivity do this?
        displayOfflineOptionsSheet()
    }

    // delegate method call for start cairn event
    override fun onStartCairn(waypoint: Waypoint) {
        val intent = Intent(this, EditCairnActivity::class.java)
        intent.putExtra("DATA_KEY", waypoint)
        DebugLogger.log("onStartCairn", this)
        startActivity(intent)
    }

    // delegate method call for waypoint selection change event
    override fun onSelectionChange(selectedWaypoint: Waypoint?) {
        routeSystem?.setDestination(selectedWaypoint)

        if (selectedWaypoint == null) {
            waypointDetailsFragment?.hide()
            repositionBottomControls()
            calloutFragment?.hide()

            // this is done for a screen cutout view
            setCompassMargins(findViewById<TextView>(R.id.searchBar).height)
            // Clearing the stored selection keeps it from being restored as a stale waypoint.
            this.getObjectPref().set(SELECTED_WAYPOINT_PREF_KEY, null)
        } else {
            waypointDetailsFragment?.updateAndShow(getCyvoDor().activeCairn, waypointSystem, routeSystem,
                userSettings.units, userLocation?.getAsLatLng())
            this.getObjectPref().set(SELECTED_WAYPOINT_PREF_KEY, selectedWaypoint)
            waypointSystem?.logWaypointSelected(selectedWaypoint)
            repositionBottomControls()

            // When there is no route to the new destination, the callout is hidden instead of
            // zooming.
            if (routeSystem?.route != null)
                zoomMapToPaddedRoute()
            else
                hideCallout()
        }
    }

    fun zoomMapToPaddedRoute() {
        // Padding is given in unscaled units and converted through scalePadding. The top also
        // reserves space for the visible waypoint details panel so the route is not drawn beneath
        // it.
        val padding = getCyvoDor().scalePadding(240, this)
        val topPadding = getCyvoDor().scalePadding(180, this)
        zoomMapToRoute(true, padding, wayPointOptionsHeight() + topPadding, padding, padding)
    }

    fun wayPointOptionsHeight(): Int {
        // A hidden or absent details view counts as height 0, so the top padding then falls back
        // to the scaled 180 only.
        return (if (waypointDetailsFragment?.view?.visibility == View.VISIBLE)
            waypointDetailsFragment?.view?.height else null) ?: 0
    }

    // delegate method call for callout item click event
    // todo: no callers?
    override fun onCalloutClick(waypoint: Waypoint?, route: Route?) {
        routeSystem?.setDestination(waypoint)

        if (route != null)
            zoomMapToRoute(true, getCyvoDor().scalePadding(240, this), getCyvoDor().scalePadding(240, this), getCyvoDor().scalePadding(240, this), getCyvoDor().scalePadding(240, this))
    }

    override fun onStart() {
        super.onStart()
        MyLog.i("MainActivity", "onStart", this)
        timber.log.Timber.d("onStart")
        DebugLogger.logWithCairnIds("MainActivity onStart", this)

        findViewById<MapView>(R.id.mapView).onStart()
        offlinePlugin?.addOfflineDownloadStateChangeListener(this)
        println("offline maps: add listener")
        locationSystem.onStart()
        logDeviceSettings()
        requestMapLocationUpdates()
    }

    fun isMobleDataEnabled(): Boolean {
        // todo: doesn't account for Data Saver
        val telephonyService = applicationContext.getSystemService(TELEPHONY_SERVICE) as TelephonyManager?
        if (telephonyService != null && telephonyService.getSimState() == TelephonyManager.SIM_STATE_READY) {
            // The "mobile_data" global setting defaults to 1 (enabled) when the key is absent.
            // This check runs only when a SIM reports the READY state.
            return Settings.Global.getInt(getContentResolver(), "mobile_data", 1) == 1
        } else {
            return false // mobile data can't be enabled if there isn't an available carrier
        }
    }

    fun logDeviceSettings() {
        val statuses = DeviceServiceGroups.allServices.map { "${it.name} = ${it.isEnabled(this)}" }
        timber.log.Timber.i("Device service settings: ${statuses.joinToString(", ")}")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    /**
     * Runs one navigation branch per intent (START_SEARCH, then DOWNLOAD_MAP, then MOVE_MAP, then
     * START_TRACKING, first match wins). FROM_NOTIFICATION and CAIRN_STARTED are checked
     * independently afterwards, so they can act alongside any of those.
     */
    fun executeIntent(intent: Intent?) {
        // uses a custom bundle extra to specify state (e.g. "search")
        if (intent?.getStringExtra("START_SEARCH") != null) {
            hideCarrierDetails() // may need other cleanup items
            if (intent.getStringExtra("START_SEARCH") == "search"){
                clearSearchText()
                showSearchUI()
            }
        }
        else if (intent?.getStringExtra("DOWNLOAD_MAP") != null) {
            // may need other cleanup items
            hideCarrierDetails()
            if (intent.getStringExtra("DOWNLOAD_MAP") == "now") {
                startCairnDestinationMapDownload()
            }
        }
        else if (intent?.getStringExtra("MOVE_MAP") != null) {
            hideCarrierDetails()

            val move_map_json = intent.getStringExtra("MOVE_MAP")
            // A missing or null-parsing MOVE_MAP payload leaves the map where it is.
            val map_bounds = if (move_map_json != null) Gson().fromJson<LatLngBounds>(move_map_json, object : TypeToken<LatLngBounds>() {}.type) else null
            if (map_bounds != null)
                moveMap(map_bounds)
        } else if (intent?.getStringExtra("START_TRACKING") != null) {
            startTrackingWithLocationCheck()
        }

        // custom bundle units specify an action to take for an activity (e.g. "end trip")
        if (intent?.getStringExtra("FROM_NOTIFICATION") != null) {
            hideCarrierDetails()
            if (intent.getStringExtra("FROM_NOTIFICATION") == "end trip") {
                promptEndCairn()
            }
        }

        // perform for cairn_started intent when there is an active cairn
        if (intent != null && (intent.getBooleanExtra("CAIRN_STARTED", false) == true)) {
            DebugLogger.log("MainActivity: cairn_started intent: updateTrackingState", this)
            locationSystem.updateTrackingState()
            val cairn = getCyvoDor().activeCairn
            // A non-null cairn with a null overdueOnly throws here rather than being treated as
            // false. The SMS app and the started alert open only when overdueOnly is explicitly
            // false.
            if (cairn != null && (cairn.overdueOnly ?: throw NullPointerException())  == false) {
                launchStartCairnSMSApp()
                showCairnStartedAlert()
            }
        }

        // Clear the intent so we don't process it again on config change
        setIntent(Intent())
    }

    // send a message to start tracking with basic format after Safety Contacts have been specified
    fun launchStartCairnSMSApp() {
        val sendIntent: Intent = Intent(Intent.ACTION_SENDTO)
        val safetyContacts = getCyvoDor().activeCairn?.safetyContacts ?: listOf()
        var phoneNumbers: String = ""
        // Contacts with an empty phone number are skipped. Each kept number is followed by a
        // comma, so two contacts produce "a,b," with a trailing separator.
        for (sc in safetyContacts) {
            if (sc.phoneNumber != "")
                phoneNumbers += sc.phoneNumber + ","
        }
        // With no usable numbers nothing is sent and no fallback dialog is shown.
        if (phoneNumbers == "")
            return

        // tbd: check to see if activate cairn is allowed or not

        val body = constructStartCairnSMSMessage()
        sendIntent.data = Uri.parse("smsto:" + phoneNumbers)
        sendIntent.putExtra("sms_body", body)
        sendIntent.putExtra("exit_on_sent", true)

        try {
            startActivity(sendIntent)

        } catch (e: ActivityNotFoundException) {
            val dialog = Dialog(this)
            dialog.setContentView(R.layout.cairn_alert_layout)

            val title = dialog.findViewById(R.id.title) as TextView
            title.text = getString(R.string.no_sms_app_title)
            val message = dialog.findViewById(R.id.message) as TextView
            message.text = getString(R.string.no_sms_app_cairn_started)

            val gotItButton = dialog.findViewById(R.id.button1) as Button
            gotItButton.setText(R.string.button_got_it)
            gotItButton.setOnClickListener {
                dialog.cancel() // just close the alert
                shareStartCairnMessage()
            }

            val button2Layout = dialog.findViewById(R.id.button2Layout) as LinearLayout
            button2Layout.visibility = View.GONE
            val button3Layout = dialog.findViewById(R.id.button3Layout) as LinearLayout
            button3Layout.visibility = View.GONE
            dialog.show()
        }
    }

    private fun shareStartCairnMessage() {
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, constructStartCairnSMSMessage())
            putExtra(Intent.EXTRA_SUBJECT, "My trip")
            type = "text/plain"
        }
        val shareIntent = Intent.createChooser(sendIntent, null)
        try {
            startActivity(shareIntent)
        } catch (e: ActivityNotFoundException) {
            println("error on shareIntent")
        }
    }

    // assume activeCairn exists. this has default start tracking content wording
    private fun constructStartCairnSMSMessage(): String {
        // This stays empty when there is no active cairn, no check-in date, or no due-back text,
        // so the message is formatted with an empty time_day value.
        var timeDayStr = ""
        val checkInDate = getCyvoDor().activeCairn?.checkInDate
        if (checkInDate != null) {
            val cairn = getCyvoDor().activeCairn
            if (cairn != null) {
                val dueBackTimeDay = cairn.dueBackTimeDay(this)
                if (dueBackTimeDay != null) {
                    timeDayStr = dueBackTimeDay
                    // todo: phone numbers in the message should all be clickable
                }
            }
        }

        val destinationName = getCyvoDor().activeCairn?.destination?.name

        // Each call to getCyvoDor().activeCairn reads the value again. If the active cairn
        // changes between these reads, the fields can come from different cairns.
        val builder = Phrase.from(getResources(), R.string.smsStartCairnMessage)
            .put("destination", destinationName)
            .put("time_day", timeDayStr)
            .put("message", getCyvoDor().activeCairn?.message)
            .put("locate_url", getCyvoDor().activeCairn?.getLocateUrl(this))
        return builder.format().toString()
    }

    fun moveMap(bounds: LatLngBounds) {
        val padding = getCyvoDor().scalePadding(240, this)
        // The selection and search text are cleared before the camera eases to the bounds over
        // ANIMATION_DELAY ms, with equal scaled padding on all sides.
        deselectWaypoint()

        clearSearchText()

        Timber.i( "move camera for MOVE_MAP intent")
        mapboxMap?.easeCamera(
            CameraUpdateFactory.newLatLngBounds(bounds, padding, padding, padding, padding),
            ANIMATION_DELAY,
            OnFinishedOrCancel { })
    }
}
