/*
 * Runs the main map screen: it builds the route, waypoint, location and track-recording systems
 * around one Mapbox MapView, and drives search, offline map downloads and the start, end and
 * cancel flow of the active cairn. Lifecycle callbacks are forwarded to the MapView, to
 * `locationSystem` and to the location engine, and `onResume` re-reads the current intent, the
 * track recorder state and `cyvoDor.activeCairn` before refreshing buttons, callout, route,
 * coverage filter and tracking views. State is spread across companion fields (`routeSystem`,
 * `trailDB`, `placesClient`), preferences (`boolPref`, `stringPref`, `objectPref`) and the shared
 * `cyvoDor` object. Button and layout changes usually run `refreshButtonStates`, then a
 * `setNotifyButtonTo*` method, then `repositionBottomControls`, which places the map controls with
 * `moveBottomControls`. `setUpMap` must run in `onCreate` before any lifecycle method touches
 * `renderedTrackManager`.
 */
package com.cyvodor.cairn

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlarmManager
import android.app.Dialog
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvodor.cairn.R
import com.cyvodor.cairn.database.model.Waypoint
import com.cyvodor.cairn.database.model.WaypointFrom
import com.cyvodor.cairn.database.model.matchingPrefix
import com.cyvodor.cairn.database.model.subtractingWaypoints
import com.cyvodor.cairn.locationutil.LocationSystem
import com.cyvodor.cairn.locationutil.MyLog
import com.cyvodor.cairn.models.NotificationCairn
import com.cyvodor.cairn.models.PreStartCairnManager
import com.cyvodor.cairn.models.SafetyContact
import com.cyvodor.cairn.models.SwipeToDeleteCallback
import com.cyvodor.cairn.models.WaypointSearchResult
import com.cyvodor.cairn.traildb.Route
import com.cyvodor.cairn.traildb.TrailDB
import com.cyvodor.cairn.util.BundleUtil
import com.cyvodor.cairn.util.CairnDotsManager
import com.cyvodor.cairn.util.CairnNotificationManager
import com.cyvodor.cairn.util.CellCoverageFilter
import com.cyvodor.cairn.util.Commit
import com.cyvodor.cairn.util.CustomTypefaceSpan
import com.cyvodor.cairn.util.GetUnitSystem
import com.cyvodor.cairn.util.GooglePlacesSessionManager
import com.cyvodor.cairn.util.OnFinishedOrCancel
import com.cyvodor.cairn.util.RenderedTrackManager
import com.cyvodor.cairn.util.SearchWaypointItem
import com.cyvodor.cairn.util.StyleHelper
import com.cyvodor.cairn.util.TrackActivityType
import com.cyvodor.cairn.util.UnitLayerUpdater
import com.cyvodor.cairn.util.UserSettings
import com.cyvodor.cairn.util.UserStateValidator
import com.cyvodor.cairn.util.airplaneModeOn
import com.cyvodor.cairn.util.asLatLng
import com.cyvodor.cairn.util.boolPref
import com.cyvodor.cairn.util.coordinatesMatch
import com.cyvodor.cairn.util.cyvoDor
import com.cyvodor.cairn.util.dueBackString
import com.cyvodor.cairn.util.dueBackTimeDay
import com.cyvodor.cairn.util.estimateTileCount
import com.cyvodor.cairn.util.evenedOut
import com.cyvodor.cairn.util.expandedByPercent
import com.cyvodor.cairn.util.formatAsElapsedTime
import com.cyvodor.cairn.util.hasInternet
import com.cyvodor.cairn.util.inflated
import com.cyvodor.cairn.util.latMax
import com.cyvodor.cairn.util.latMin
import com.cyvodor.cairn.util.lngMax
import com.cyvodor.cairn.util.lngMin
import com.cyvodor.cairn.util.objectPref
import com.cyvodor.cairn.util.onClose
import com.cyvodor.cairn.util.onSubmitAndChange
import com.cyvodor.cairn.util.setFinishListener
import com.cyvodor.cairn.util.setSize
import com.cyvodor.cairn.util.setTo
import com.cyvodor.cairn.util.stringPref
import com.cyvodor.cairn.util.toFile
import com.cyvodor.cairn.util.toIntRect
import com.cyvodor.cairn.util.toScreenLocation
import com.cyvodor.cairn.util.uniqueAddToHead
import com.cyvodor.cairn.util.updateDataSet
import com.cyvodor.cairn.util.useNoSelectAdapter
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mapbox.android.core.location.LocationEngine
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineProvider
import com.mapbox.android.core.location.LocationEngineRequest
import com.mapbox.android.core.location.LocationEngineResult
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.mapbox.mapboxsdk.plugins.offline.model.OfflineDownloadOptions
import com.mapbox.mapboxsdk.plugins.offline.offline.OfflineDownloadChangeListener
import com.mapbox.mapboxsdk.plugins.offline.offline.OfflinePlugin
import com.squareup.phrase.Phrase
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.android.synthetic.main.activity_main.*
import timber.log.Timber

/**
 * Main map screen. Handles the pause, resume and finish flow for tracking, and moves the bottom
 * map controls to match the current state.
 *
 * Screen that starts, ends and cancels a Cairn. It gets end and pending-start results through the
 * delegate callbacks and shows the matching dialogs.
 */
