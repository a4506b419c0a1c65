package com.cyvodor.cairn

import android.location.Location
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ItemTouchHelper
import com.cyvodor.cairn.database.model.Waypoint
import com.cyvodor.cairn.locationutil.LocationSystem
import com.cyvodor.cairn.traildb.TrailDB
import com.cyvodor.cairn.util.Commit
import com.cyvodor.cairn.util.GooglePlacesSessionManager
import com.cyvodor.cairn.util.RenderedTrackManager
import com.cyvodor.cairn.util.SearchWaypointItem
import com.cyvodor.cairn.util.UnitLayerUpdater
import com.cyvodor.cairn.util.UserSettings
import com.cyvodor.cairn.util.getBoolPref
import com.cyvodor.cairn.util.getCyvoDor
import com.google.android.libraries.places.api.net.PlacesClient
import com.mapbox.android.core.location.LocationEngine
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineProvider
import com.mapbox.android.core.location.LocationEngineRequest
import com.mapbox.android.core.location.LocationEngineResult
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.offline.offline.OfflineDownloadChangeListener
import com.mapbox.mapboxsdk.plugins.offline.offline.OfflinePlugin

class MainActivity : AppCompatActivity(), OfflineDownloadChangeListener, PermissionsListener, RouteChangeListener,
    WaypointFragmentDelegate, CellCoverageFragmentDelegate, SavePinFragmentDelegate,
    CairnStateChangeDelegate {
    /**
     * Companion fields are shared by every instance of this activity and outlive a recreated
     * activity within the same process.
     */
    companion object {
        private var placesClient: PlacesClient? = null
        private var trailDB: TrailDB? = null
        private var promptTracking: Boolean = false
        private var zoomMapToCurrentLocation = false
        private var routeSystem: RouteSystem? = null
        private var DOWNLOAD_MAP_DEFAULT_SIZE = 4.0
        private val placesSessionManager = GooglePlacesSessionManager()
        private var RECENTLY_USED_WAYPOINT_FILE = "recently_used_waypoints.json"
        private var SELECTED_WAYPOINT_PREF_KEY = "main_selected_waypoint"
        /**
         * These are fixed named places offered as search starting points; their coordinates are
         * latitude, longitude.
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

    private var active: Boolean = false
    private var endCairnResponseHandler: EndCairnResponseHandlerManager? = null
    private var isTracking = false
    private val trackingRenderMode = RenderMode.GPS
    private var notifyButtonText: CharSequence = ""
    private var downloadedRegionMapVersion: MapVersion? = null
    private var mapboxMap: MapboxMap? = null
    private var offlineRegion: OfflineRegion? = null
    internal var downloadDestinationMap = false
    internal var searchingGoogleNow = false
    private var pendingUserLocationZoom = false
    private var renderedTrackManager: RenderedTrackManager? = null
    private var waypointSystem: WaypointSystem? = null
    private var itemTouchHelper: ItemTouchHelper? = null

    private var startTrackingNow = false
    private var showEndTripSpinner = false
    /**
     * Google search is skipped for queries shorter than this many characters.
     */
    private val MIN_GOOGLE_SEARCH_QUERY_LENGTH = 5
    private var unitLayerUpdater: UnitLayerUpdater? = null
    private var offlinePlugin: OfflinePlugin? = null
    private var permissionsManager: PermissionsManager? = null
    private var locationEngine: LocationEngine? = null
    private val useWaypointSystem = true
    private val locationSystem = LocationSystem(this)
    private var dragMapHandleX = 0F;
    private var dragMapHandleY = 0F;
    private var userLocation: Location? = null
    private val filterBarHeight = 145
    private var displayedWaypointItems:List<SearchWaypointItem> = listOf()
    private var recentlyUsedWaypoints: MutableList<Waypoint> = ArrayList()

    fun getUserSettings(): UserSettings {
        return getCyvoDor().userSettings
    }

    fun getDownloadBounds(): LatLngBounds? {
        return downloadBounds
    }

    fun getLocationSystem(): LocationSystem {
        return locationSystem
    }

    private var dragDownloadMapBoxX = 0F
    private var downloadBounds: LatLngBounds? = null

    /**
     * Tracking state is updated on the calling thread, and only the button refresh is posted to
     * the UI thread.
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

    override fun waypointFragmentDidClickMapButton(fragment: WaypointDetailsFragment) {
        toggleDownloadMapUI(true)
    }

    /**
     * This only hides the what's-new fragment when it is present.
     */
    override fun waypointFragmentDidClickGreenButton(fragment: WaypointDetailsFragment) {
        getWhatsNewFragment()?.let {
            it.hide()
        }

    }

    override fun waypointFragmentDidClickElevation(fragment: WaypointDetailsFragment) {
        // Details are refreshed before the panel is shown, so old values are never visible.
        updateElevationDetails()
        val elevationDetails = findViewById<ConstraintLayout>(R.id.elevationDetails)
        elevationDetails.visibility = View.VISIBLE
    }

    /**
     * The temporary pin is removed before the saved waypoint is selected, and the map is recentred
     * without changing the zoom.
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

    /**
     * Without a selected waypoint, the map is not moved.
     */
    override fun waypointFragmentDidClickWaypointIcon(fragment: WaypointDetailsFragment) {
        val point = waypointSystem?.selected?.latLng
        if (point != null) {
            this.moveMapToPointNoZoom(point)
        }
    }

    override fun cellCoverageFragmentDidClickFilter(fragment: CellCoverageFragment) {
        val coverageFilterBar = findViewById<TextView>(R.id.coverageFilterBar)
        onClickFilterCoverage(coverageFilterBar)
    }

    private var droppedPinManager: SymbolManager? = null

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

    fun getWaypointSystem(): WaypointSystem? {
        return this.waypointSystem
    }

    fun setWaypointSystem(newWaypointSystem: WaypointSystem?) {
        this.waypointSystem = newWaypointSystem
    }

    fun getMapboxMap(): MapboxMap? {
        return this.mapboxMap
    }

    fun setMapboxMap(newMapboxMap: MapboxMap?) {
        this.mapboxMap = newMapboxMap
    }

    fun getUseWaypointSystem(): Boolean {
        return this.useWaypointSystem
    }

    fun enableLocationLayer() {
        val mapView = findViewById<MapView>(R.id.mapView)
        mapView.getMapAsync(EnableLocationLayerCallback(this))
    }

    /**
     * This does nothing when no engine exists or the location component is disabled. The map must
     * already be non-null when the callback runs.
     */
    fun updateLocationComponentOptions(trackMode: Boolean) {
        findViewById<MapView>(R.id.mapView).getMapAsync { mapboxMap: MapboxMap? ->
            val locationComponent =
                mapboxMap!!.locationComponent
            if (locationEngine != null && locationComponent.isLocationComponentEnabled) {
                // Tracking mode follows the GPS bearing and position. Normal mode releases the
                // camera.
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

    fun toggleLocationMode(mapboxMap: MapboxMap) {
        val locationComponent = mapboxMap.locationComponent
        if (locationEngine != null && locationComponent.isLocationComponentEnabled) {
            // Switching to tracking mode happens only when the current render mode is not the
            // tracking one, so repeated calls alternate the two modes.
            val useTrackingRenderMode = locationComponent.renderMode != trackingRenderMode
            updateLocationComponentOptions(useTrackingRenderMode)
        }
    }

    /**
     * When set, the map zooms to the padded route the next time the activity resumes.
     */
    private var zoomMapToPaddedRouteOnResume = false

    internal fun enableLocationEngine() {
        // The engine is created only once, and creating it also starts updates.
        if (locationEngine == null) {
            initLocationEngine()
        }
    }

    private fun resetToNorth(targetLocation: Location) {
        val mapView = findViewById<MapView>(R.id.mapView)
        mapView.getMapAsync(ResetToNorthCallback(targetLocation))
    }

    fun getLocationEngineCallback(): LocationEngineCallback<LocationEngineResult> {
        return this.locationEngineCallback
    }

    private var locationEngineStarted = false
    private fun requestMapLocationUpdates() {
        // The locationEngineStarted flag keeps the callback from being registered twice, and
        // nothing happens when location services are off.
        if (locationEngine != null && !locationEngineStarted && locationServicesEnabled()) {
            locationEngineStarted = true
            // The request asks for updates about every 400 ms at high accuracy, only after moving
            // at least 5 m, with no lower limit on delivery rate and batches held at most 500 ms.
            val request = LocationEngineRequest.Builder(400)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setDisplacement(5f)
                .setFastestInterval(0)
                .setMaxWaitTime(500)
                .build()
            // Updates are delivered on the main looper, so the callback may touch views directly.
            locationEngine?.requestLocationUpdates(
                request, locationEngineCallback,
                Looper.getMainLooper()
            )
            // The last known fix is requested as well, so the callback gets a position before the
            // first periodic update arrives.
            locationEngine?.getLastLocation(locationEngineCallback)
        }
    }

    /**
     * This does nothing unless updates were started by requestMapLocationUpdates.
     */
    private fun removeLocationUpdates() {
        if (locationEngine != null && locationEngineStarted) {
            // The flag is cleared here so a later call to requestMapLocationUpdates can register
            // again.
            locationEngineStarted = false
            locationEngine?.removeLocationUpdates(locationEngineCallback)
        }
    }

    private fun initLocationEngine() {
        // The best engine available on the device is chosen, and updates start right away if
        // location services are on.
        locationEngine = LocationEngineProvider.getBestLocationEngine(this)
        requestMapLocationUpdates()
    }

    fun getUSER_LOCATION_ON_MAP_KEY(): String {
        return this.USER_LOCATION_ON_MAP_KEY
    }

    /**
     * A missing preference counts as false.
     */
    fun showUserLocationOnMap(): Boolean {
        return getBoolPref().get(USER_LOCATION_ON_MAP_KEY) ?: return false
    }

    /**
     * The preference is stored as true on every click, before knowing whether a location can be
     * shown.
     */
    private fun enableLocationPlugin() {
        findViewById<MapView>(R.id.mapView).getMapAsync { mapboxMap: MapboxMap? ->
            getBoolPref()[USER_LOCATION_ON_MAP_KEY, Commit.Now] = true
            val locationComponent =
                mapboxMap!!.locationComponent
            if (locationEngine != null && locationComponent.isLocationComponentEnabled) {
                // With no fix yet received, this returns early and leaves the camera as it is.
                val location: Location = userLocation ?: return@getMapAsync
                logClickedCurrentLocation(location)
                val usesTracking =
                    getCyvoDor().trackRecorder.state != TrackRecorderState.NoTrack
                // While a track is being recorded, the click flips between the tracking and normal
                // render modes.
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
                // The zoom is kept pending so it can happen once the layer is enabled or
                // permission is granted.
                setPendingUserLocationZoom(true)
                if (locationServicesEnabled()) {
                    enableLocationLayer()
                } else {
                    // The manager is kept in a field so the permission result can be routed back
                    // to this activity as its listener.
                    permissionsManager = PermissionsManager(this)
                    permissionsManager?.requestLocationPermissions(this)
                }
            }
        }
    }

    private var dragDownloadMapBoxY = 0F

    fun getDragDownloadMapBoxX(): Float {
        return this.dragDownloadMapBoxX
    }

    fun setDragDownloadMapBoxX(newDragDownloadMapBoxX: Float) {
        this.dragDownloadMapBoxX = newDragDownloadMapBoxX
    }

    fun getDragDownloadMapBoxY(): Float {
        return this.dragDownloadMapBoxY
    }

    fun setDragDownloadMapBoxY(newDragDownloadMapBoxY: Float) {
        this.dragDownloadMapBoxY = newDragDownloadMapBoxY
    }

    fun getDragMapHandleX(): Float {
        return this.dragMapHandleX
    }

    fun setDragMapHandleX(newDragMapHandleX: Float) {
        this.dragMapHandleX = newDragMapHandleX
    }

    fun getDragMapHandleY(): Float {
        return this.dragMapHandleY
    }

    fun setDragMapHandleY(newDragMapHandleY: Float) {
        this.dragMapHandleY = newDragMapHandleY
    }

    fun setDownloadBounds(newDownloadBounds: LatLngBounds?) {
        this.downloadBounds = newDownloadBounds
    }

    fun getDisplayedWaypointItems(): List<SearchWaypointItem> {
        return this.displayedWaypointItems
    }

    fun setDisplayedWaypointItems(newDisplayedWaypointItems: List<SearchWaypointItem>) {
        this.displayedWaypointItems = newDisplayedWaypointItems
    }

    fun getRecentlyUsedWaypoints(): MutableList<Waypoint> {
        return this.recentlyUsedWaypoints
    }

    fun setRecentlyUsedWaypoints(newRecentlyUsedWaypoints: MutableList<Waypoint>) {
        this.recentlyUsedWaypoints = newRecentlyUsedWaypoints
    }

    fun getZoomMapToPaddedRouteOnResume(): Boolean {
        return this.zoomMapToPaddedRouteOnResume
    }

    fun setZoomMapToPaddedRouteOnResume(newZoomMapToPaddedRouteOnResume: Boolean) {
        this.zoomMapToPaddedRouteOnResume = newZoomMapToPaddedRouteOnResume
    }

    fun getItemTouchHelper(): ItemTouchHelper? {
        return this.itemTouchHelper
    }

    fun setItemTouchHelper(newItemTouchHelper: ItemTouchHelper?) {
        this.itemTouchHelper = newItemTouchHelper
    }

    fun getMIN_TRACK_METERS(): Double {
        return this.MIN_TRACK_METERS
    }

    /**
     * Returns null when the container holds no fragment or a fragment of another type. The same
     * holds for the fragment getters below.
     */
    fun getWaypointDetailsFragment(): WaypointDetailsFragment? {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentWaypointDetails)
        return if (fragment is WaypointDetailsFragment) {
            fragment
        } else {
            null
        }
    }

    fun getSaveTrackDialog(): SaveTrackDialog? {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentSaveTrackDialog)
        return if (fragment is SaveTrackDialog) {
            fragment
        } else {
            null
        }
    }

    fun getSavePinDialog(): SavePinDialog? {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentSavePinDialog)
        return if (fragment is SavePinDialog) {
            fragment
        } else {
            null
        }
    }

    fun getCellCoverageFragment(): CellCoverageFragment? {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentCellCoverageLayout)
        return if (fragment is CellCoverageFragment) {
            fragment
        } else {
            null
        }
    }

    fun getCalloutFragment(): CalloutFragment? {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentCallout)
        return if (fragment is CalloutFragment) {
            fragment
        } else {
            null
        }
    }

    fun getTipFragment(): TipFragment? {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentTip)
        return if (fragment is TipFragment) {
            fragment
        } else {
            null
        }
    }

    fun getWhatsNewFragment(): WhatsNewFragment? {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentWhatsNew)
        return if (fragment is WhatsNewFragment) {
            fragment
        } else {
            null
        }
    }

    /**
     * This is the minimum track length in metres, exposed through getMIN_TRACK_METERS.
     */
    private val MIN_TRACK_METERS = 50.0
    /**
     * This animation delay is in milliseconds.
     */
    internal val ANIMATION_DELAY = 1000
    private val initialOfflineDownloads = InitialOfflineDownloads()

    private val locationEngineCallback: LocationEngineCallback<LocationEngineResult> =
        MainActivityLocationEngineCallback(this)

    /**
     * This preference key records whether the user asked to see their location on the map.
     */
    private val USER_LOCATION_ON_MAP_KEY = "userLocationOnMap"
    /**
     * This stays true until the first location update has been handled.
     */
    private var firstLocationUpdate = true
    /**
     * The handler runs on the main looper, so timer work posted to it runs on the UI thread.
     */
    private val trackingTimerHandler = Handler(Looper.getMainLooper())
}