class MainActivity : AppCompatActivity(), OfflineDownloadChangeListener, PermissionsListener, RouteChangeListener,
    WaypointFragmentDelegate, CellCoverageFragmentDelegate, SavePinFragmentDelegate,
    CairnStateChangeDelegate {
    /**
     * Companion fields belong to the class, not to one screen instance, so they keep their values
     * when the activity is recreated. `routeSystem` and `trailDB` are replaced each time
     * `setUpTrailDB` runs. `promptTracking` and `zoomMapToCurrentLocation` are one-shot flags that
     * `onResume` reads and clears, through `promptToTrack` and `refreshRoute`.
     */
    companion object {
        /**
         * Set in `onCreate` right after `Places.initialize`. `findGoogleSearchLocations` silently
         * does nothing while this is still null.
         */
        var placesClient: PlacesClient? = null
        /**
         * Closed and replaced by `setUpTrailDB`. While it is null, `findDefaultSearchLocations`
         * returns an empty list and `findSearchLocationsWithPrefix` returns only saved matches.
         */
        private var trailDB: TrailDB? = null
        var promptTracking: Boolean = false
        var zoomMapToCurrentLocation = false
        var routeSystem: RouteSystem? = null
        /**
         * Passed to `Waypoint.getBoundsInMiles` when the selected point is not an area and there
         * is no route to fit. This happens in both `drawDownloadMapBox` and
         * `getDownloadBoundsForWaypoint`.
         */
        var DOWNLOAD_MAP_DEFAULT_SIZE = 12.0 // The default size in miles of the download map box
        /**
         * Its `activeToken` is attached to every autocomplete request in
         * `findGoogleSearchLocations`, so requests in one session share one token.
         */
        val placesSessionManager = GooglePlacesSessionManager()
        /**
         * Name of an app-private JSON file. `onCreate` reads it, and `addToSavedWaypoints` and
         * `removeFromSavedWaypoints` rewrite it whole through `Gson().toFile`.
         */
        private var RECENTLY_USED_WAYPOINT_FILE = "recently_used_waypoints.json"
        /**
         * `objectPref` key that holds the selected waypoint. Selecting with `save = true` or
         * through `onSelectionChange` stores the waypoint, and deselecting stores null.
         */
        var SELECTED_WAYPOINT_PREF_KEY = "main_selected_waypoint"
        // Stored under LAST_WHATS_NEW_ALERT_DISPLAYED once this what's-new alert has been shown.
        private const val CAIRN_WHATS_NEW_ALERT = "WHATS_NEW_TRACKING"
        /**
         * Seed list handed to `trailDB.findDefaultLocations` when the recent-waypoints file is
         * missing or unreadable, so a first search still shows named places.
         */
        private val defaultSearchLocations: List<TrailDB.DefaultSearchLocation> = listOf(
            TrailDB.DefaultSearchLocation(
                "Panorama Point", LatLng(
                    46.80371, -121.72946)),
            TrailDB.DefaultSearchLocation(
                "Pikes Peak", LatLng(
                    38.84038, -105.04273)),
            TrailDB.DefaultSearchLocation(
                "Mount Saint Helens", LatLng(
                    46.19132, -122.19511)),
            TrailDB.DefaultSearchLocation(
                "Half Dome", LatLng(
                    37.74586, -119.53318))
        )
    }

    /**
     * True only between `onResume` and `onPause`. `updateTrackTotals` and
     * `updateActiveTrackingRoute` return early while it is false, so track points that arrive in
     * the background do not redraw hidden views.
     */
    private var active: Boolean = false
    /**
     * Handle returned by `cyvoDor.endCairn` in `endCairn`. `onPause` calls `stopHandlingResponse`
     * on it so a reply that arrives later does not drive this screen's dialogs.
     */
    private var endCairnResponseHandler: EndCairnResponseHandlerManager? = null
    /**
     * Screen-side copy of the tracking state. `onResume` sets it from the track recorder,
     * `startTracking` sets it true and `onClickFinishTracking` sets it false before the save
     * dialog appears. `repositionBottomControls` and `setUpWhatsNew` read this field rather than
     * the recorder.
     */
    private var isTracking = false
    /**
     * Render mode that counts as "tracking". `toggleLocationMode` compares the component's current
     * mode against it to decide which way to switch.
     */
    private val trackingRenderMode = RenderMode.GPS
    /**
     * Label of the notify button, saved while the end-trip spinner blanks the button and put back
     * when the spinner hides.
     */
    private var notifyButtonText: CharSequence = ""
    /**
     * Map version of a downloaded region. `calculateMapVersion` prefers it over the
     * preference-derived version whenever the viewed map is topo.
     */
    var downloadedRegionMapVersion: MapVersion? = null
    var mapboxMap: MapboxMap? = null
    private var offlineRegion: OfflineRegion? = null
    /**
     * Set by `downloadMapWithBounds` when a download is asked for before `mapboxMap` exists, so
     * the download can be retried once the map is ready.
     */
    internal var downloadDestinationMap = false
    /**
     * Chooses between the "searching now" text and the "no results" text in
     * `updateSearchErrorMessage` for queries long enough to go to Google Places.
     */
    internal var searchingGoogleNow = false
    /**
     * Set when the user asks for their location before the location component is ready. The next
     * location update in `setUserLocation` then zooms through `setCameraPosition`, which clears
     * the flag.
     */
    private var pendingUserLocationZoom = false
    /**
     * Created in `setUpMap`, which `onCreate` calls, and used in `onResume`, `onPause` and
     * `updateActiveTrackingRoute`. Touching it before `setUpMap` throws an uninitialized-property
     * error.
     */
    private lateinit var renderedTrackManager: RenderedTrackManager
    var waypointSystem: WaypointSystem? = null
    private var itemTouchHelper: ItemTouchHelper? = null

    /**
     * Set by `startTracking` when location permission is missing. The next non-null fix in
     * `setUserLocation` clears it and retries through `startTrackingWithLocationCheck`.
     */
    private var startTrackingNow = false
    /**
     * True while an end-trip request is in flight. `refreshButtonStates` passes it to
     * `toggleSpinnerVisibility`, and `endCairn` uses it to decide whether a failure earns a
     * timeout alert.
     */
    private var showEndTripSpinner = false
    /**
     * Shortest query sent to Google Places, and also the length at which the search error text
     * changes from "keep typing" to "no results" or "searching".
     */
    private val MIN_GOOGLE_SEARCH_QUERY_LENGTH = 4
    private var unitLayerUpdater: UnitLayerUpdater? = null
    private var offlinePlugin: OfflinePlugin? = null
    private var permissionsManager: PermissionsManager? = null
    private var locationEngine: LocationEngine? = null
    /**
     * Constant true, so `setUpTrailDB` always builds a `WaypointSystem` and registers the
     * waypoint-selection and restore callbacks.
     */
    private val useWaypointSystem = true
    /**
     * Gets `onCreate`, `onStart`, `onResume`, `onPause`, `onStop` and permission results forwarded
     * from this activity, and `updateTrackingState` whenever the cairn or track state changes.
     */
    val locationSystem = LocationSystem(this)
    var dragMapHandleX = 0F;
    var dragMapHandleY = 0F;
    private var userLocation: Location? = null
    /**
     * Fallback height used by `moveBottomControls` when the coverage filter bar has not been
     * measured yet and reports a height of 0.
     */
    private val filterBarHeight = 145
    /**
     * Rows currently bound to the search results list. `updateSearchErrorMessage` clears the error
     * text whenever this list has any rows.
     */
    var displayedWaypointItems:List<SearchWaypointItem> = listOf()
    /**
     * Recent waypoints with the newest first. `addToSavedWaypoints` moves a re-used waypoint to
     * the head, and the swipe handler deletes by adapter position in this list.
     */
    var recentlyUsedWaypoints: MutableList<Waypoint> = ArrayList()

    /**
     * Read from `cyvoDor` on every access rather than cached, so a unit change made elsewhere
     * shows up on the next use.
     */
    val userSettings: UserSettings get() {
        return cyvoDor.userSettings
    }

    var dragDownloadMapBoxX = 0F
    /**
     * Area outlined by the download box. `drawDownloadMapBox` resets it to null when nothing is
     * selected. `downloadBoundsTooBig`, `updateDownloadMapBoxPosition` and the download button all
     * read it.
     */
    var downloadBounds: LatLngBounds? = null

    /**
     * Called through the cairn state delegate, possibly off the main thread. The tracking state is
     * updated first and the button refresh is posted to the UI thread, because views may only be
     * touched there.
     */
    override fun onStateChange() {
        this.locationSystem.updateTrackingState()
        runOnUiThread {
            refreshButtonStates()
        }
    }

    override fun onStartCairnSuccess() {
        System.out.println("ERROR: onStartCairnSuccess from MainActivity. Why?")
    }

    override fun onStartCairnError(code: Int, message: String) {
        System.out.println("ERROR: onStartCairnError from MainActivity. Why? Perhaps after a cancel?")
    }

    /**
     * Goes through `toggleDownloadMapUI`, which may open the downloads screen or show an alert
     * instead of the box when a download is already running.
     */
    override fun waypointFragmentDidClickMapButton(fragment: WaypointDetailsFragment) {
        toggleDownloadMapUI(true)
    }

    override fun waypointFragmentDidClickGreenButton(fragment: WaypointDetailsFragment) {
        whatsNewFragment?.let {
            it.hide()
        }

    }

    /**
     * Labels are filled in before the panel is made visible, so it never shows stale origin or
     * destination values.
     */
    override fun waypointFragmentDidClickElevation(fragment: WaypointDetailsFragment) {
        updateElevationDetails()
        val elevationDetails = findViewById<ConstraintLayout>(R.id.elevationDetails)
        elevationDetails.visibility = View.VISIBLE
    }

    /**
     * The dropped pin is removed before selecting the saved waypoint. `save = true` stores it in
     * the recent list and preferences, and `animate = false` makes the camera step take 1 ms. The
     * pan afterwards keeps the current zoom.
     */
    override fun savePinFragmentDidClickSave(waypoint: Waypoint) {
        removeTemporaryPin()
        selectWaypoint(
            waypoint, true, false
        )
        moveMapToPointNoZoom(waypoint.latLng)
    }

    override fun savePinFragmentDidClickCancel() {
        removeTemporaryPin()
    }

    override fun waypointFragmentDidClickWaypointIcon(fragment: WaypointDetailsFragment) {
        val point = waypointSystem?.selected?.latLng
        if (point != null) {
            this.moveMapToPointNoZoom(point)
        }
    }

    /**
     * Uses the same handler as tapping the coverage filter bar itself, which opens
     * `CellCoverageFilterActivity`.
     */
    override fun cellCoverageFragmentDidClickFilter(fragment: CellCoverageFragment) {
        val coverageFilterBar = findViewById<TextView>(R.id.coverageFilterBar)
        onClickFilterCoverage(coverageFilterBar)
    }

    /**
     * Created in `setUpDroppedPinSymbolManager` once a style has loaded. `addTemporaryPin` does
     * nothing while it is null.
     */
    private var droppedPinManager: SymbolManager? = null

    /**
     * Symbol made by `addTemporaryPin` and deleted through `droppedPinManager` by
     * `removeTemporaryPin`.
     */
    private var temporaryPin: Symbol? = null

    fun getDroppedPinManager(): SymbolManager? {
        return this.droppedPinManager
    }

    fun setDroppedPinManager(newDroppedPinManager: SymbolManager?) {
        this.droppedPinManager = newDroppedPinManager
    }

    fun getTemporaryPin(): Symbol? {
        return this.temporaryPin
    }

    fun setTemporaryPin(newTemporaryPin: Symbol?) {
        this.temporaryPin = newTemporaryPin
    }

    fun getUseWaypointSystem(): Boolean {
        return this.useWaypointSystem
    }

    /**
     * The work is done inside `EnableLocationLayerCallback` once the map is ready, so calling this
     * before the map loads only queues it.
     */
    fun enableLocationLayer() {
        val mapView = findViewById<MapView>(R.id.mapView)
        mapView.getMapAsync(EnableLocationLayerCallback(this))
    }

    /**
     * Runs when the map is ready and changes nothing unless a location engine exists and the
     * location component is enabled. `true` switches to GPS rendering with a camera that follows
     * the user, and `false` switches to normal rendering with a free camera.
     */
    fun updateLocationComponentOptions(trackMode: Boolean) {
        findViewById<MapView>(R.id.mapView).getMapAsync { mapboxMap: MapboxMap? ->
            val locationComponent =
                mapboxMap!!.locationComponent
            if (locationEngine != null && locationComponent.isLocationComponentEnabled) {
                if (trackMode) {
                    locationComponent.renderMode = trackingRenderMode
                    locationComponent.cameraMode = CameraMode.TRACKING_GPS
                } else {
                    locationComponent.renderMode = RenderMode.NORMAL
                    locationComponent.cameraMode = CameraMode.NONE
                }
            }
        }
    }

    /**
     * Flips between the two modes. If the render mode is currently NORMAL, the component is
     * switched to tracking; if it is already GPS, it is switched back to normal.
     */
    fun toggleLocationMode(mapboxMap: MapboxMap) {
        val locationComponent = mapboxMap.locationComponent
        if (locationEngine != null && locationComponent.isLocationComponentEnabled) {
            val useTrackingRenderMode = locationComponent.renderMode != trackingRenderMode
            updateLocationComponentOptions(useTrackingRenderMode)
        }
    }

    /**
     * Read and cleared by `refreshRoute` in `onResume`, so a forced origin change zooms to the
     * padded route once.
     */
    var zoomMapToPaddedRouteOnResume = false

    /**
     * Creates the engine only the first time. Later calls do nothing, and a running engine is not
     * restarted.
     */
    internal fun enableLocationEngine() {
        if (locationEngine == null) {
            initLocationEngine()
        }
    }

    /**
     * Rotation is done in `ResetToNorthMapReadyCallback`. With a null location only the bearing is
     * reset.
     */
    private fun resetToNorth(targetLocation: Location?) {
        val mapView = findViewById<MapView>(R.id.mapView)
        mapView.getMapAsync(ResetToNorthMapReadyCallback(targetLocation))
    }

    fun getLocationEngineCallback(): LocationEngineCallback<LocationEngineResult> {
        return this.locationEngineCallback
    }

    /**
     * Guards the single registration of `locationEngineCallback`. `onStart` and `onResume` both
     * request updates, and `onPause`, `onStop` and `onDestroy` all remove them, so this flag makes
     * the repeated calls no-ops.
     */
    private var locationEngineStarted = false
    private fun requestMapLocationUpdates() {
        if (locationEngine != null && !locationEngineStarted && locationServicesEnabled()) {
            locationEngineStarted = true
            // Asks for high-accuracy fixes about every 400 ms, with no fastest-interval limit, at
            // least 5 m apart, batched for at most 500 ms.
            val request = LocationEngineRequest.Builder(400)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setDisplacement(5f)
                .setFastestInterval(0)
                .setMaxWaitTime(500)
                .build()
            // Delivered on the main looper, so the callback may update views directly.
            locationEngine?.requestLocationUpdates(
                request, locationEngineCallback,
                Looper.getMainLooper()
            )
            // Also asks for the cached last fix, so the map can use a position before the first
            // fresh update arrives.
            locationEngine?.getLastLocation(locationEngineCallback)
        }
    }

    /**
     * The flag is cleared before unregistering, so the next `requestMapLocationUpdates` registers
     * again.
     */
    private fun removeLocationUpdates() {
        if (locationEngine != null && locationEngineStarted) {
            locationEngineStarted = false
            locationEngine?.removeLocationUpdates(locationEngineCallback)
        }
    }

    /**
     * Picks the best engine the platform offers and starts updates at once, provided location
     * permission is already granted.
     */
    private fun initLocationEngine() {
        locationEngine = LocationEngineProvider.getBestLocationEngine(this)
        requestMapLocationUpdates()
    }

    fun getUSER_LOCATION_ON_MAP_KEY(): String {
        return this.USER_LOCATION_ON_MAP_KEY
    }

    /**
     * Returns false when the preference has never been written. `enableLocationPlugin` writes it
     * as true.
     */
    fun showUserLocationOnMap(): Boolean {
        return boolPref.get(USER_LOCATION_ON_MAP_KEY) ?: return false
    }

    /**
     * Runs when the map is ready. The preference is stored first so later launches re-enable the
     * layer. If the component is live and a fix is known, it logs the tap, flips the location mode
     * while a track is recorded, and points the map north on the user when not in GPS mode.
     * Otherwise it marks a pending zoom and either turns on the layer or asks for permission; a
     * granted permission calls this method again.
     */
    private fun enableLocationPlugin() {
        findViewById<MapView>(R.id.mapView).getMapAsync { mapboxMap: MapboxMap? ->
            boolPref[USER_LOCATION_ON_MAP_KEY, Commit.Now] = true
            val locationComponent =
                mapboxMap!!.locationComponent
            if (locationEngine != null && locationComponent.isLocationComponentEnabled) {
                // Without a known fix there is nothing to center on, so the method returns and
                // waits for a later tap.
                val location: Location = userLocation ?: return@getMapAsync
                logClickedCurrentLocation(location)
                val usesTracking =
                    cyvoDor.trackRecorder.state != TrackRecorderState.NoTrack
                // Because `toggleLocationMode` flips the mode, a second tap while recording
                // switches back from following to normal.
                if (usesTracking) {
                    toggleLocationMode(mapboxMap)
                }
                val inCorrectRenderMode =
                    locationComponent.renderMode == trackingRenderMode

                // Ensure the map is facing north.
                if (!inCorrectRenderMode) {
                    resetToNorth(location)
                }
            } else {
                // The zoom then happens in `setUserLocation` when the first fix arrives after the
                // layer is enabled.
                pendingUserLocationZoom = true
                if (locationServicesEnabled()) {
                    enableLocationLayer()
                } else {
                    // `onPermissionResult` receives the answer and calls this method again when
                    // permission is granted.
                    permissionsManager = PermissionsManager(this)
                    permissionsManager?.requestLocationPermissions(this)
                }
            }
        }
    }

    var dragDownloadMapBoxY = 0F

    fun getItemTouchHelper(): ItemTouchHelper? {
        return this.itemTouchHelper
    }

    fun setItemTouchHelper(newItemTouchHelper: ItemTouchHelper?) {
        this.itemTouchHelper = newItemTouchHelper
    }

    /**
     * Looks the fragment up by its container id on every access. Null means the fragment is not
     * attached or is of another type, so callers use `?.`. The getters below for the other
     * fragments work the same way.
     */
    val waypointDetailsFragment: WaypointDetailsFragment? get() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentWaypointDetails)
        return if (fragment is WaypointDetailsFragment) {
            fragment
        } else {
            null
        }
    }

    val saveTrackDialog: SaveTrackDialog? get() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentSaveTrackDialog)
        return if (fragment is SaveTrackDialog) {
            fragment
        } else {
            null
        }
    }

    val savePinDialog: SavePinDialog? get() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentSavePinDialog)
        return if (fragment is SavePinDialog) {
            fragment
        } else {
            null
        }
    }

    val cellCoverageFragment: CellCoverageFragment? get() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentCellCoverageLayout)
        return if (fragment is CellCoverageFragment) {
            fragment
        } else {
            null
        }
    }

    val calloutFragment: CalloutFragment? get() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentCallout)
        return if (fragment is CalloutFragment) {
            fragment
        } else {
            null
        }
    }

    val tipFragment: TipFragment? get() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentTip)
        return if (fragment is TipFragment) {
            fragment
        } else {
            null
        }
    }

    val whatsNewFragment: WhatsNewFragment? get() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentWhatsNew)
        return if (fragment is WhatsNewFragment) {
            fragment
        } else {
            null
        }
    }

    /**
     * Tracks shorter than this distance in meters are discarded on finish instead of offered for
     * saving, except for admin users.
     */
    val MIN_TRACK_METERS = 50.0
    /**
     * Half of this (875 ms) is used for each step of two-step camera moves in `drawDownloadMapBox`
     * and `startCairnDestinationMapDownload`.
     */
    val ANIMATION_DELAY = 1750 // The time over which camera animations should occur in milliseconds
    val initialOfflineDownloads = InitialOfflineDownloads()

    /**
     * A single instance is kept, so `removeLocationUpdates` unregisters the same object that
     * `requestMapLocationUpdates` registered.
     */
    private val locationEngineCallback: LocationEngineCallback<LocationEngineResult> =
        MainLocationEngineCallback(this)

    /**
     * Preference key for whether the user turned on their location on the map. It is read by
     * `showUserLocationOnMap` and exposed through `getUSER_LOCATION_ON_MAP_KEY`.
     */
    private val USER_LOCATION_ON_MAP_KEY = "userLocationOnMap"
    /**
     * Makes `routeSystem.resetOrigin` run only for the first fix that differs from the route
     * system's stored location.
     */
    private var firstLocationUpdate = true
    /**
     * Bound to the main looper so tracking-clock ticks can touch views. `stopTrackingTimer`
     * removes every pending tick from it.
     */
    private val trackingTimerHandler = Handler(Looper.getMainLooper())

    fun logClickedCurrentLocation(location: Location) {
        // The event value is the fix as "lat,lng" with full double precision.
        cyvoDor.logEvent("ClickedCurrentLocation", "withUserLocation", "${location.latitude},${location.longitude}")
    }

    /**
     * Null fixes are ignored. A new fix updates the stored location, refreshes the route origin,
     * details panel and callout when it differs from the route system's location, then serves any
     * pending zoom or pending tracking start.
     */
    fun setUserLocation(location: Location?) {
        if (location != null) {
            userLocation = location
            Timber.d("Got updated user location: ${userLocation?.latitude}, ${userLocation?.longitude}")

            routeSystem?.let { rs ->
                if (!location.coordinatesMatch(rs.userLocation)) {
                    rs.userLocation = WaypointFrom.userLocation(location, this)
                    if (firstLocationUpdate) {
                        firstLocationUpdate = false
                        routeSystem?.resetOrigin()
                    }
                    waypointDetailsFragment?.update(userSettings.units, location.asLatLng)
                    rs.route?.let { showCallout(it) }
                }
            }

            // The flag is cleared inside `setCameraPosition`, so only the first fix after the
            // request moves the camera.
            if (pendingUserLocationZoom) {
                setCameraPosition(location)
                logClickedCurrentLocation(location)
            }
            // Cleared before retrying, so a second fix does not start tracking twice.
            if (startTrackingNow) {
                startTrackingNow = false
                startTrackingWithLocationCheck()
            }
        }
    }

    /**
     * Zooms to at least level 13 and never zooms out. For example, a current zoom of 10 animates
     * to 13, and a current zoom of 15 stays at 15 while the camera centers on the fix.
     */
    private fun setCameraPosition(location: Location) {
        val currentMapboxZoom = mapboxMap?.cameraPosition?.zoom
        val minimumMapboxZoom = if (currentMapboxZoom != null && currentMapboxZoom > 13) {
            currentMapboxZoom
        } else {
            13.0
        }
        val latLng = LatLng(location.latitude, location.longitude)

        mapboxMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, minimumMapboxZoom))
        pendingUserLocationZoom = false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Both receivers get every result. The Mapbox manager reports back through
        // `onPermissionResult`, and `locationSystem` handles its own requests.
        permissionsManager?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        locationSystem.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * A denial does nothing here, so the location button keeps asking on later taps.
     */
    override fun onPermissionResult(granted: Boolean) {
        if (granted) {
            enableLocationPlugin()
        }
    }

    /**
     * Offline-download callback fired when a download is created, not the activity `onCreate`. It
     * only re-checks the user.
     */
    override fun onCreate(offlineDownload: OfflineDownloadOptions) {
        UserStateValidator.validateUser(this, "MainActivity")
    }

    /**
     * Clears the downloading flag first so `toggleDownloadMapUI` stops redirecting. It then
     * refreshes the details panel and downloaded-box overlays, logs the box corners and region
     * name, and asks for a rating.
     */
    override fun onSuccess(offlineDownload: OfflineDownloadOptions) {
        println("offline maps: download complete")
        cyvoDor.offlineMapsManager.activelyDownloading = false
        println("Region downloaded successfully.")
        refreshWaypointOptionsView()
        mapboxMap?.let { mapboxMap ->
            cyvoDor.offlineMapsManager.removeProgressIndicators(mapboxMap)
            cyvoDor.offlineMapsManager.updateDownloadedMapBoxes(mapboxMap, this)
        }

        offlineDownload.definition().bounds.let { bbox ->
            val eventValue = "name: ${bbox.latMin} ${bbox.lngMin} ${bbox.latMax} ${bbox.lngMax} ${offlineDownload.regionName()}"
            cyvoDor.logEvent("Offline Maps", "Download", eventValue)
        }
        promptForRating()
    }

    /**
     * A cancelled download also closes this activity through `finish()`, after the flag and
     * progress indicators are cleared.
     */
    override fun onCancel(offlineDownload: OfflineDownloadOptions) {
        println("offline maps: on cancel")
        cyvoDor.offlineMapsManager.activelyDownloading = false
        mapboxMap?.let { cyvoDor.offlineMapsManager.removeProgressIndicators(it) }
        finish()
    }

    /**
     * Only the flag and indicators are reset. No alert is shown to the user here.
     */
    override fun onError(offlineDownload: OfflineDownloadOptions, error: String?, message: String?) {
        println("offline maps: error $error / $message")
        cyvoDor.offlineMapsManager.activelyDownloading = false
        mapboxMap?.let { cyvoDor.offlineMapsManager.removeProgressIndicators(it) }
    }

    override fun onProgress(offlineDownload: OfflineDownloadOptions, progress: Int) {
        // The downloading flag is set on every progress tick and cleared on success, cancel or
        // error.
        cyvoDor.offlineMapsManager.activelyDownloading = true
        println("debug: offline maps: On Progress($progress)")
        mapboxMap?.let {
            // Progress drives both the map overlay through the offline maps manager and the
            // details panel's progress display.
            cyvoDor.offlineMapsManager.updateProgress(
                progress,
                it,
                this
            )
        }
        waypointDetailsFragment?.updateMapDownloadProgress(progress)
    }

    /**
     * The MapView writes its state into the bundle first. That bundle is then saved under
     * `MAPBOX_STATE` only when no waypoint is selected, and cleared otherwise. `setUpMap` falls
     * back to this preference only when the system gives no saved state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val mapView: MapView? = findViewById(R.id.mapView)
        mapView?.onSaveInstanceState(outState)

        if (waypointSystem?.selected != null) {
            stringPref.set("MAPBOX_STATE", null)
        } else {
            stringPref.set("MAPBOX_STATE", BundleUtil.toString(outState))
        }

        super.onSaveInstanceState(outState)
    }

    /**
     * Order matters here. `Mapbox.getInstance` must come before `setContentView` because the
     * layout inflates a MapView, and `setUpMap` must come before the lifecycle methods that use
     * `renderedTrackManager`. `setUpTrailDB` runs before the recent-waypoint fallback, which
     * queries `trailDB`.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Mapbox.getInstance(
            this@MainActivity,
            getString(R.string.mapbox_access_token)
        )

        setContentView(R.layout.activity_main)
        setUpMap(savedInstanceState)

        locationSystem.onCreate()

        val toolbar: Toolbar = findViewById(R.id.toolbar1)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // The Places SDK must be initialized with the key before a client can be created.
        Places.initialize(applicationContext, getString(R.string.places_api_key))
        placesClient = Places.createClient(this)

        // Overlay fragments start hidden. Selection, tracking, callout and coverage code show them
        // when needed.
        saveTrackDialog?.view?.visibility = View.GONE
        savePinDialog?.view?.visibility = View.GONE
        cellCoverageFragment?.view?.visibility = View.INVISIBLE
        calloutFragment?.view?.visibility = View.INVISIBLE
        waypointDetailsFragment?.view?.visibility = View.INVISIBLE

        setUpTip()
        setUpTrailDB()
        setUpOverdueHandler()

        val gson = Gson()
        // Any failure, such as a missing file on the first run or malformed JSON, is logged and
        // treated as null. Gson also returns null for an empty file. In every null case the list
        // falls back to the default search locations.
        recentlyUsedWaypoints = try {
            applicationContext.openFileInput(
                RECENTLY_USED_WAYPOINT_FILE
            ).bufferedReader()
                .use {
                    gson.fromJson<MutableList<Waypoint>>(it.readText(), object : TypeToken<MutableList<Waypoint>>() {}.type)
                }
        } catch (e: Throwable) {
            println("Failed to read json file $RECENTLY_USED_WAYPOINT_FILE: ${e.message}")
            null
        } ?: findDefaultSearchLocations().toMutableList()

        // The loaded list is handed to `Waypoint` before any new custom waypoint can be made in
        // this session.
        Waypoint.updateNextCustomId(recentlyUsedWaypoints)

        setUpSearch()

        userSettings.setUnitPreference(this)

        offlinePlugin = OfflinePlugin.getInstance(this)

        // The layer is restored only when the user turned it on before and location permission is
        // still granted.
        if (showUserLocationOnMap() && locationServicesEnabled()) {
            enableLocationLayer()
        }

        // With an active cairn, the services it needs are checked. Otherwise, a pre-start cairn
        // with a future check-in time, a destination and at least one safety contact reopens
        // `StartCairnActivity`. For example, a draft due tomorrow with one contact reopens, but
        // one due an hour ago does not.
        if (cyvoDor.activeCairn != null) {
            val requiredServices = DeviceServiceGroups.CairnServices
            DeviceServiceGroups.checkServicesAndNotify(requiredServices, this)
        } else if (
            PreStartCairnManager.preStartCairn.checkInDateMs >= System.currentTimeMillis() &&
            PreStartCairnManager.preStartCairn.destination != null &&
            PreStartCairnManager.preStartCairn.safetyContacts.size > 0
        ) {
            startActivity(Intent(this, StartCairnActivity::class.java))
        }
    }

    /**
     * Rebuilds the data layer. The old database is closed and a `RouteSystem` for hiking is built
     * at speed 1000 over the new database. Listeners are registered, and a waypoint system sharing
     * the same map, route system and database is added. The previously selected waypoint is
     * restored once the map is ready. Both companion fields are replaced, so other screens see the
     * new instances.
     */
    fun setUpTrailDB() {
        trailDB?.close()

        val trailDbInstance = TrailDB(applicationContext)
        trailDB = trailDbInstance

        val system = RouteSystem(
            mapView = findViewById(R.id.mapView),
            activityType = TrackActivityType.Hike,
            speed = 1000,
            trailDB = trailDbInstance
        )
        routeSystem = system
        system.listenForSelectedChange(this)
        // A forced origin change makes the map zoom to the new route on the next resume.
        system.onForcedOriginChange(ForcedOriginChangeCallback(trailDbInstance, this))

        if (useWaypointSystem) {
            waypointSystem = WaypointSystem(
                applicationContext,
                this.findViewById(R.id.mapView),
                system,
                trailDbInstance
            )
            waypointSystem?.onSelectionChange(SelectionChangeCallback(trailDbInstance, this))

            this.findViewById<MapView>(R.id.mapView).getMapAsync(
                RestoreSelectedWaypointCallback(trailDbInstance, this)
            )
        }
    }

    /**
     * The unit layer updater is kept so `onResume` can ask it to check for unit changes, and it is
     * registered as a style modifier so it applies to later styles too.
     */
    fun setUpStyleHelper(mapboxMap: MapboxMap) {
        StyleHelper.getFrom(mapboxMap).let {
            val slu = UnitLayerUpdater(it)
            unitLayerUpdater = slu
            it.addStyleModifier(slu)
        }
    }

    /**
     * Creates the track renderer first, subscribes to track recorder events and updates tracking
     * state. It then feeds the MapView either the system's saved state or the bundle rebuilt from
     * `MAPBOX_STATE`, and finally queues `MapReadyListener`.
     */
    fun setUpMap(savedInstanceState: Bundle?) {
        val mapView: MapView = findViewById(R.id.mapView)
        renderedTrackManager = RenderedTrackManager(mapView)
        cyvoDor.trackRecorder.handleTrackingStateChange(SetUpMapAction(this))
        cyvoDor.trackRecorder.setActiveTrackDelegate(object : com.cyvodor.cairn.util.ActiveTrackChangeDelegate {
            // Recorder events may arrive off the main thread, so each delegate method posts its
            // work to the UI thread.
            override fun onPointAdded() = runOnUiThread { updateActiveTrackingRoute() }
            override fun onTrackSaved() = runOnUiThread { onTrackStatusChange() }
            override fun onTrackDiscarded() = runOnUiThread { onTrackStatusChange() }
        })

        locationSystem.updateTrackingState()

        try {
            // Only `Error` subclasses are caught and reported to Crashlytics. Ordinary exceptions
            // from restoring the bundle are not caught here.
            findViewById<MapView>(R.id.mapView).onCreate(
                savedInstanceState ?: BundleUtil.fromString(
                    stringPref.get("MAPBOX_STATE"),
                    this
                )
            )
        } catch (e: Error) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        // Map-dependent setup continues in `MapReadyListener`, which runs after the style and map
        // are ready.
        findViewById<MapView>(R.id.mapView).getMapAsync(MapReadyListener(this))
    }

    /**
     * Uses the `wp_selected_star` image that `setUpDroppedPinSymbolManager` adds to the style.
     * Without a manager no pin is made and `temporaryPin` keeps its old value.
     */
    fun addTemporaryPin(latLng: LatLng) {
        droppedPinManager?.let {
            temporaryPin = it.create(
                SymbolOptions()
                    .withLatLng(latLng)
                    .withIconImage("wp_selected_star")
            )
        }
    }

    fun moveMapToPointNoZoom(latLng: LatLng) {
        val position = CameraPosition.Builder()
            .target(latLng) // Sets the new camera position
            .build() // Creates a CameraPosition from the builder

        // The camera moves to the point over 1000 ms. Only the target is set in the position.
        mapboxMap?.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000)
    }

    private fun removeTemporaryPin() {
        // Needs both the pin and its manager. The field itself is left as it was.
        if (temporaryPin != null && droppedPinManager != null) {
            droppedPinManager!!.delete(temporaryPin!!)
        }
    }

    /**
     * Collapses the details panel before clearing the selection. `onSelectionChange(null)` then
     * hides the panel and callout.
     */
    fun deselectWaypoint() {
        waypointDetailsFragment?.collapseMenu()
        waypointSystem?.selected = null
    }

    /**
     * Decides whether to also query Google Places. Fewer than 10 local results need a query of at
     * least 4 characters, 10 to 19 results need at least 5, and 20 or more never query. For
     * example, 12 local results with "pike" (4 characters) give false, and "pikes" gives true.
     */
    fun doGooglePlacesSearch(textLength: Int, localResults: Int): Boolean {
        return if (localResults < 10)
            textLength >= MIN_GOOGLE_SEARCH_QUERY_LENGTH
        else if (localResults < 20)
            textLength > MIN_GOOGLE_SEARCH_QUERY_LENGTH
        else
            false
    }

    /**
     * Styles the search hint and input with the same font, builds swipe-to-delete, attaches the
     * text and close listeners, and binds the result list to the recent waypoints. `searchResults`
     * is shared by the text and click listeners.
     */
    fun setUpSearch() {
        // Set up the search view
        findViewById<SearchView>(R.id.searchView).isIconified = true

        val searchText = SpannableStringBuilder(getString(R.string.search_hint))
        val typeFace = ResourcesCompat.getFont(this@MainActivity, R.font.nexa_light)
        searchText.setSpan(CustomTypefaceSpan(typeFace), 0, searchText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<SearchView>(R.id.searchView).queryHint = searchText

        // The SearchView's inner text field has no public id, so it is looked up by resource name
        // to set its typeface.
        val searchViewTextId = findViewById<SearchView>(R.id.searchView).context.resources
                .getIdentifier("android:id/search_src_text", null, null)
        val textView = findViewById<SearchView>(R.id.searchView).findViewById<View>(searchViewTextId) as TextView
        textView.typeface = typeFace

        // Holds the latest query text so the item click handler can log what the user actually
        // typed.
        val searchResults = Ref.ObjectRef<String>()
        searchResults.element = ""

        // The helper is created before it is attached, because `enableSwipeToDelete` does nothing
        // while `itemTouchHelper` is null.
        setUpSwipeToDelete()
        enableSwipeToDelete()
        findViewById<SearchView>(R.id.searchView).onSubmitAndChange(null, SearchTextListener(this, searchResults))
        findViewById<SearchView>(R.id.searchView).onClose(CloseSearchCallback)
        findViewById<RecyclerView>(R.id.searchResultsRecyclerView).layoutManager = LinearLayoutManager(this)
        // Before any query, the list shows the recent waypoints in saved order.
        this.displayedWaypointItems = recentlyUsedWaypoints.map { SearchWaypointItem(WaypointSearchResult(it)) }
        findViewById<RecyclerView>(R.id.searchResultsRecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Hide the keyboard while the results are scrolled
                val view = currentFocus
                // Runs on every scroll-state change, including when scrolling stops. It only acts
                // when some view holds focus.
                if (view != null) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    imm?.hideSoftInputFromWindow(view.windowToken, 0)
                }
            }
        })
        findViewById<RecyclerView>(R.id.searchResultsRecyclerView).useNoSelectAdapter(displayedWaypointItems, SearchItemClickListener(this, searchResults))
     }

    // ================== Helper functions for search ================

    private fun setUpSwipeToDelete() {
        // The first swipe ever asks for confirmation and marks the prompt as seen. Later swipes
        // delete at once. The adapter position is used as an index into `recentlyUsedWaypoints`.
        itemTouchHelper = ItemTouchHelper(object: SwipeToDeleteCallback() {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val position = viewHolder.adapterPosition
                val hasSeenPrompt = viewHolder.itemView.context.boolPref["SEEN_SWIPE_TO_DELETE"]
                if (hasSeenPrompt == true) {
                    removeFromSavedWaypoints(position)
                } else {
                    hideKeyboard(viewHolder.itemView.context)
                    promptToDeleteSavedWaypoint(position)
                }
            }
        })
    }

    /**
     * The window is set to keep the keyboard hidden, and the focused view's window token is used
     * to close it now. The context must be an Activity; any exception is printed and ignored.
     */
    fun hideKeyboard(context: Context) {
        try {
            (context as Activity).window
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            val currentFocusedView = context.currentFocus
            if (currentFocusedView != null) {
                val windowToken = currentFocusedView.windowToken
                if (windowToken != null) {
                    val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                    inputManager.hideSoftInputFromWindow(windowToken, 0)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun promptToDeleteSavedWaypoint(position: Int) {
        // Marked as seen before the dialog shows, so the next swipe deletes without asking,
        // whichever button is tapped.
        boolPref["SEEN_SWIPE_TO_DELETE"] = true
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.cairn_alert_layout)
        dialog.findViewById<TextView>(R.id.title).text = getString(R.string.dialog_delete_saved_search_item)
        dialog.findViewById<TextView>(R.id.message).visibility = View.GONE
        dialog.findViewById<Button>(R.id.button1).setText(R.string.button_delete_trip)
        dialog.findViewById<Button>(R.id.button1).setOnClickListener {
            removeFromSavedWaypoints(position)
            dialog.dismiss()
        }
        dialog.findViewById<Button>(R.id.button2).setText(R.string.dialog_cancel)
        dialog.findViewById<Button>(R.id.button2).setOnClickListener {
            // Cancel rebinds the list so the swiped row is drawn again instead of staying swiped
            // away.
            loadRecentlyUsedWaypoints()
            dialog.dismiss()
        }
        dialog.findViewById<LinearLayout>(R.id.button3Layout).visibility = View.GONE
        dialog.show()
    }

    internal fun enableSwipeToDelete() {
        // Swipe gestures apply only while the helper is attached. `disableSwipeToDelete` detaches
        // it by passing null.
        itemTouchHelper?.attachToRecyclerView(findViewById<RecyclerView>(R.id.searchResultsRecyclerView))
    }

    internal fun disableSwipeToDelete() {
        itemTouchHelper?.attachToRecyclerView(null)
    }

    /**
     * Checks in order: any rows shown means blank text; no connection means a no-internet message;
     * a query of 4 or more characters means "searching" or "no results" depending on
     * `searchingGoogleNow`; anything shorter means "keep typing". For example, "hal" with no rows
     * online shows "keep typing".
     */
    fun updateSearchErrorMessage(newText: String) {
        if (displayedWaypointItems.isNotEmpty()) {
            findViewById<TextView>(R.id.searchErrorMessage).text = ""
        } else if (!this.hasInternet) {
            findViewById<TextView>(R.id.searchErrorMessage).text = getString(R.string.search_no_internet)
        } else if (newText.length >= MIN_GOOGLE_SEARCH_QUERY_LENGTH) {
            if (searchingGoogleNow)
                findViewById<TextView>(R.id.searchErrorMessage).text = getString(R.string.searching_now)
            else
                findViewById<TextView>(R.id.searchErrorMessage).text = getString(R.string.search_no_results)
        } else {
            findViewById<TextView>(R.id.searchErrorMessage).text = getString(R.string.search_keep_typing)
        }
    }

    /**
     * Does nothing to the map when `mapboxMap` is null, but the label and controls are still
     * updated. Areas fit their bounds when there is no route or a side is over 50 miles. A route
     * fits the padded route, and otherwise the camera centers at zoom 12 facing north. For
     * example, a 60-mile area with a route still fits the area.
     */
    fun selectWaypoint(waypoint: Waypoint, save: Boolean, animate: Boolean) {
        println("item selected: ${waypoint.name}")
        if (mapboxMap != null) {
            waypointSystem?.selected = waypoint
            // A 1 ms duration effectively jumps the camera when no animation is wanted.
            val delay = if (animate) ANIMATION_DELAY else 1

            if (waypoint.isArea && (routeSystem?.route == null || waypoint.getBiggestAreaSideInMiles() > 50)) {
                println("item selected: is area")
                val northeast = LatLng(waypoint.latMax, waypoint.lngMax)
                val southwest = LatLng(waypoint.latMin, waypoint.lngMin)
                val bounds = LatLngBounds.Builder()
                        .include(northeast)
                        .include(southwest)
                        .build()
                mapboxMap?.easeCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50),
                                 delay, OnFinishedOrCancel {
                    println("Done easing!")
                    resetToNorth(null)
                })
                hideCallout()
            } else if (routeSystem?.route != null) {
                zoomMapToPaddedRoute()
            } else {
                println("item selected: no route")
                val newCameraPosition = CameraPosition.Builder()
                        .target(waypoint.latLng)
                        .zoom(12.0)
                        .bearing(0.0)
                        .build()
                mapboxMap?.animateCamera(CameraUpdateFactory.newCameraPosition(newCameraPosition),
                        delay, OnFinishedOrCancel { })
                hideCallout()
            }
            // Saving moves the waypoint to the top of the recent list and file, stores it as the
            // selected preference, rebinds the list and logs the selection.
            if (save) {
                addToSavedWaypoints(waypoint)
                objectPref.set(SELECTED_WAYPOINT_PREF_KEY, waypoint)
                findViewById<RecyclerView>(R.id.searchResultsRecyclerView).updateDataSet(displayedWaypointItems, false)
                waypointSystem?.logWaypointSelected(waypoint)
            }
        }
        // The label keeps its previous text when the waypoint has no name.
        if (waypoint.name != null) {
            findViewById<TextView>(R.id.searchText).text = waypoint.name ?: ""
        }
        repositionBottomControls()

    }

    /**
     * Does nothing without both a route and its bounds. The camera eases to the bounds with
     * per-side padding in pixels, and the callout is drawn right away from the projection at that
     * moment.
     */
    fun zoomMapToRoute(animate: Boolean, leftPadding: Int, topPadding: Int, rightPadding: Int, bottomPadding: Int) {
        val delay = if (animate) ANIMATION_DELAY else 1
        val route = routeSystem?.route
        val bounds = route?.bounds
        if (route != null && bounds != null) {
            mapboxMap?.easeCamera(
                    CameraUpdateFactory.newLatLngBounds(bounds, leftPadding, topPadding, rightPadding, bottomPadding),
                    delay, OnFinishedOrCancel {
                println("Done easing!")
            })
            showCallout(route)
        }
    }

    fun hideCallout() {
        calloutFragment?.hide()
    }

    fun updateCalloutPosition(route: Route) {
        calloutFragment?.updatePosition(getPointForCallout(route))
    }

    /**
     * Projects the MapView center to a LatLng, finds the nearest point on the route and projects
     * it back to screen pixels. It returns (0, 0) when the map or projection is missing.
     */
    fun getPointForCallout(route: Route): PointF {
        if (mapboxMap == null) {
            return PointF(0f, 0f)
        }
        val mapView = findViewById<MapView>(R.id.mapView)
        val center = PointF((mapView.width / 2).toFloat(), (mapView.height / 2).toFloat())
        val centerLatLng = mapboxMap?.projection?.fromScreenLocation(center) ?: return PointF(0f, 0f)
        val point = route.getClosestPointInRouteTo(centerLatLng)
        return mapboxMap?.projection?.toScreenLocation(point) ?: return PointF(0f, 0f)
    }

    // routes without a known path show the straight-line distance and no time
    fun showCallout(route: Route) {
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

        // The callout is drawn only once the map exists. The callout fragment receives the units,
        // the map, its frame and the MapView so it can place itself.
        mapboxMap?.let { map ->
            val point = getPointForCallout(route)
            calloutFragment?.showCallout(time, distance, point, userSettings.units, noKnownPath, map,
                findViewById<FrameLayout>(R.id.calloutFrameLayout), findViewById<MapView>(R.id.mapView))
        }
    }

    /**
     * Redraws from the current route. Nothing happens without a route.
     */
    fun refreshCallout() {
        routeSystem?.route?.let { showCallout(it) }
    }

    /**
     * Any entry with the same name and region is removed first, so re-selecting moves it to the
     * top instead of adding a copy. The list is passed to `uniqueAddToHead` with 100, then the
     * whole list is written to the file.
     */
    fun addToSavedWaypoints(newWaypoint: Waypoint) {
        val matchingItem = recentlyUsedWaypoints.find { it.nameAndRegionMatches(newWaypoint) }
        recentlyUsedWaypoints.remove(matchingItem)

        // todo: revisit the 100 value
        recentlyUsedWaypoints.uniqueAddToHead(newWaypoint, 100)
        Gson().toFile(recentlyUsedWaypoints, this, RECENTLY_USED_WAYPOINT_FILE)
    }

    fun removeFromSavedWaypoints(position: Int) {
        // `position` must be a valid index into `recentlyUsedWaypoints`, or `removeAt` throws. The
        // file is rewritten and the list rebound afterwards.
        recentlyUsedWaypoints.removeAt(position)

        Gson().toFile(recentlyUsedWaypoints, this, RECENTLY_USED_WAYPOINT_FILE)

        loadRecentlyUsedWaypoints()
    }

    /**
     * Replaces the shown rows with the recent waypoints, for example after a query is cleared or a
     * delete is cancelled.
     */
    fun loadRecentlyUsedWaypoints() {
        displayedWaypointItems = recentlyUsedWaypoints.map { SearchWaypointItem(WaypointSearchResult(it)) }
        findViewById<RecyclerView>(R.id.searchResultsRecyclerView).updateDataSet(displayedWaypointItems, false)
    }

    fun findDefaultSearchLocations(): List<Waypoint> {
        // Returns an empty list while the database has not been created.
        return trailDB?.findDefaultLocations(defaultSearchLocations) ?: ArrayList()
    }

    // PUI - add to this listing locations that should show up for any search
    fun findSearchLocationsWithPrefix(prefix: String) : List<Waypoint> {
        val center = mapboxMap?.cameraPosition?.target ?: LatLng()

        val results = ArrayList<Waypoint>()
        val savedWaypoints = recentlyUsedWaypoints.matchingPrefix(prefix, getString(R.string.waypoint_this_spot))
        results.addAll(savedWaypoints)

        trailDB?.let {
            val nearMeWaypoints = it.findLocationsWithPrefix(
                prefix,
                center,
                userLocation?.asLatLng,
                2)

            results.addAll(nearMeWaypoints.subtractingWaypoints(savedWaypoints))
        }

        return results
    }

    fun setUpOverdueHandler() {
        // A Handler with no looper argument binds to the calling thread's looper, here the main
        // thread. It fires once, one second later, to refresh the notify button.
        val handler = Handler()
        handler.postDelayed({
            refreshButtonStates()
        }, 1000)
    }

    // UI - top inset: compass UiSetting not included in callback for cutout view
    fun setCompassMargins(topMargin: Int) {
        // Only the top margin follows the given value, plus 8 px; the right margin is fixed at 8
        // px.
        mapboxMap?.uiSettings?.setCompassMargins(0, topMargin + 8, 8, 0)
    }

    // listener for RouteSystem updates
    fun onDataChange(route: Route?) {
    }
    fun onMethodCallError(error: String) {
    }

    // delegate method call for download map event
    fun onDownloadMap(waypoint: Waypoint) {
        // The route system's destination is set first, so the download box can fit the route to
        // the new destination.
        routeSystem?.destination = waypoint // todo: should delegate to mainActivity do this?
        displayOfflineOptionsSheet()
    }

    // Shows the download-map box and its controls for the selected waypoint.
    private fun displayOfflineOptionsSheet() {
        toggleDownloadMapUI(true)
    }

    // delegate method call for start cairn event
    fun onStartCairn(waypoint: Waypoint) {
        val intent = Intent(this, StartCairnActivity::class.java)
        // The waypoint is passed to `StartCairnActivity` under the `DATA_KEY` extra.
        intent.putExtra("DATA_KEY", waypoint)
        DebugLogger.log("onStartCairn", this)
        startActivity(intent)
    }

    // delegate method call for waypoint selection change event
    fun onSelectionChange(selectedWaypoint: Waypoint?) {
        // The route system always follows the selection, including null. Clearing hides the panel
        // and callout, moves the compass below the search bar and clears the stored selection.
        // Choosing shows the panel, stores and logs the waypoint, then fits the route or hides the
        // callout when there is none.
        routeSystem?.destination = selectedWaypoint

        if (selectedWaypoint == null) {
            waypointDetailsFragment?.hide()
            repositionBottomControls()
            calloutFragment?.hide()

            // this is done for a screen cutout view
            setCompassMargins(findViewById<TextView>(R.id.searchBar).height)
            this.objectPref.set(SELECTED_WAYPOINT_PREF_KEY, null)
        } else {
            waypointDetailsFragment?.updateAndShow(cyvoDor.activeCairn, waypointSystem, routeSystem,
                userSettings.units, userLocation?.asLatLng)
            this.objectPref.set(SELECTED_WAYPOINT_PREF_KEY, selectedWaypoint)
            waypointSystem?.logWaypointSelected(selectedWaypoint)
            repositionBottomControls()

            if (routeSystem?.route != null)
                zoomMapToPaddedRoute()
            else
                hideCallout()
        }
    }

    fun zoomMapToPaddedRoute() {
        // Side and bottom padding come from 240 and the top from 180, both scaled by
        // `cyvoDor.scalePadding`. The visible details panel height is added on top, so the route
        // is not drawn under it.
        val padding = cyvoDor.scalePadding(240, this)
        val topPadding = cyvoDor.scalePadding(180, this)
        zoomMapToRoute(true, padding, wayPointOptionsHeight() + topPadding, padding, padding)
    }

    fun wayPointOptionsHeight(): Int {
        // Returns 0 when the panel is missing or not VISIBLE, so hidden panels add no padding.
        return (if (waypointDetailsFragment?.view?.visibility == View.VISIBLE)
            waypointDetailsFragment?.view?.height else null) ?: 0
    }

    // delegate method call for callout item click event
    // todo: no callers?
    fun onCalloutClick(waypoint: Waypoint?, route: Route?) {
        // Uses 240 scaled padding on all four sides and does not add the panel height.
        routeSystem?.destination = waypoint

        if (route != null)
            zoomMapToRoute(true, cyvoDor.scalePadding(240, this), cyvoDor.scalePadding(240, this), cyvoDor.scalePadding(240, this), cyvoDor.scalePadding(240, this))
    }

    /**
     * The MapView starts first. The offline listener, location system and location updates come
     * next, and device service states are logged in between.
     */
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

    /**
     * A SIM that is missing or not ready counts as no mobile data. Otherwise the global
     * `mobile_data` setting decides, and a missing setting counts as enabled.
     */
    fun isMobleDataEnabled(): Boolean {
        // todo: doesn't account for Data Saver
        val telephonyService = applicationContext.getSystemService(TELEPHONY_SERVICE) as TelephonyManager?
        if (telephonyService != null && telephonyService.getSimState() == TelephonyManager.SIM_STATE_READY) {
            return Settings.Global.getInt(getContentResolver(), "mobile_data", 1) == 1
        } else {
            return false // mobile data can't be enabled if there isn't an available carrier
        }
    }

    fun logDeviceSettings() {
        // Logs one "name = enabled" pair per service in `DeviceServiceGroups.AllServices`.
        val statuses = DeviceServiceGroups.AllServices.map { "${it.getName()} = ${it.isEnabled(this)}" }
        timber.log.Timber.i("Device service settings: ${statuses.joinToString(", ")}")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The new intent replaces the stored one, so `onResume`, which runs after this, passes it
        // to `executeIntent`.
        setIntent(intent)
    }

    /**
     * The first group of extras is checked in priority order, and only one of START_SEARCH,
     * DOWNLOAD_MAP, MOVE_MAP or START_TRACKING acts. FROM_NOTIFICATION and CAIRN_STARTED are
     * handled independently afterwards. The stored intent is then replaced with an empty one, so
     * later resumes do not repeat the action.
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
            // The extra must be Gson-encoded `LatLngBounds` JSON. A missing value leaves the map
            // where it is.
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
            val cairn = cyvoDor.activeCairn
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
        val safetyContacts = cyvoDor.activeCairn?.safetyContacts ?: listOf()
        var phoneNumbers: String = ""
        for (sc in safetyContacts) {
            if (sc.phoneNumber != "")
                phoneNumbers += sc.phoneNumber + ","
        }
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
        // Plain-text share with a fixed subject, shown through the system chooser so the user
        // picks the app.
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
        // Stays empty when there is no check-in date or `dueBackTimeDay` returns null, so the
        // message still formats.
        var timeDayStr = ""
        val checkInDate = cyvoDor.activeCairn?.checkInDate
        if (checkInDate != null) {
            val cairn = cyvoDor.activeCairn
            if (cairn != null) {
                val dueBackTimeDay = cairn.dueBackTimeDay(this)
                if (dueBackTimeDay != null) {
                    timeDayStr = dueBackTimeDay
                    // todo: phone numbers in the message should all be clickable
                }
            }
        }

        val destinationName = cyvoDor.activeCairn?.destination?.name

        // Each call to cyvoDor.activeCairn reads the value again. If the active cairn
        // changes between these reads, the fields can come from different cairns.
        val builder = Phrase.from(getResources(), R.string.smsStartCairnMessage)
            .put("destination", destinationName)
            .put("time_day", timeDayStr)
            .put("message", cyvoDor.activeCairn?.message)
            .put("locate_url", cyvoDor.activeCairn?.getLocateUrl(this))
        return builder.format().toString()
    }

    fun moveMap(bounds: LatLngBounds) {
        // Any selection and search label are cleared before the camera eases to the bounds, with
        // 240 scaled padding on each side.
        val padding = cyvoDor.scalePadding(240, this)
        deselectWaypoint()

        clearSearchText()

        Timber.i( "move camera for MOVE_MAP intent")
        mapboxMap?.easeCamera(
            CameraUpdateFactory.newLatLngBounds(bounds, padding, padding, padding, padding),
            ANIMATION_DELAY,
            OnFinishedOrCancel { })
    }

    /**
     * Looks through the downloaded regions for the matching id. A match is stored in
     * `offlineRegion` and shown by moving the map to its bounds. A listing error does nothing.
     */
    private fun loadOfflineRegion(intentID: Long) {
        cyvoDor.offlineMapsManager.getListOfMaps { offlineRegions: Array<OfflineRegion>?, error: String? ->
            if (error == null) {
                offlineRegions?.forEach {
                    if (it.id == intentID) {
                        offlineRegion = it
                        // Assumes each matching region uses a tile-pyramid definition; the cast
                        // fails for any other definition type.
                        val definition =
                            it.definition as OfflineTilePyramidRegionDefinition
                        val bounds = definition.bounds
                        moveMap(bounds)
                    }
                }
            }
        }
    }

    /**
     * Marks the screen active and syncs `isTracking` before anything reads them. The pending
     * intent runs before the buttons, maps, callout, route, coverage and tracking views are
     * refreshed. The tracking timer restarts only while a track exists, and cairn-related work
     * runs only with an active cairn. Layout and the what's-new card wait for the map.
     */
    override fun onResume() {
        super.onResume()
        cyvoDor.billingManager.checkForSubscriptionUpdateIfNeeded()
        MyLog.i("MainActivity", "onResume", this)
        active = true
        isTracking = cyvoDor.trackRecorder.state != TrackRecorderState.NoTrack
        refreshMapType()
        unitLayerUpdater?.checkForUnitChange(this)
        renderedTrackManager.onResume()
        showEndTripSpinner = false
        executeIntent(intent)
        locationSystem.onResume()
        cyvoDor.setCairnStateChangeDelegate(this)
        userSettings.setUnitPreference(this)

        mapView.onResume()
        refreshButtonStates()
        refreshOfflineMaps()

        refreshWaypointOptionsView()
        refreshCallout()
        refreshRoute()
        requestMapLocationUpdates()
        refreshCellCoverageFiltering()
        refreshTracking()
        if (cyvoDor.trackRecorder.state != TrackRecorderState.NoTrack) {
            startTrackingTimer()
        }
        refreshCairnDots()
        cyvoDor.serverNoteManager.delegate = this

        promptToTrack()

        if (cyvoDor.activeCairn != null) {
            cyvoDor.attemptPendingCairnUpdate(cyvoDor.activeCairn!!)
            scheduleOverdueButtonCheck()
        }

        cyvoDor.tripManager.sendPendingEdits()

        MyLog.i("MainActivity", "onResume calling uploadTracks", this)
        cyvoDor.tripManager.uploadTracks(this)

        // Runs once the map is ready, when view heights and the UI settings used by
        // `moveBottomControls` are available.
        mapView.getMapAsync {
            repositionBottomControls()
            this.setUpWhatsNew()
        }
    }


    /**
     * The "got it" button stores `CAIRN_WHATS_NEW_ALERT` under `LAST_WHATS_NEW_ALERT_DISPLAYED`
     * before dismissing. Other ways of closing the dialog store nothing.
     */
    private fun showWhatsNewAlert() {
        val alertDialog = Dialog(this)
        alertDialog.setContentView(R.layout.cairn_alert_layout)
        val titleTextView = alertDialog.findViewById(R.id.title) as TextView
        titleTextView.text = getString(R.string.whats_new_tracking_title)
        val messageTextView = alertDialog.findViewById(R.id.message) as TextView
        messageTextView.text = getString(R.string.whats_new_tracking_message)
        alertDialog.findViewById<Button>(R.id.button1).setText(R.string.button_got_it)
        alertDialog.findViewById<Button>(R.id.button1).setOnClickListener {
            alertDialog.context.stringPref.set(
                "LAST_WHATS_NEW_ALERT_DISPLAYED",
                CAIRN_WHATS_NEW_ALERT
            )
            alertDialog.dismiss()
        }
        alertDialog.findViewById<LinearLayout>(R.id.button2Layout).visibility = View.GONE
        alertDialog.findViewById<LinearLayout>(R.id.button3Layout).visibility = View.GONE

        alertDialog.show()
    }

    private fun refreshCellCoverageFilteringDelayed() {
        // Applies the filter again 700 ms later on the calling thread's looper.
        Handler().postDelayed({
            refreshCellCoverageFiltering()
        }, 700)
    }

    /**
     * True when the filter hides no-coverage dots, or when it applies a non-empty carrier list.
     * For example, two carriers with `applyCarrierList` false and dots shown give false. A missing
     * stored filter also gives false.
     */
    private fun isFilteringCellCoverage(): Boolean {
        val cellCoverageFilter = objectPref.get<CellCoverageFilter>(
            CellCoverageFilterActivity.CARRIER_FILTER,
            CellCoverageFilter::class.java
        )
        if (cellCoverageFilter?.hideNoCoverageDots == true) {
            return true
        }
        val numberOfCarriers = cellCoverageFilter?.carrierList?.size ?: null
        if (numberOfCarriers != null && numberOfCarriers > 0 && cellCoverageFilter?.applyCarrierList == true) {
            return true
        }
        return false
    }

    private fun refreshCellCoverageFiltering() {
        // Uses a default `CellCoverageFilter` when none is stored, and applies it to the map
        // before the bar text is chosen.
        val cellCoverageFilter = objectPref.get<CellCoverageFilter>(
            CellCoverageFilterActivity.CARRIER_FILTER,
            CellCoverageFilter::class.java
        ) ?: CellCoverageFilter()
        cellCoverageFilter.apply(mapView)

        val numberOfCarriers = cellCoverageFilter.carrierList.size
        // With dots shown, the text depends on the count: 1 names the carrier, 2 names both, and
        // more than 2 gives the count. With 0 carriers the text is left as it was, and the bar is
        // hidden because `isFilteringCellCoverage` returns false.
        if (!cellCoverageFilter.hideNoCoverageDots) {
            if (numberOfCarriers > 2) {
                val numberOfCarriersText =
                    Phrase.from(this, R.string.cell_coverage_filter_multiple_carriers)
                        .put("number", numberOfCarriers.toString())
                        .format().toString()
                coverageFilterBar.text = numberOfCarriersText
            } else if (numberOfCarriers == 1) {
                val oneCarrierText = Phrase.from(this, R.string.cell_coverage_filter_one_carrier)
                    .put("carrier", carrierCodeToDisplayName(cellCoverageFilter.carrierList[0]))
                    .format().toString()
                coverageFilterBar.text = oneCarrierText
            } else if (numberOfCarriers == 2) {
                val twoCarrierText = Phrase.from(this, R.string.cell_coverage_filter_two_carriers)
                    .put("a", carrierCodeToDisplayName(cellCoverageFilter.carrierList[0]))
                    .put("b", carrierCodeToDisplayName(cellCoverageFilter.carrierList[1]))
                    .format().toString()
                coverageFilterBar.text = twoCarrierText
            }
        } else {
            // With dots hidden, the text covers no carriers or an unapplied list, one named
            // carrier, or a count for more than one.
            if (numberOfCarriers == 0 || !cellCoverageFilter.applyCarrierList) {
                coverageFilterBar.text =
                    getString(R.string.cell_coverage_filter_hide_coverage_dots)
            } else if (numberOfCarriers == 1) {
                val oneCarrierText =
                    Phrase.from(this, R.string.cell_coverage_filter_hide_coverage_dots_carrier)
                        .put("carrier", carrierCodeToDisplayName(cellCoverageFilter.carrierList[0]))
                        .format().toString()
                coverageFilterBar.text = oneCarrierText
            } else if (numberOfCarriers > 1) {
                val multipleCarrierText = Phrase.from(
                    this,
                    R.string.cell_coverage_filter_hide_coverage_dots_multiple_carriers
                )
                    .put("number", numberOfCarriers)
                    .format().toString()
                coverageFilterBar.text = multipleCarrierText
            }
        }
        // Visibility is decided separately, after the text, and posted to the UI thread.
        refreshFilteringBarVisibility()
    }

    private fun refreshFilteringBarVisibility() {
        // The bar shows only while a filter is in effect, no track is being recorded and the
        // download box is closed. For example, filtering during a recorded track hides it.
        runOnUiThread {
            val isFilteringCellCoverage = isFilteringCellCoverage()
            val isTracking = cyvoDor.trackRecorder.state != TrackRecorderState.NoTrack
            if (isFilteringCellCoverage && !isTracking && !isSettingDownloadingMapBounds) {
                coverageFilterBar.visibility = View.VISIBLE
            } else {
                coverageFilterBar.visibility = View.GONE
            }
        }

    }

    private fun refreshRoute() {
        // A forced-origin zoom wins over a current-location zoom. Each flag is cleared as it is
        // used.
        if (zoomMapToPaddedRouteOnResume) {
            zoomMapToPaddedRoute()
            zoomMapToPaddedRouteOnResume = false
        } else if (zoomMapToCurrentLocation) {
            zoomMapToCurrentLocation = false
            enableLocationPlugin()
        }
    }

    private fun refreshTracking() {
        // Reads the recorder, not `isTracking`.
        val isTracking =
            cyvoDor.trackRecorder.state != TrackRecorderState.NoTrack
        val savingTrack = saveTrackDialog?.view?.visibility == View.VISIBLE
        // Tracking controls are not shown while the save-track dialog is visible, so finishing a
        // track does not bring the controls back.
        if (isTracking && !savingTrack) {
            showTrackingUI()
        }
        updateActiveTrackingRoute()
    }

    private fun refreshCairnDots() {
        cyvoDor.let {
            // Dots are drawn only with an active cairn. `resetAfterEndTrip` removes them.
            if (it.activeCairn != null) {
                drawCairnDots()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        Timber.d("onStop")
        MyLog.i("MainActivity", "onStop", this)
        mapView.onStop()
        locationSystem.onStop()
        // The offline listener added in `onStart` is removed here, so download callbacks stop
        // while the screen is not visible.
        offlinePlugin?.removeOfflineDownloadStateChangeListener(this)
        println("offline maps: remove listener")

        this.removeLocationUpdates()
    }

    /**
     * Stops everything that updates this screen: the map, location system, cairn state delegate,
     * location updates, the pending end-cairn reply, the tracking timer and the server note
     * delegate. `active` is cleared before the track renderer pauses.
     */
    override fun onPause() {
        super.onPause()
        MyLog.i("MainActivity", "onPause", this)
        mapView.onPause()
        locationSystem.onPause()
        cyvoDor.removeCairnChangeStateDelegate(this)
        removeLocationUpdates()
        endCairnResponseHandler?.stopHandlingResponse()
        stopTrackingTimer()
        cyvoDor.serverNoteManager.delegate = null
        active = false
        renderedTrackManager.onPause()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Location updates are removed again in case `onStop` did not run; the flag makes the
        // repeat call harmless.
        removeLocationUpdates()
        mapView.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        // Two-argument variant called for persistable state. It saves only the MapView state and
        // does not touch the `MAPBOX_STATE` preference.
        mapView.onSaveInstanceState(outState)
    }

    fun refreshOfflineMaps() {
        println("refreshing offline maps")
        this.mapboxMap?.let {
            // Only runs once a map exists. It redraws downloaded-region boxes and then asks the
            // manager to delete extra offline maps.
            cyvoDor.offlineMapsManager.updateDownloadedMapBoxes(it, this)
            cyvoDor.offlineMapsManager.deleteExtraOfflineMaps()
        }
    }

    fun getMapVersionFromPreferences(): MapVersion {
        // Any stored value other than "satellite", including none, selects the current topo
        // version.
        val styleURL = stringPref.get("MAP_STYLE_PREF") as String?

        if (styleURL != "satellite") {
            return MapVersion.currentTopo
        }
        return MapVersion.currentSatellite
    }

    /**
     * Satellite uses the preference version. Topo prefers `downloadedRegionMapVersion`. When
     * offline, viewing a topo version that is not the downloaded region's, and either no topo
     * style has loaded or the loaded one is older, the callback waits for the offline map
     * versions. Otherwise it is called at once. An `Error` during the check is printed and the
     * callback is called immediately.
     */
    fun calculateMapVersion(mapboxMap: MapboxMap, callback: (MapVersion) -> Unit) {
        var mapVersion = getMapVersionFromPreferences()
        var viewingMapVersion = mapVersion

        //use the map version from the downloaded region, but only if you are viewing topo
        if (mapVersion.isSatellite) {
            viewingMapVersion = mapVersion
        } else {
            viewingMapVersion = downloadedRegionMapVersion ?: viewingMapVersion
        }

        //offline and the viewed topo version is newer than the latest loaded style:
        //wait for the map versions before calling back
        var shouldFetch = false
        try {
            if (viewingMapVersion.isTopo && viewingMapVersion !== downloadedRegionMapVersion && !hasInternet) {
                val lastMapStyleURL =
                    StyleHelper.getFrom(mapboxMap).getLatestTopoMapStyleLoaded(this)
                // For example, a loaded style of value 3 and a viewed version of value 5 makes the
                // method wait for the map version list.
                if (lastMapStyleURL === null || lastMapStyleURL.value < viewingMapVersion.value) {
                    shouldFetch = true
                    val versionRef = Ref.ObjectRef<MapVersion>()
                    versionRef.element = viewingMapVersion
                    // `versionRef` carries the chosen version into the callback, which can compare
                    // it with the downloaded versions.
                    initialOfflineDownloads.getMapVersions(CalculateMapVersionCallback(versionRef, callback))
                }
            }
        } catch (error: Error) {
            println("Ignore error calculating style: $error")
        }
        if (!shouldFetch) {
            callback(viewingMapVersion)
        }
    }

    fun _refreshMapTypeWithMap(mapboxMap: MapboxMap) {
        // The style switch itself happens in `RefreshMapTypeWithMapCallback` once the version is
        // known.
        this.calculateMapVersion(mapboxMap, RefreshMapTypeWithMapCallback(this, mapboxMap))
    }

    fun setUpDroppedPinSymbolManager(mapboxMap: MapboxMap, style: Style) {
        // Overlap is allowed so the pin stays visible over other symbols. The star image is added
        // to this style under the name that `addTemporaryPin` uses, so this must run again for
        // each new style.
        val droppedPinManager = SymbolManager(mapView, mapboxMap, style)
        droppedPinManager.iconAllowOverlap = true
        style.addImage(
            "wp_selected_star",
            BitmapFactory.decodeResource(this.getResources(), R.drawable.wp_selected_star)
        )
        this.droppedPinManager = droppedPinManager
    }

    fun refreshMapType() {
        mapView.getMapAsync { mapboxMap: MapboxMap ->
            _refreshMapTypeWithMap(mapboxMap)
        }
    }

    // Supports rate prompt

    fun promptForRating() {

        runOnUiThread {
            // The prompt builder is posted to the UI thread with at least 1 day between prompts
            // and 3 triggers before the first. Success, the congrats dialog, short-track discard
            // and the started alert all count as triggers.
            AppRatePrompt(this)
                .setminDaysBetweenPrompts(1)
                .setMinTriggersUntilPrompt(3)
                .init(this)
        }

    }

    /**
     * Clears the selection, opens the search views and focuses the SearchView. A real query on the
     * label is copied back into the field, while the "this spot" label resets the list and label.
     * Location follow is turned off and the map faces north.
     */
    fun showSearchUI() {
        deselectWaypoint()
        toggleSearchUI(true)
        var searchView = searchView as SearchView
        searchView.setIconified(false)
        tipFragment?.hide()
        whatsNewFragment?.hide()
        if (searchText.text != getString(R.string.search_hint)) {
            if (searchText.text == getString(R.string.waypoint_this_spot)) {
                loadRecentlyUsedWaypoints()
                clearSearchText()
            } else {
                searchView.setQuery(searchText.text,false)
            }
        }
        updateLocationComponentOptions(false)
        resetToNorth(null)
    }

    /**
     * Despite the list names, the first list becomes visible when `show` is true, and the second
     * list (label and icon) becomes invisible. Closing reverses both. The coverage details
     * fragment is always hidden first.
     */
    fun toggleSearchUI(show: Boolean) {
        cellCoverageFragment?.view?.visibility = View.INVISIBLE
        (searchView as SearchView).visibility = if (show) View.VISIBLE else View.GONE
        val viewsToHide = listOf(searchResultsRecyclerView, backArrow, searchErrorMessage)
        for (view in viewsToHide) {
            view.visibility = if (show) View.VISIBLE else View.INVISIBLE
        }
        val viewsToShow = listOf(searchText, searchIcon)
        for (view in viewsToShow) {

            if (view == notifyButton && show) {
                println("(button) hiding the notify button")
            }
            if (view == notifyButton && !show) {
                println("(button) showing the notify button")

            }

            view.visibility = if (show) View.INVISIBLE else View.VISIBLE
        }
        if (cyvoDor.trackRecorder.state != TrackRecorderState.NoTrack) {
        }

        if(!show) {
            (searchView as SearchView).onActionViewCollapsed()
        }
    }

    fun hideSearchUI() {
        // Collapses the SearchView a second time after `toggleSearchUI(false)` has already
        // collapsed it.
        toggleSearchUI(false)
        (searchView as SearchView).onActionViewCollapsed()
    }

    /**
     * While a download is running, asking to open the box either opens the downloads screen (same
     * location) or shows an alert (online or offline wording), and returns. Otherwise it swaps the
     * search and map controls for the download box, fits the box when opening, and restores the
     * controls when closing. Waypoint selection is off while the box is open.
     */
    fun toggleDownloadMapUI(show: Boolean) {
        if (show && cyvoDor.offlineMapsManager.activelyDownloading) {
            if (waypointSystem?.selected == cyvoDor.offlineMapsManager.downloadLocation) {
                val mapDownloadsIntent = Intent(this, MapDownloadsActivity::class.java)
                startActivity(mapDownloadsIntent)
                return
            } else {
                if (hasInternet) {
                    showAlert(R.string.error_download_map_active_already_title,
                        R.string.error_download_map_active_already, this)
                } else {
                    showAlert(R.string.error_download_map_active_already_title,
                        R.string.error_download_map_active_already_no_internet, this)
                }
                return
            }
        }

        cellCoverageFragment?.view?.visibility = View.INVISIBLE
        downloadMapControls.visibility = if (show) View.VISIBLE else View.INVISIBLE
        downloadMapResizeableBox.visibility = if (show) View.VISIBLE else View.INVISIBLE
        whatsNewFragment?.hide()

        val viewsToHide = listOf(
            searchText, searchIcon, hamburger, currentLocation, toolbar, searchBar
        )

        for (view in viewsToHide) {
            if (view == notifyButton && show) {
                println("(button) hiding the notify button")
            }
            if (view == notifyButton && !show) {
                println("(button) showing the notify button")
            }
            view.visibility = if (show) View.INVISIBLE else View.VISIBLE
        }

        // Opening hides the notify button and coverage bar. Closing shows them again, except while
        // a track is recorded, when both stay invisible.
        for (view in listOf(notifyButton, coverageFilterBar)) {

            if (view == notifyButton && !show) {
                if (cyvoDor.trackRecorder.state != TrackRecorderState.NoTrack) {
                    view.visibility = View.INVISIBLE
                    continue
                }
            }

            if (view == coverageFilterBar) {
                if (!show) {
                    if (cyvoDor.trackRecorder.state != TrackRecorderState.NoTrack) {
                        view.visibility = View.INVISIBLE
                        continue
                    }
                }
            }

            view.visibility = if (show) {
                View.INVISIBLE
            } else {
                View.VISIBLE
            }
        }

        // Opening always hides the tracking panels. Closing shows them only during a recorded
        // track and leaves them as they are otherwise.
        for (view in listOf(trackingControlsLayout, trackingStatsLayout)) {
            if (show) {
                view.visibility = View.INVISIBLE
                continue
            }

            if (cyvoDor.trackRecorder.state != TrackRecorderState.NoTrack) {
                view.visibility = View.VISIBLE
            }
        }

        if (show) {
            waypointDetailsFragment?.animateOut()
        } else {
            waypointDetailsFragment?.animateIn()

            // Closing without an active cairn hides the notify button, even though it was just
            // made visible above.
            if (cyvoDor.activeCairn == null) {
                notifyButton.visibility = View.INVISIBLE
            }

            downloadMapResizeableBox.visibility = View.INVISIBLE
        }

        // The box is drawn when opening. When closing, the coverage bar's visibility is
        // re-evaluated, because it depends on the box being closed.
        if (show) {
            drawDownloadMapBox()
        } else {
            refreshFilteringBarVisibility()
        }

        waypointSystem?.selectionEnabled = !show
    }

    fun clearSearchText() {
        val searchText = searchText as TextView
        // The hint text doubles as the "empty" state. `showSearchUI` compares the label with it to
        // tell whether a real query is showing.
        searchText.text = getString(R.string.search_hint)
    }

    /**
     * Picks the bounds: an area uses its own bounds, a route uses the padded route bounds, and
     * otherwise a square of `DOWNLOAD_MAP_DEFAULT_SIZE` miles is used. The camera turns north for
     * 875 ms, then eases to the bounds for 875 ms while a matching animator moves the box every
     * frame, so the box tracks the map.
     */
    fun drawDownloadMapBox() {
        val selected = waypointSystem?.selected
        downloadBounds = null
        // With nothing selected the bounds stay null, and the box position update returns early.
        selected ?: return

        downloadBounds = selected.getBoundsInMiles(DOWNLOAD_MAP_DEFAULT_SIZE)

        if (selected.isArea) {
            downloadBounds = selected.areaBounds
        } else {
            if (routeSystem?.route != null) {
                routeSystem?.route?.let {
                    downloadBounds = defaultDownloadBoundsForRoute(it)
                }
            }
        }

        val mapPadding = cyvoDor.scalePadding(240, this)

        downloadBounds?.let { bounds ->
            val position = CameraPosition.Builder()
                .bearing(0.0)
                .build()

            mapboxMap?.let {
                it.easeCamera(CameraUpdateFactory.newCameraPosition(position), ANIMATION_DELAY / 2, OnFinishedOrCancel {
                    mapboxMap?.easeCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapPadding), ANIMATION_DELAY / 2)

                    // Keep the box over the bounds while the camera moves
                    val animator = ValueAnimator.ofFloat(0f, 1f)
                    animator.duration = ANIMATION_DELAY / 2L
                    animator.addUpdateListener {
                        updateDownloadMapBoxPosition()
                    }
                    animator.start()
                })
            }
        }
    }

    fun downloadBoundsTooBig() : Boolean {
        // Estimates tiles from zoom 0 to 14 for the bounds. After rounding, any count over
        // `OfflineMapsManager.MAXIMUM_TILE_COUNT` is too big. Null bounds count as not too big.
        downloadBounds?.let {
            val numTiles = it.estimateTileCount(0, 14)
            if (Math.round(numTiles) > OfflineMapsManager.MAXIMUM_TILE_COUNT) {
                return true
            }
            return false
        }
        return false
    }

    /**
     * Projects the bounds to a screen rectangle. The outer box is inflated by the width of
     * `marginSpacerNe` so the corner handles sit outside the outline. The inner rectangle matches
     * the bounds exactly. Too many tiles turns the border and handles red; otherwise they are
     * green.
     */
    fun updateDownloadMapBoxPosition() {
        val bounds = downloadBounds ?: return
        val rect = mapboxMap?.projection?.toScreenLocation(bounds)?.toIntRect()
        if (rect != null) {
            val inflatedRect = rect.inflated(marginSpacerNe.width)
            (downloadMapResizeableBox.layoutParams as FrameLayout.LayoutParams).setTo(inflatedRect)
            // Assigning the same params object again makes the view pick up the changed size and
            // position.
            downloadMapResizeableBox.layoutParams = downloadMapResizeableBox.layoutParams
            (downloadMapRectangle.layoutParams as ConstraintLayout.LayoutParams).setSize(rect)
            downloadMapRectangle.layoutParams = downloadMapRectangle.layoutParams
        }
        val handles = listOf(nwHandle, neHandle, swHandle, seHandle)

        if (downloadBoundsTooBig()) {
            downloadMapRectangle.setBackgroundResource(R.drawable.download_map_red_border)
            handles.forEach { it.setImageResource(R.drawable.offline_map_handle_red) }
        } else {
            handles.forEach { it.setImageResource(R.drawable.offline_map_handle) }
            downloadMapRectangle.setBackgroundResource(R.drawable.download_map_green_border)
        }
    }

    fun onClickFilterCoverage(view: View) {
        val intent = Intent(this, CellCoverageFilterActivity::class.java)
        startActivity(intent)
    }

    fun onClickDownloadMapAreaButton(view : View) {

        // Users without premium access go to the subscription screen, tagged "download_map".
        // Premium users need both a selected waypoint and box bounds, or nothing happens.
        if (cyvoDor.hasAccessToPremiumFeatures()) {

            waypointSystem?.let {
                it.selected?.let { selected ->
                    downloadBounds?.let { bounds ->
                        downloadMapWithBounds(selected, bounds)
                    }
                }
            }

        } else {
            val premiumFeaturesIntent = Intent(this, SubscriptionWallActivity::class.java)
            premiumFeaturesIntent.putExtra("ATTEMPT", "download_map")
            startActivity(premiumFeaturesIntent)
        }
    }

    fun onClickDownloadMapXButton(view : View) {
        toggleDownloadMapUI(false)
    }

    fun onClickSearchView(view: View) {
        showSearchUI()
    }

    fun onClickSearchCancel(view: View) {
        // An empty query also resets the label to the hint. A non-empty one leaves the label as it
        // was.
        if ((searchView as SearchView).query.length < 1) {
            clearSearchText()
        }
        hideSearchUI()
    }

    fun onClickCurrentLocation(view: View) {
        whatsNewFragment?.hide()

        val currentLocationServices = DeviceServiceGroups.CurrentLocationServices
        // The location work runs only after the required device services are confirmed.
        // `ZoomToCurrentLocationOnAway` handles the case where the user leaves to change settings.
        DeviceServiceGroups.promptForServices(currentLocationServices, this, {
            enableLocationPlugin()
            PowerSaverOffForCurrentLocation().showSnackBarIfDisabled(this)
        }, ZoomToCurrentLocationOnAway)

    }

    fun onClickHamburgerMenu(view : View) {
        // The details menu is collapsed so it is not left open when the user returns from
        // settings.
        waypointDetailsFragment?.collapseMenu()
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    fun onCLickCancelElevationDetails(view: View) {
        val layout = findViewById<ConstraintLayout>(R.id.elevationDetails)
        layout.visibility = View.GONE
    }

    /**
     * An end already pending offers retry options. Offline, the user is offered to end the trip as
     * pending. Online, the end must be confirmed first.
     */
    fun promptEndCairn() {
        whatsNewFragment?.hide()
        if (cyvoDor.activeCairnState == CairnState.PendingEnd) {
            showPendingEndTripOptionsDialog()
        }
        else if (!this.hasInternet) {
            promptPendingEndTrip()
        }
        else {
            showConfirmationDialog(R.string.end_cairn_confirmation_title, this)
        }
    }

    // User is trying to cancel an active Cairn that is pending start
    fun promptCancelPendingStart() {
        // Confirming ends the cairn without waiting for the reply, cancels the pending-start
        // overdue notification, resets the screen and logs the cancel. The success alert is shown
        // even when no cairn was active.
        whatsNewFragment?.hide()
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.cairn_alert_layout)
        dialog.findViewById<TextView>(R.id.title).setText(R.string.cancel_trip)
        val message = dialog.findViewById<TextView>(R.id.message)
        message.visibility = View.GONE
        dialog.findViewById<Button>(R.id.button1).setText(R.string.cancel_trip_button)
        dialog.findViewById<Button>(R.id.button1).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    // End the Cairn and cancel the overdue alert
                    val cairn = cyvoDor.activeCairn
                    if (cairn != null) {
                        cyvoDor.endCairn { _, _ -> }
                        CairnNotificationManager.cancelPendingStartOverdueNotification(this@MainActivity)
                        resetAfterEndTrip(cairn)
                        cyvoDor.logEvent(
                            "Cairn Activity",
                            "Cancel Cairn",
                            "Pending"
                        )
                    }
                    dialog.dismiss()
                    showAlert(
                        getString(R.string.pending_start_cancel_success),
                        "",
                        this@MainActivity
                    )
                }
            }
        )
        dialog.findViewById<Button>(R.id.button2).setText(R.string.button_no)
        dialog.findViewById<Button>(R.id.button2).setOnClickListener {
            dialog.dismiss()
        }
        val layout = dialog.findViewById<LinearLayout>(R.id.button3Layout)
        layout.visibility = View.GONE
        dialog.show()
    }

    /**
     * With an active cairn, the button cancels a pending start or ends the trip. Without one it
     * acts as a search entry: the label and selection are cleared and search opens.
     */
    fun onClickNotifyButton(view: View) {
        whatsNewFragment?.hide()
        if (cyvoDor.activeCairn != null) {
            if (cyvoDor.activeCairnState == CairnState.PendingStart) {
                promptCancelPendingStart()
            }
            else {
                promptEndCairn()
            }
        }
        else {
            clearSearchText()
            deselectWaypoint()
            onClickSearchView(view)
        }
    }

    private fun hasInternetConnection() : Boolean {
        // Shows the airplane-mode alert when offline with airplane mode on, or the plain
        // no-internet alert when offline otherwise. The return value is the connection state read
        // again after the alert.
        if (this.airplaneModeOn && !this.hasInternet) {
            showAlert(R.string.error_airplane_mode_title,
                R.string.error_no_internet, this)
        }
        else if (!this.hasInternet) {
            showAlert(R.string.error_no_internet_title,
                R.string.error_no_internet, this)
        }
        return this.hasInternet
    }

    fun showAlert(errorTitle: Int, errorMessage: Int, context: Context) {
        val title = context.getString(errorTitle)
        val message = context.getString(errorMessage)
        showAlert(title, message, context)
    }

    /**
     * An empty message hides the message view, so a title-only alert has no blank gap. Only the OK
     * button is shown.
     */
    private fun showAlert(title: String, message: String, context: Context) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.cairn_alert_layout)
        dialog.findViewById<TextView>(R.id.title).text = title
        if (message == "") {
            val message = dialog.findViewById<TextView>(R.id.message)
            message.visibility = View.GONE
        }
        else{
            dialog.findViewById<TextView>(R.id.message).text = message
        }
        dialog.findViewById<Button>(R.id.button1).setText(R.string.dialog_OK)
        dialog.findViewById<Button>(R.id.button1).setOnClickListener {
            dialog.dismiss()
        }
        val button2Layout = dialog.findViewById<LinearLayout>(R.id.button2Layout)
        button2Layout.visibility = View.GONE
        val button3Layout = dialog.findViewById<LinearLayout>(R.id.button3Layout)
        button3Layout.visibility = View.GONE
        dialog.show()
    }

    // Without internet the user is offered to end the trip as pending
    private fun promptPendingEndTrip() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.cairn_alert_layout)
        dialog.findViewById<TextView>(R.id.title).setText(R.string.pending_end_trip_title)
        dialog.findViewById<TextView>(R.id.message).text = getString(R.string.pending_end_trip_message)
        dialog.findViewById<Button>(R.id.button1).setText(R.string.pending_end_trip_start_pending_button)
        dialog.findViewById<Button>(R.id.button1).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    dialog.dismiss()
                    cyvoDor.endCairn { _, _ -> }
                    cancelNotificationsRefreshUI()
                }
            }
        )
        dialog.findViewById<Button>(R.id.button2).setText(R.string.dialog_cancel)
        dialog.findViewById<Button>(R.id.button2).setOnClickListener {
            dialog.dismiss()
        }
        val layout = dialog.findViewById<LinearLayout>(R.id.button3Layout)
        layout.visibility = View.GONE
        dialog.show()
    }

    /**
     * On success with an active cairn, it shows congrats, opens the end SMS and resets the screen.
     * On failure, a timeout alert appears only if the spinner was showing, then notifications and
     * buttons are refreshed. The spinner stops in every case.
     */
    private fun endCairn() {
        DebugLogger.logWithCairnIds("clicked end cairn", this)
        endCairnResponseHandler = cyvoDor.endCairn { success, message ->
            if (success) {
                val cairn = cyvoDor.activeCairn
                if (cairn != null) {
                    showCongratsDialog(R.string.dialog_congrats_title, R.string.dialog_congrats, this)
                    launchSMS(cairn)
                    resetAfterEndTrip(cairn)
                }
            } else {
                if (showEndTripSpinner) {
                    showAlert(R.string.end_trip_timeout, R.string.end_trip_timeout_message, this)
                }
                cancelNotificationsRefreshUI()
            }
            stopEndTripSpinner()
        }
    }

    /**
     * Shown when a pending start is confirmed and cannot be dismissed by tapping outside.
     * Overdue-only cairns get no message. Otherwise more than one contact shows "your safety
     * circle", and a single contact shows the first contact's display name.
     */
    private fun pendingCairnStarted() {
        cyvoDor.activeCairn?.let { cairn ->
            val pendingCairnAlert = Dialog(this)
            pendingCairnAlert.setContentView(R.layout.cairn_alert_layout)
            pendingCairnAlert.setCancelable(false)
            pendingCairnAlert.findViewById<TextView>(R.id.title).text =
                getString(R.string.pending_start_confirmed_trip)
            if (!cairn.overdueOnly) {
                if (cairn.safetyContacts.size > 1) {
                    val formattedString = Phrase.from(resources, R.string.pending_start_confirmed)
                        .put("contact", getString(R.string.your_safety_circle))
                        .format()
                        .toString()
                    pendingCairnAlert.findViewById<TextView>(R.id.message).text =
                        formattedString
                } else {
                    val formattedString = Phrase.from(resources, R.string.pending_start_confirmed)
                        .put("contact", cairn.safetyContacts[0].displayName)
                        .format()
                        .toString()
                    pendingCairnAlert.findViewById<TextView>(R.id.message).text =
                        formattedString
                }
            } else {
                pendingCairnAlert.findViewById<TextView>(R.id.message).visibility =
                    View.GONE
            }
            pendingCairnAlert.findViewById<Button>(R.id.button1).setText(R.string.dialog_OK)
            pendingCairnAlert.findViewById<Button>(R.id.button1).setOnClickListener {
                pendingCairnAlert.dismiss()
            }
            val layout = pendingCairnAlert.findViewById<LinearLayout>(R.id.button2Layout)
            layout.visibility = View.GONE
            val button3Layout =
                pendingCairnAlert.findViewById<LinearLayout>(R.id.button3Layout)
            button3Layout.visibility = View.GONE
            pendingCairnAlert.show()
        }
    }

    /**
     * Shown when a pending end completes and cannot be dismissed outside the OK button.
     * Overdue-only cairns mention contacts only if overdue, and regular cairns always do. More
     * than one contact uses the plural text, otherwise the first contact is named. OK also resets
     * the screen for the ended cairn.
     */
    private fun pendingCairnEnded() {
        cyvoDor.activeCairn?.let { cairn ->
            val pendingCairnAlert = Dialog(this)
            pendingCairnAlert.setContentView(R.layout.cairn_alert_layout)
            pendingCairnAlert.setCancelable(false)
            pendingCairnAlert.findViewById<TextView>(R.id.title).text =
                getString(R.string.pending_end_trip_trip_ended)
            if (cairn.overdueOnly) {
                if (cairn.isOverdue) {
                    if (cairn.safetyContacts.size > 1) {
                        pendingCairnAlert.findViewById<TextView>(R.id.message).text =
                            getString(R.string.pending_end_trip_trip_ended_message_multiple)
                    } else {
                        val formattedString = Phrase.from(
                            resources, R.string.pending_end_trip_trip_ended_message
                        )
                            .put("contact", cairn.safetyContacts[0].displayName)
                            .format()
                            .toString()
                        pendingCairnAlert.findViewById<TextView>(R.id.message).text =
                            formattedString
                    }
                } else {
                    // If not overdue, we simply inform the user that the trip has ended
                    pendingCairnAlert.findViewById<TextView>(R.id.message).visibility =
                        View.GONE
                }
            } else if (cairn.safetyContacts.size > 1) {
                pendingCairnAlert.findViewById<TextView>(R.id.message).text =
                    getString(R.string.pending_end_trip_trip_ended_message_multiple)
            } else {
                val formattedString = Phrase.from(
                    resources, R.string.pending_end_trip_trip_ended_message
                )
                    .put("contact", cairn.safetyContacts[0].displayName)
                    .format()
                    .toString()
                pendingCairnAlert.findViewById<TextView>(R.id.message).text =
                    formattedString
            }
            pendingCairnAlert.findViewById<Button>(R.id.button1).setText(R.string.dialog_OK)
            pendingCairnAlert.findViewById<Button>(R.id.button1).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        pendingCairnAlert.cancel()
                        resetAfterEndTrip(cairn)
                    }
                }
            )
            val layout = pendingCairnAlert.findViewById<LinearLayout>(R.id.button2Layout)
            layout.visibility = View.GONE
            val button3Layout =
                pendingCairnAlert.findViewById<LinearLayout>(R.id.button3Layout)
            button3Layout.visibility = View.GONE
            pendingCairnAlert.show()
        }
    }

    private fun getSMSSafetyContacts(cairn: NotificationCairn) : List<SafetyContact> {
        // Keeps only contacts whose phone number is not an empty string, in their original order.
        val smsContacts = mutableListOf<SafetyContact>()

        for (contact in cairn.safetyContacts) {
            if (contact.phoneNumber != "")
                smsContacts.add(contact)
        }
        return smsContacts
    }

    override fun onDelayedEndCairnSuccess() : Boolean {
        // Update UI
        runOnUiThread(object : Runnable {
            override fun run() {
                stopEndTripSpinner()
                pendingCairnEnded()
            }
        })
        return true
    }

    override fun onPendingStartCairnSuccess() : Boolean {
        runOnUiThread(object : Runnable {
            override fun run() {
                pendingCairnStarted()
            }
        })
        return true
    }

    fun cancelNotificationsRefreshUI() {
        // Refreshes the details panel, cancels trip and device-service notifications, then updates
        // the notify button.
        refreshWaypointOptionsView()
        cancelTripNotifications()
        cancelDeviceServiceNotifications()
        refreshButtonStates()
    }

    private fun launchSMS(completedCairn: NotificationCairn) {
        // The end SMS goes out for regular cairns always, and for overdue-only cairns only when
        // overdue. For example, an overdue-only cairn that checked in on time sends nothing.
        if (!completedCairn.overdueOnly || completedCairn.isOverdue) {
            val smsMessage = constructEndCairnSMSMessage(completedCairn)
            launchEndCairnSMSApp(smsMessage, completedCairn)
        }
    }

    private fun resetAfterEndTrip(completedCairn: NotificationCairn) {
        // The button is set to default before the notification refresh, which then recomputes it
        // from the current cairn state.
        setNotifyButtonToDefault()
        cancelNotificationsRefreshUI()
        CairnDotsManager.hideCairnDots(findViewById<MapView>(R.id.mapView))
        refreshWaypointOptionsView()
        DebugLogger.logWithCairnIds("Checked in", this)
        var waypointName = ""
        // The event value repeats the destination name, for example "Half Dome, Half Dome". It is
        // empty when there is no destination.
        if (completedCairn.destination != null) {
            val name = completedCairn.destination?.name
            waypointName = "$name, $name"
        }
        cyvoDor.logEvent(
            "Cairn Activity",
            "Check-in Cairn",
            waypointName
        )
    }

    /**
     * Sends to every contact with a non-empty number in one `smsto:` URI, each number followed by
     * a comma. With none, it returns. If no app can handle the intent, an alert explains that the
     * end message was not sent.
     */
    private fun launchEndCairnSMSApp(smsMessage: String?, cairn: NotificationCairn) {
        val smsIntent = Intent(Intent.ACTION_SENDTO)

        var contactPhoneNumbers = ""
        for (contact in cairn.safetyContacts) {
            if (contact.phoneNumber != "") {
                contactPhoneNumbers += contact.phoneNumber + ","
            }
        }

        if (contactPhoneNumbers == "") return

        smsIntent.data = Uri.parse("smsto:$contactPhoneNumbers")
        smsIntent.putExtra("sms_body", smsMessage)
        smsIntent.putExtra("exit_on_sent", true)

        try {
            startActivity(smsIntent)
        } catch (e: ActivityNotFoundException) {
            // Show an alert if no app is available to send a message.
            val dialog = Dialog(this)
            dialog.setContentView(R.layout.cairn_alert_layout)
            val title = dialog.findViewById<View>(R.id.title) as TextView
            title.text = getString(R.string.no_sms_app_title)
            val message = dialog.findViewById<View>(R.id.message) as TextView
            message.text = getString(R.string.no_sms_app_cairn_ended)
            dialog.findViewById<View>(R.id.button1).setOnClickListener {
                dialog.dismiss()
            }
            (dialog.findViewById<View>(R.id.button1) as Button).setText(R.string.button_got_it)
            val dialogButton2Layout = dialog.findViewById<View>(R.id.button2Layout) as LinearLayout
            dialogButton2Layout.visibility = View.GONE

            val dialogButton3Layout = dialog.findViewById<View>(R.id.button3Layout) as LinearLayout
            dialogButton3Layout.visibility = View.GONE

            dialog.show()
        }

    }

    private fun constructEndCairnSMSMessage(cairn: NotificationCairn): String {
        // The message is filled with the destination name and the cairn's locate URL from the
        // `smsEndCairnMessage` template.
        return Phrase.from(this.resources, R.string.smsEndCairnMessage)
            .put("destination", cairn.destination?.name)
            .put("locate_url", cairn.getLocateUrl(this))
            .format()
            .toString()
    }

    private fun cancelDeviceServiceNotifications() {
        val deviceServicesGroup = DeviceServiceGroups.CairnServices
        DeviceServiceGroups.cancelNotifications(deviceServicesGroup, this)
    }

    // Cancels notifications at trip-end.
    private fun cancelTripNotifications() {
        // The due-soon alarm is always cancelled. The sunset alarm stays while a track is still
        // being recorded.
        cancelDueSoonNotification()
        // If there's no track being recorded, then the sunset notification can be cancelled.
        if (cyvoDor.trackRecorder.state == TrackRecorderState.NoTrack) {
            cancelSunsetNotification()
        }
    }

    private fun cancelDueSoonNotification() {
        // A receiver instance is created only to get its class for the explicit intent.
        val dueSoonIntent = Intent(this, NotificationDueSoonReceiver().javaClass)
        cancelScheduledNotfication(dueSoonIntent)
    }

    private fun cancelSunsetNotification() {
        val sunsetIntent = Intent(this, NotificationSunsetReceiver().javaClass)
        cancelScheduledNotfication(sunsetIntent)
    }

    /**
     * The sunset alarm is kept while a cairn is active, because trip notifications still need it.
     * Distance notifications always end.
     */
    private fun cancelTrackingNotifications() {
        if (cyvoDor.activeCairn == null) {
            cancelSunsetNotification()
        }
        CairnNotificationManager.endDistanceNotifications(this)
    }

    /**
     * `AlarmManager.cancel` removes an alarm whose PendingIntent matches, meaning an equal intent
     * and the same request code. This works only for alarms scheduled with request code 0 and the
     * same receiver class.
     */
    private fun cancelScheduledNotfication(notificationIntent: Intent) {
        val cancelAlarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val cancelPendingIntent = PendingIntent.getBroadcast(this,
            0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        cancelAlarmManager.cancel(cancelPendingIntent)
    }

    private fun toggleSpinnerVisibility(showSpinner: Boolean) {
        // The button is disabled while the spinner shows. Its label is saved and blanked so the
        // spinner is not drawn over text, and the saved label is put back when the spinner hides.
        findViewById<Button>(R.id.notifyButton).isEnabled = !showSpinner

        if (showSpinner) {
            findViewById<ProgressBar>(R.id.endCairnSpinner).visibility = View.VISIBLE
            notifyButtonText = findViewById<Button>(R.id.notifyButton).text
            findViewById<Button>(R.id.notifyButton).text = ""
        } else {
            findViewById<Button>(R.id.notifyButton).text = notifyButtonText
            findViewById<ProgressBar>(R.id.endCairnSpinner).visibility = View.GONE
        }
    }

    private fun showCongratsDialog(dialogTitle: Int, dialogMessage: Int, context: Context) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.cairn_alert_layout)

        val title = dialog.findViewById<View>(R.id.title) as TextView
        title.setText(dialogTitle)

        val message = dialog.findViewById<View>(R.id.message) as TextView
        message.setText(dialogMessage)

        (dialog.findViewById<View>(R.id.button1) as Button).setText(R.string.dialog_OK)
        // OK also counts as a rating trigger.
        dialog.findViewById<View>(R.id.button1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.dismiss()
                promptForRating()
            }
        })
        val dialogButton2Layout = dialog.findViewById<View>(R.id.button2Layout) as LinearLayout
        dialogButton2Layout.visibility = View.GONE

        val dialogButton3Layout = dialog.findViewById<View>(R.id.button3Layout) as LinearLayout
        dialogButton3Layout.visibility = View.GONE

        dialog.show()
    }

    private fun showPendingEndTripOptionsDialog() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.cairn_alert_layout)

        val title = dialog.findViewById<View>(R.id.title) as TextView
        title.setText(R.string.still_pending_end_trip_title)

        val message = dialog.findViewById<View>(R.id.message) as TextView
        message.text = getString(R.string.still_pending_end_trip_message)

        (dialog.findViewById<View>(R.id.button1) as Button).setText(R.string.dialog_OK)
        dialog.findViewById<View>(R.id.button1).setOnClickListener { dialog.dismiss() }
        // "Try now" is offered only when online. It starts the spinner before `endCairn`, so a
        // failure can show the timeout alert.
        if (hasInternet) {
            (dialog.findViewById<View>(R.id.button2) as Button).setText(
                R.string.still_pending_end_trip_try_now_button
            )
            dialog.findViewById<View>(R.id.button2).setOnClickListener {
                startEndTripSpinner()
                endCairn()
                dialog.dismiss()
            }
        } else {
            val dialogButton2Layout = dialog.findViewById<View>(R.id.button2Layout) as LinearLayout
            dialogButton2Layout.visibility = View.GONE
        }

        val dialogButton3Layout = dialog.findViewById<View>(R.id.button3Layout) as LinearLayout
        dialogButton3Layout.visibility = View.GONE

        dialog.show()
    }

    private fun showConfirmationDialog(dialogTitle: Int, context: Context) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.cairn_alert_layout)

        val title = dialog.findViewById<View>(R.id.title) as TextView
        title.setText(dialogTitle)

        val message = dialog.findViewById<View>(R.id.message) as TextView
        message.visibility = View.GONE

        (dialog.findViewById<View>(R.id.button1) as Button).setText(R.string.yep_end_trip)
        // Offline confirmation switches to the pending-end dialog. Online confirmation ends the
        // cairn. The spinner flag is set in both cases, so `showEndTripSpinner` is true when the
        // end reply arrives.
        dialog.findViewById<View>(R.id.button1).setOnClickListener {
            if (!this@MainActivity.hasInternet) {
                promptPendingEndTrip()
            } else {
                endCairn()
            }
            startEndTripSpinner()
            dialog.dismiss()
        }

        (dialog.findViewById<View>(R.id.button2) as Button).setText(R.string.dialog_cancel)
        dialog.findViewById<View>(R.id.button2).setOnClickListener { dialog.dismiss() }

        val dialogButton3Layout = dialog.findViewById<View>(R.id.button3Layout) as LinearLayout
        dialogButton3Layout.visibility = View.GONE

        dialog.show()
    }

    private fun startEndTripSpinner() {
        // The flag is set before refreshing, because `refreshButtonStates` reads it to show the
        // spinner.
        showEndTripSpinner = true
        refreshButtonStates()
    }

    private fun stopEndTripSpinner() {
        showEndTripSpinner = false
        refreshButtonStates()
    }

    private fun refreshWaypointOptionsView() {
        // Returns when nothing is selected. The panel also stays untouched while the download box
        // is open, so it does not reappear over the box.
        if (waypointSystem?.selected == null) {
            return
        }
        if (!isSettingDownloadingMapBounds) {
            val cairn = cyvoDor.activeCairn
            waypointDetailsFragment?.updateAndShow(cairn, waypointSystem, routeSystem, userSettings.units,
                if (userLocation != null) userLocation!!.asLatLng else null)
        }
    }

    internal val isSettingDownloadingMapBounds: Boolean get() {
        // The download box counts as open exactly when its controls layout is VISIBLE.
        return findViewById<ConstraintLayout>(R.id.downloadMapControls).visibility == View.VISIBLE
    }

    /**
     * With an active cairn, the states are checked in order: pending start or awaiting a start
     * response, then pending end, then overdue, then active. Without a cairn the button shows its
     * default. The label is stored only after it is set, so the spinner restores the current text
     * instead of an older one.
     */
    private fun refreshButtonStates() {
        val activeCairn = cyvoDor.activeCairn
        // Copied into a local before the branches, so the spinner state used at the end matches
        // the flag at the start of this call.
        val showEndTripSpinner = showEndTripSpinner

        if (activeCairn != null) {
            if (cyvoDor.activeCairnState != CairnState.PendingStart &&
                    cyvoDor.activeCairnState != CairnState.AwaitingStartResponse) {
                if (cyvoDor.activeCairnState == CairnState.PendingEnd) {
                    setNotifyButtonToPendingEnd()
                } else if (activeCairn.isOverdue) {
                    setNotifyButtonToOverdue()
                } else {
                    setNotifyButtonToActiveCairn(activeCairn)
                }
            } else {
                setNotifyButtonToPendingStart()
            }
        } else {
            setNotifyButtonToDefault()
        }
        notifyButtonText = findViewById<Button>(R.id.notifyButton).text
        toggleSpinnerVisibility(showEndTripSpinner)
    }

    private fun setNotifyButtonToDefault() {
        // The default label and white background, used with no active cairn.
        findViewById<Button>(R.id.notifyButton).text = getString(R.string.notify_my_safety_circle2)
        findViewById<Button>(R.id.notifyButton).setBackgroundResource(R.drawable.button_white)
    }

    private fun setNotifyButtonToActiveCairn(activeCairn: NotificationCairn) {
        // Controls are repositioned first, because an active cairn changes where the notify button
        // sits.
        repositionBottomControls()
        // Shows the end-trip label with the due-back time on a second line, on a green background.
        findViewById<Button>(R.id.notifyButton).text = styleButtonText(getString(R.string.button_end_trip),
            activeCairn.dueBackString(this))
        findViewById<Button>(R.id.notifyButton).setBackgroundResource(R.drawable.button_green_best)
    }

    private fun setNotifyButtonToOverdue() {
        repositionBottomControls()
        // Shows the end-trip label with an overdue subtitle, on a red background.
        findViewById<Button>(R.id.notifyButton).text = styleButtonText(getString(R.string.button_end_trip),
            getString(R.string.button_overdue))
        findViewById<Button>(R.id.notifyButton).setBackgroundResource(R.drawable.button_red)
    }

    private fun setNotifyButtonToPendingStart() {
        // A pending start is red with an overdue subtitle once past due, and green with the
        // standard subtitle otherwise.
        repositionBottomControls()
        val activeCairn = cyvoDor.activeCairn
        if (activeCairn != null && activeCairn.isOverdue) {
            findViewById<Button>(R.id.notifyButton).setBackgroundResource(R.drawable.button_red)
            findViewById<Button>(R.id.notifyButton).text = styleButtonText(
                getString(R.string.pending_start_trip_button),
                getString(R.string.pending_start_notification_overdue_title))
        } else {
            findViewById<Button>(R.id.notifyButton).setBackgroundResource(R.drawable.button_green_best)
            findViewById<Button>(R.id.notifyButton).text = styleButtonText(
                getString(R.string.pending_start_trip_button),
                getString(R.string.pending_start_trip_button_subtext))
        }
    }

    private fun setNotifyButtonToPendingEnd() {
        // A pending end is red with an overdue title once past due, and green with the pending-end
        // title otherwise. Both use the pending-end subtitle.
        repositionBottomControls()
        val activeCairn = cyvoDor.activeCairn
        if (activeCairn != null && activeCairn.isOverdue) {
            findViewById<Button>(R.id.notifyButton).setBackgroundResource(R.drawable.button_red)
            findViewById<Button>(R.id.notifyButton).text = styleButtonText(
                getString(R.string.button_overdue),
                getString(R.string.pending_end_trip_button_subtext))
        } else {
            findViewById<Button>(R.id.notifyButton).setBackgroundResource(R.drawable.button_green_best)
            findViewById<Button>(R.id.notifyButton).text = styleButtonText(
                getString(R.string.pending_end_trip_button),
                getString(R.string.pending_end_trip_button_subtext))
        }
    }

    /**
     * The second part is styled from index `firstLine.length`, which includes the line break, to
     * the end, in a lighter font at 90 percent size. For example, "End" plus "Due 5pm" styles
     * indices 3 through 10.
     */
    private fun styleButtonText(firstLine: String, secondLine: String): SpannableStringBuilder {
        val buttonText = SpannableStringBuilder("""$firstLine
$secondLine""")
        val nexaLightFont = ResourcesCompat.getFont(this, R.font.nexa_light)
        buttonText.setSpan(
            CustomTypefaceSpan(nexaLightFont),
            firstLine.length,
            buttonText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        buttonText.setSpan(
            RelativeSizeSpan(0.9f),
            firstLine.length,
            buttonText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return buttonText
    }

    /**
     * Recording a track, a first launch, or having seen the card already all hide it and mark it
     * seen. Only a later launch that has not seen it shows the card, once, and marks it seen
     * before showing.
     */
    private fun setUpWhatsNew() {
        if (isTracking) {
            // Don't show what's new slider for tracking actions

            boolPref.set("SEEN_WHATS_NEW_TRACKING", true)
            whatsNewFragment?.hide()
            return
        }

        if (boolPref.get("FIRST_LAUNCH") == true) {
            // this is the first time the user's launched the app since installing,
            // so don't show any what's new information
            boolPref.set("FIRST_LAUNCH", false)
            boolPref.set("SEEN_WHATS_NEW_TRACKING", true)
            whatsNewFragment?.hide()
            return
        }

        if (boolPref.get("SEEN_WHATS_NEW_TRACKING") == true) {
            // the user has already seen what's new
            whatsNewFragment?.hide()
            return
        }

        // If we're here, then haven't interacted with the whats new content yet.
        boolPref.set("SEEN_WHATS_NEW_TRACKING", true)
        whatsNewFragment?.show()
    }

    private fun setUpTip() {
        // The tip is shown once. The seen flag is set right after showing, so the next launch
        // hides it.
        if (boolPref.get("SEEN_TIP_MAIN_MAP") == true) {
            // User's already seen the main map tip before.

            tipFragment?.view?.visibility = View.INVISIBLE
            return
        }

        // First time on the main map, show the tip.

        tipFragment?.showTip(getString(R.string.tip_main_map), true, false)
        boolPref.set("SEEN_TIP_MAIN_MAP", true)
    }

    /**
     * Each query uses the session's active token. Only successful predictions reach
     * `completionHandler`; failures are printed, and the handler is never called for them.
     */
    @SuppressLint("MissingPermission")
    internal fun findGoogleSearchLocations(searchString: String, completionHandler: (List<AutocompletePrediction>) -> Unit) {
        val request = FindAutocompletePredictionsRequest.builder()
            .setSessionToken(placesSessionManager.activeToken)
            .setQuery(searchString)
            .build()

        placesClient?.let {
            val predictionsTask = it.findAutocompletePredictions(request)

            predictionsTask.addOnSuccessListener { response ->
                completionHandler(response.autocompletePredictions)
            }

            predictionsTask.addOnFailureListener { exception ->
                exception.printStackTrace()
            }
        }
    }

    private fun hideCarrierDetails() {
        // Hides the cell coverage details fragment. Intent actions call this before changing the
        // map.
        cellCoverageFragment?.view?.visibility = View.INVISIBLE
    }


    private fun showCairnStartedAlert() {
        // If any contact lacks a phone number, the title says the start went by email and lists
        // those contacts. Otherwise, with location permission, a title-only alert lists every
        // contact as messaged by SMS. The rating prompt counts in either case.
        val cyvoDor = this.cyvoDor
        val childContacts = cyvoDor.activeCairn?.safetyContacts ?: emptyList()

        val noPhoneNumberContacts = ArrayList<SafetyContact>()
        for (contact in childContacts) {
            if (contact.phoneNumber == "") noPhoneNumberContacts.add(contact)
        }

        if (noPhoneNumberContacts.size > 0) {
            val title = getString(R.string.cairn_email_started_title)
            val contactsList = cyvoDor.listOutSafetyContactsCommaSeparated(noPhoneNumberContacts)
            val fullMessage = Phrase.from(resources, R.string.cairn_email_started_message)
                .put("contacts", contactsList)
                .format()
                .toString()
            showAlert(title, fullMessage, this)
        } else if (locationServicesEnabled()) {
            val contactsList = cyvoDor.listOutSafetyContactsCommaSeparated(childContacts)
            val fullMessage = Phrase.from(resources, R.string.cairn_sms_started_message)
                .put("contacts", contactsList)
                .format()
                .toString()
            showAlert(fullMessage, "", this)
        }

        promptForRating()
    }

    private fun locationServicesEnabled(): Boolean {
        // Checks only whether location permissions are granted, not whether device location is
        // turned on.
        return PermissionsManager.areLocationPermissionsGranted(this)
    }

    internal fun startCairnDestinationMapDownload() {
        // Returns without an active cairn destination.
        val destination = cyvoDor.activeCairn?.destination ?: return

        val padding = cyvoDor.scalePadding(240, this)
        val bounds = getDownloadBoundsForWaypoint(destination)


        // A bearing-only camera position turns the map north for 875 ms first.
        // `DrawDownloadMapBoxAction` then shows the box over the same bounds with the given
        // padding.
        val tempCameraPosition = CameraPosition.Builder().bearing(0.0).build()

        mapboxMap?.easeCamera(
            CameraUpdateFactory.newCameraPosition(tempCameraPosition),
            ANIMATION_DELAY / 2,
            OnFinishedOrCancel(DrawDownloadMapBoxAction(bounds, this, padding)))

        // The download starts right away, without waiting for the camera animation to finish.
        downloadMapWithBounds(destination, bounds)
    }


    private fun downloadMapWithBounds(waypoint: Waypoint, downloadBounds: LatLngBounds) {
        // Without a map the flag is set and the download is not started here. A successful start
        // closes the box.
        if (mapboxMap == null) {
            // wait until the map has been initialized
            downloadDestinationMap = true
            return
        }

        val started = cyvoDor.offlineMapsManager.startOfflineMapDownload(waypoint, downloadBounds, this)
        if (started) {
            toggleDownloadMapUI(false)
        }
    }



    // Configuration for downloading maps for waypoints.
    fun getDownloadBoundsForWaypoint(waypoint: Waypoint): LatLngBounds {
        val route = routeSystem?.route

        if (route != null) {
            // download the entire route, plus a little bit of padding
            return defaultDownloadBoundsForRoute(route)
        } else if (waypoint.isArea) {
            return waypoint.areaBounds
        } else {
            return waypoint.getBoundsInMiles(DOWNLOAD_MAP_DEFAULT_SIZE)
        }
    }

    fun defaultDownloadBoundsForRoute(route: Route): LatLngBounds {
        // The route bounds are expanded by 50 percent before `evenedOut(66.0)` is applied.
        return route.bounds.expandedByPercent(50.0).evenedOut(66.0)
    }

    /**
     * Missing elevations show as 0. With units "miles", both values are converted from meters to
     * feet. `toInt` truncates, so 1000.0 m becomes 3280.84 and shows as "3280 ft".
     */
    fun updateElevationDetails() {
        findViewById<TextView>(R.id.destinationLabel).text = waypointSystem?.selected?.name
        findViewById<TextView>(R.id.destinationLatLong).text = waypointSystem?.selected?.latLng?.latitude.toString() + ", " + waypointSystem?.selected?.latLng?.longitude.toString()
        findViewById<TextView>(R.id.originLabel).text = waypointSystem?.routeSystem?.originName
        findViewById<TextView>(R.id.originLatLong).text = waypointSystem?.routeSystem?.origin?.latLng?.latitude.toString() + ", " + waypointSystem?.routeSystem?.origin?.latLng?.longitude.toString()

        var destinationElevation : Double? = waypointSystem?.selected?.elev
        var originElevation : Double? = waypointSystem?.routeSystem?.origin?.elev

        if (destinationElevation == null) destinationElevation = 0.0
        if (originElevation == null) originElevation = 0.0

        var units = "m"

        if (userSettings.units == "miles") {
            destinationElevation *= 3.28084
            originElevation *= 3.28084

            units = "ft"
        }

        findViewById<TextView>(R.id.destinationElevation).text = destinationElevation.toInt().toString() + " " + units
        findViewById<TextView>(R.id.originElevation).text = originElevation.toInt().toString() + " " + units
    }

    private fun showTrackingUI() {
        // Does nothing while the download box is open, so the tracking panels do not cover it.
        if (findViewById<ConstraintLayout>(R.id.downloadMapControls).visibility == View.VISIBLE) return

        findViewById<LinearLayout>(R.id.trackingStatsLayout).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.trackingControlsLayout).visibility = View.VISIBLE

        val trackRecorder = cyvoDor.trackRecorder

        // A paused track gets the paused layout without animation. Otherwise the pause button
        // shows and the resume and finish controls hide.
        if (trackRecorder.state == TrackRecorderState.Paused) {
            showTrackingPausedUI(false)
        } else {
            hideTrackingPausedUI()
        }

        repositionBottomControls()
    }

    private fun updateTrackTotals() {
        // Returns when the screen is inactive or no track exists. Distance and elevation changes
        // are formatted in the user's unit system.
        if (!active) return

        val track = cyvoDor.trackRecorder.activeTrack ?: return

        val unitSystem = GetUnitSystem(userSettings.units)

        findViewById<TextView>(R.id.distanceLabel)?.text = unitSystem.formatDistance(track.stats.distance)
        findViewById<TextView>(R.id.elevationDownLabel)?.text = unitSystem.formatElevationChange(track.stats.down)
        findViewById<TextView>(R.id.elevationUpLabel)?.text = unitSystem.formatElevationChange(track.stats.up)
    }

    internal fun updateActiveTrackingRoute() {
        // The track line is redrawn before the totals, and only while the screen is active.
        if (!active) return

        renderedTrackManager.updateActiveTrack()
        updateTrackTotals()
    }

    internal fun drawCairnDots() {
        CairnDotsManager.drawCairnDots(findViewById(R.id.mapView))
    }

    private fun hideTrackingPausedUI() {
        findViewById<ImageButton>(R.id.pauseButton).visibility = View.VISIBLE

        findViewById<Button>(R.id.resumeButton).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.stoppedLabel).visibility = View.INVISIBLE
        findViewById<Button>(R.id.finishButton).visibility = View.INVISIBLE
    }

    /**
     * With animation, only the stopped label fades in; the finish button is moved by
     * `animateFinishButton`. Without animation, the label and finish button show at once, and the
     * finish button is shifted left by the pause button's layout width plus 12 px.
     */
    private fun showTrackingPausedUI(animate: Boolean) {

        val pauseButton = findViewById<ImageButton>(R.id.pauseButton)
        pauseButton.visibility = View.INVISIBLE
        val resumeButton = findViewById<Button>(R.id.resumeButton)
        resumeButton.visibility = View.VISIBLE

        if (animate) {

            fadeIn(findViewById<TextView>(R.id.stoppedLabel))
        } else {
            findViewById<TextView>(R.id.stoppedLabel).visibility = View.VISIBLE
            findViewById<Button>(R.id.finishButton).visibility = View.VISIBLE
            findViewById<Button>(R.id.resumeButton).setText(R.string.button_resume_tracking)
            val pauseButtonWidth = (findViewById<ImageButton>(R.id.pauseButton).layoutParams as ConstraintLayout.LayoutParams).width
            findViewById<Button>(R.id.finishButton).translationX = -(pauseButtonWidth + 12).toFloat()
        }
    }

    /**
     * Makes the view visible when the fade starts. The other callbacks are empty.
     */
    private class FadeInListener internal constructor(private val view: View): Animator.AnimatorListener {

        override fun onAnimationRepeat(animation: Animator) { }

        override fun onAnimationEnd(animation: Animator) { }

        override fun onAnimationCancel(animation: Animator) { }

        override fun onAnimationStart(animation: Animator) {
            view.visibility = View.VISIBLE
        }

    }

    /**
     * Sets INVISIBLE when the fade ends, so a fully transparent view stops taking touches.
     */
    private class FadeOutListener internal constructor(private val view: View): Animator.AnimatorListener {

        override fun onAnimationStart(animation: Animator) { }

        override fun onAnimationCancel(animation: Animator) { }

        override fun onAnimationEnd(animation: Animator) {
            view.visibility = View.INVISIBLE
        }

        override fun onAnimationRepeat(animation: Animator) { }

    }

    fun fadeIn(view: View) {
        // Alpha starts at 0 so the view fades in from fully transparent over 400 ms.
        view.visibility = View.VISIBLE
        view.alpha = 0.0f
        view.visibility = View.VISIBLE
        view.animate()?.setDuration(400)?.alpha(1.0f)?.setListener(FadeInListener(view))
    }

    fun fadeOut(view: View) {
        // Alpha starts at 1, and the view goes INVISIBLE through `FadeOutListener` after 400 ms.
        view.alpha = 1.0f
        view.animate()?.setDuration(400)?.alpha(0f)?.setListener(FadeOutListener(view))
    }


    /**
     * The finish button slides left, the recorder pauses and the clock stops. The paused layout
     * then fades in, and the location notification is posted once so it shows the paused state.
     */
    fun onClickPauseTracking(view: View) {

        animateFinishButton(true)

        this.cyvoDor.trackRecorder.pauseTracking()

        this.stopTrackingTimer()

        this.showTrackingPausedUI(true)

        CairnNotificationManager.notify(CairnNotificationManager.LOCATION_NOTIFICATION_ID, CairnNotificationManager.createLocationNotification(this),this)
    }


    /**
     * The stopped label fades out, the resume label is blanked and the finish button slides back.
     * The recorder resumes and the one-second clock restarts.
     */
    fun onClickResumeTracking(view: View) {

        fadeOut(findViewById<TextView>(R.id.stoppedLabel))
        findViewById<Button>(R.id.resumeButton).text = ""
        animateFinishButton(false)

        this.cyvoDor.trackRecorder.resumeTracking()
        this.startTrackingTimer()
    }

    /**
     * Panels fade, the recorder pauses and the clock stops. A long-enough track opens the save
     * dialog with a suggested name; a short one is discarded and counts toward a rating.
     * Notifications end, the map drops GPS following and faces north.
     */
    fun onClickFinishTracking(view: View) {

        fadeOut(findViewById<LinearLayout>(R.id.trackingStatsLayout))
        fadeOut(findViewById<ConstraintLayout>(R.id.trackingControlsLayout))

        isTracking = false
        this.cyvoDor.trackRecorder.pauseTracking()
        this.stopTrackingTimer()

        if (!trackIsTooShort()) {
            // Resize mode lets the window shrink around the keyboard, so the trip-name field in
            // the save dialog stays visible.
            this@MainActivity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            val track = this.cyvoDor.trackRecorder.activeTrack
            if (track != null) {
                val tripName = suggestedTripName(track.data.name)
                saveTrackDialog?.showSave(this, tripName, FinishTrackingCallback(this, track))
            }
        } else {
            this.cyvoDor.trackRecorder.discardActiveTrack {
                this.onTrackStatusChange()
            }
            promptForRating()
        }

        cancelTrackingNotifications()
        updateActiveTrackingRoute()
        this.updateLocationComponentOptions(false)

        this.resetToNorth(null)
    }

    /**
     * Suggested starting text for the trip name field when finishing a track.
     *
     * Preference order:
     *  1. Name of the currently selected waypoint
     *  2. Name of the active Cairn destination
     *  3. The given track name
     */
    private fun suggestedTripName(autoGeneratedName: String): String {

        waypointSystem?.selected?.name?.let { return it }

        cyvoDor.activeCairn?.destination?.name?.let { return it }

        return autoGeneratedName
    }

    /**
     * Refreshes the active track on the map, the filtering bar and the bottom controls.
     */
    internal fun onTrackStatusChange() {
        updateActiveTrackingRoute()
        refreshFilteringBarVisibility()
        repositionBottomControls()
    }

    /**
     * The local named `duration` holds the track distance in meters. For example, 49.5 m is too
     * short for a normal user, but never too short for an admin.
     */
    private fun trackIsTooShort(): Boolean {
        val duration = cyvoDor.trackRecorder.activeTrack?.stats?.distance ?: 0.0
        val isTooShort = duration < MIN_TRACK_METERS
        return if (isTooShort && cyvoDor.userManager.user?.isAdmin == true) {
            false
        } else {
            isTooShort
        }
    }

    /**
     * Moves the finish button left by the pause button's width plus 12 px, or back to 0. When it
     * returns, the finish button hides, the pause button shows again and the resume button is
     * removed from layout with its label reset.
     */
    private fun animateFinishButton(moveToTheLeft: Boolean) {

        findViewById<Button>(R.id.finishButton).visibility = View.VISIBLE

        val translationFactor = if (moveToTheLeft) {
            -(findViewById<ImageButton>(R.id.pauseButton).width + 12).toFloat()
        } else {
            0f
        }

        val animation = ObjectAnimator.ofFloat(findViewById<Button>(R.id.finishButton), "translationX", translationFactor) //move finish button to the left so that it replaces the pause button.
        animation.duration = 1200L * 10
        animation.start()
        animation.setFinishListener {
            if (!moveToTheLeft) {
                findViewById<Button>(R.id.finishButton).visibility = View.INVISIBLE
            }
            if (!moveToTheLeft) {
                findViewById<ImageButton>(R.id.pauseButton).visibility = View.VISIBLE
                findViewById<Button>(R.id.resumeButton).visibility = View.GONE
                findViewById<Button>(R.id.resumeButton).setText(R.string.button_resume_tracking)
            }
        }

        animation.interpolator = DecelerateInterpolator(1.5f);
        animation.duration = 500
        animation.start()
    }

    /**
     * Posted to the UI thread. Recording a track uses layout 3 with the notify button hidden. An
     * active cairn or no selection uses layout 1 with the button shown. A selection with no cairn
     * uses layout 2 with the button hidden.
     */
    internal fun repositionBottomControls() {
        runOnUiThread {
            if (isTracking) {
                findViewById<Button>(R.id.notifyButton).visibility = View.INVISIBLE
                moveBottomControls(3)
            } else {
                if (cyvoDor.activeCairn != null) {
                    findViewById<Button>(R.id.notifyButton).visibility = View.VISIBLE
                    moveBottomControls(1)
                } else {
                    val waypointSystem = this.waypointSystem
                    if (waypointSystem?.selected == null) {
                        findViewById<Button>(R.id.notifyButton).visibility = View.VISIBLE
                        moveBottomControls(1)
                    } else {
                        findViewById<Button>(R.id.notifyButton).visibility = View.INVISIBLE
                        moveBottomControls(2)
                    }
                }
            }
        }
    }

    /**
     * Moves the hamburger and location buttons to a y value for the chosen layout, and pushes the
     * attribution and logo up by a bottom margin. For example, in layout 1 with map height 2000,
     * notify 150, hamburger 120 and no filter offset, the hamburger goes to 1657.
     */
    private fun moveBottomControls(toPosition: Int) {

        val old = mapboxMap?.uiSettings?.attributionMarginLeft
        val oldlogoMargin = mapboxMap?.uiSettings?.logoMarginLeft
        val test = findViewById<TextView>(R.id.coverageFilterBar).height
        // Before layout the bar reports height 0, so the fixed fallback height is used.
        val coverageFilterBarHeight = if (test != 0) test else filterBarHeight
        // With a filter bar of 145, controls rise by 121 when a filter is shown, and not at all
        // otherwise.
        val coverageFilterBarOffset = if (isFilteringCellCoverage()) coverageFilterBarHeight - 24 else 0
        var newattributionMargin = 16

        if (toPosition == 1) {
            val a = findViewById<MapView>(R.id.mapView).height - findViewById<Button>(R.id.notifyButton).height - findViewById<ImageView>(R.id.hamburger).height - 73 - coverageFilterBarOffset
            val b = a - findViewById<ImageView>(R.id.currentLocation).height

            findViewById<ImageView>(R.id.hamburger).animate().y(a.toFloat())
            findViewById<ImageView>(R.id.currentLocation).animate().y(b.toFloat())

            animateWhatsNewFragment(a + findViewById<Button>(R.id.notifyButton).height)

            newattributionMargin = 16 + 69 + findViewById<Button>(R.id.notifyButton).height + abs(coverageFilterBarOffset)
        } else if (toPosition == 2) {
            val a = findViewById<ConstraintLayout>(R.id.MainConstraintLayout).height - findViewById<ImageView>(R.id.hamburger).height - 32 - coverageFilterBarOffset
            val b = a - findViewById<ImageView>(R.id.currentLocation).height

            findViewById<ImageView>(R.id.currentLocation).animate()?.setDuration(500)?.y(b.toFloat())
            findViewById<ImageView>(R.id.hamburger).animate()?.setDuration(500)?.y(a.toFloat())

            newattributionMargin = 16 + abs(coverageFilterBarOffset)
            animateWhatsNewFragment(a + findViewById<Button>(R.id.notifyButton).height)

            whatsNewFragment?.let { fragment ->
                fragment.view?.let { fragmentView ->
                    val newY = a - fragmentView.height + findViewById<Button>(R.id.notifyButton).height

                    fragmentView.animate()?.y(newY.toFloat())
                }
            }
        } else if (toPosition == 3) {
            // In tracking layout the controls sit just above the tracking panel, and the
            // attribution margin keeps its initial value of 16.
            val a = findViewById<MapView>(R.id.mapView).height - findViewById<ConstraintLayout>(R.id.trackingControlsLayout).height  - findViewById<ImageView>(R.id.hamburger).height
            val b = a - findViewById<ImageView>(R.id.currentLocation).height


            findViewById<ImageView>(R.id.hamburger).animate().y(a.toFloat())
            findViewById<ImageView>(R.id.currentLocation).animate().y(b.toFloat())
            println("new position is $a, mapView height = ${findViewById<MapView>(R.id.mapView).height}, trackingControlsLayout height = ${findViewById<ConstraintLayout>(R.id.trackingControlsLayout).height}, hamburger.height = ${findViewById<ImageView>(R.id.hamburger).height}, currentLocation.height = ${findViewById<ImageView>(R.id.currentLocation).height}")

        } else {
            // Any other layout number resets the bottom margin to 0 without moving views.
            newattributionMargin = 0
        }

        // Each left margin is kept at its old value. Only the bottom margin changes, and it is
        // skipped if UI settings were not available.
        if (old != null) {
            mapboxMap?.uiSettings?.setAttributionMargins(old, 0, 0, newattributionMargin)
        }
        if (oldlogoMargin != null) {
            mapboxMap?.uiSettings?.setLogoMargins(oldlogoMargin, 0, 0, newattributionMargin)
        }
    }

    // whats new fragment
    private fun animateWhatsNewFragment(withY: Int) {
        // Moves the card only while it is VISIBLE, placing its bottom edge at `withY`.
        val pinCardState = whatsNewFragment?.view?.visibility == View.VISIBLE
        if (pinCardState) {
            val fragmentY = withY - (whatsNewFragment?.view?.height ?: 0)
            whatsNewFragment?.view?.animate()?.y(fragmentY.toFloat())
        }
    }

    // track recording
    private fun promptToTrack() {
        // do not prompt to track if not logged in
        val loggedIn = (cyvoDor.userManager.user != null)
        // do not prompt to track if already tracking
        val isTracking = cyvoDor.trackRecorder.state != TrackRecorderState.NoTrack
        // The dialog appears only when the one-shot flag is set, a user is logged in and no track
        // is recorded. "Yes" starts tracking after the service check.
        if (promptTracking && loggedIn && !isTracking) {
            // display dialog
            val dialog = Dialog(this)
            dialog.setContentView(R.layout.cairn_alert_layout)
            dialog.findViewById<TextView>(R.id.title).setText(R.string.dialog_start_recording)
            val message = dialog.findViewById<TextView>(R.id.message)
            message.visibility = View.GONE
            dialog.findViewById<Button>(R.id.button1).setText(R.string.button_yes)
            dialog.findViewById<Button>(R.id.button1).setOnClickListener {
                startTrackingWithLocationCheck()
                dialog.dismiss()
            }
            dialog.findViewById<Button>(R.id.button2).setText(R.string.dialog_NO_THANKS)
            dialog.findViewById<Button>(R.id.button2).setOnClickListener(PromptToTrackDismissListener(dialog))
            dialog.findViewById<LinearLayout>(R.id.button3Layout).visibility = View.GONE
            dialog.show()
        }
        // The flag is cleared whether or not the dialog was shown, so each request prompts at most
        // once.
        promptTracking = false
    }

    private fun startTrackingWithLocationCheck() {
        // Tracking starts only after the required device services are confirmed.
        // `DeviceStateAwayListener` covers the user leaving to change settings.
        DeviceServiceGroups.promptForServices(DeviceServiceGroups.TrackingServices, this,
                { startTracking(); PowerSaverOffForCurrentLocation().showSnackBarIfDisabled(this) },
                DeviceStateAwayListener())
    }

    /**
     * With permission, it names the track after the cairn destination or "My Track", starts
     * recording, schedules the sunset alert, starts the clock, shows the controls and turns on GPS
     * following. Without permission, the start is deferred until a fix arrives after the request.
     */
    private fun startTracking() {
        if (locationServicesEnabled()) {
            PowerSaverOffForCurrentLocation().showSnackBarIfDisabled(this)
            isTracking = true
            val activeDestination = cyvoDor.activeCairn?.destination
            val nameOfTrack = activeDestination?.name ?: "My Track"
            MyLog.i("MainActivity", "START tracking: " + nameOfTrack, this)
            cyvoDor.trackRecorder.startTracking(nameOfTrack)

            NotificationScheduler.scheduleSunsetNotification(this)

            startTrackingTimer()
            showTrackingUI()
            enableLocationPlugin()
            updateLocationComponentOptions(true)

        } else {
            startTrackingNow = true
            permissionsManager = PermissionsManager(this)
            permissionsManager?.requestLocationPermissions(this)
        }
    }

    private fun startTrackingTimer() {
        // Each tick updates the clock text and the location notification, then schedules itself
        // 1000 ms later. `stopTrackingTimer` removes every pending tick.
        trackingTimerHandler.post(object : Runnable {
            override fun run() {
                updateTrackingClock()
                val notification = CairnNotificationManager.createLocationNotification(this@MainActivity)
                CairnNotificationManager.notify(CairnNotificationManager.LOCATION_NOTIFICATION_ID,
                        notification,
                        this@MainActivity)
                trackingTimerHandler.postDelayed(this, 1000)
            }
        })
    }

    private fun stopTrackingTimer() {
        trackingTimerHandler.removeCallbacksAndMessages(null)
    }

    fun updateTrackingClock() {
        val label = findViewById<TextView>(R.id.timeElapsedLabel)
        // With no active track the label is blank. Otherwise the track's duration is formatted as
        // elapsed time.
        val trackingMillis = cyvoDor.trackRecorder.activeTrack?.let { it.duration }
        val text = if (trackingMillis != null) trackingMillis.formatAsElapsedTime() else ""
        label.text = text
    }

    /** Once the check-in time of the active cairn has passed, call refreshButtonStates to
     *  update the display.  */
    private fun scheduleOverdueButtonCheck() {
        // Fires 100 ms after the check-in time so the button turns overdue on time. For example, a
        // check-in 60,000 ms away schedules a refresh in 60,100 ms.
        val time = cyvoDor.activeCairn?.checkInDateMs ?: return
        val now = System.currentTimeMillis()
        val delay = (time - now) + 100
        // A past check-in schedules nothing. `onResume` has already refreshed the buttons, which
        // then show overdue.
        if (delay < 0) {
            return
        }
        Handler(mainLooper).postDelayed({
            println("tm: overdue check timer firing")
            refreshButtonStates()
        }, delay)
    }

    override fun onExplanationNeeded(permissionsToExplain: List<String>) {}

    override fun onRouteChange(route: Route?) {}

    /**
     * Holds the map versions from the first downloaded-box update and queues callbacks that ask
     * for them before they exist.
     */
    class InitialOfflineDownloads {

        private var mapVersions: List<MapVersion>? = null
        private val callbacks = mutableListOf<(List<MapVersion>) -> Unit>()

        /**
         * The manager's callback stores the versions and then runs every queued request.
         */
        fun init(mapboxMap: MapboxMap, context: Context) {
            context.cyvoDor.offlineMapsManager
                    .updateDownloadedMapBoxesWithCallback(mapboxMap, context) {
                        this.mapVersions = it
                        doCallbacks()
                    }
        }

        /**
         * Synchronized with `addCallback`, so a callback queued during delivery waits for the
         * lock. It is called only after `mapVersions` is set, which the `!!` relies on.
         */
        @Synchronized private fun doCallbacks() {
            for (callback in callbacks) {
                callback(this.mapVersions!!)
            }
            callbacks.clear()
        }

        @Synchronized private fun addCallback(callback: (List<MapVersion>) -> Unit) {
            callbacks += callback
        }

        /**
         * The callback is always queued first. If versions are already known, the queue is flushed
         * at once. Otherwise it runs when `init` delivers them. For example, two early requests
         * both run on that single delivery.
         */
        fun getMapVersions(callback: (List<MapVersion>) -> Unit) {
            addCallback(callback)
            if (this.mapVersions != null) {
                doCallbacks()
            }
        }
    }

    enum class PaddingScaleOption {
        Smallest, Largest, Average, Horizontal, Vertical
    }
}
