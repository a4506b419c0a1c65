package com.cyvodor.cairn

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.cyvodor.cairn.database.model.Waypoint
import com.cyvodor.cairn.database.model.WaypointFrom
import com.cyvodor.cairn.locationutil.LocationSystem
import com.cyvodor.cairn.models.PreStartCairnManager
import com.cyvodor.cairn.traildb.TrailDB
import com.cyvodor.cairn.util.BundleUtil
import com.cyvodor.cairn.util.RenderedTrackManager
import com.cyvodor.cairn.util.StyleHelper
import com.cyvodor.cairn.util.TrackActivityType
import com.cyvodor.cairn.util.UnitLayerUpdater
import com.cyvodor.cairn.util.UserStateValidator
import com.cyvodor.cairn.util.coordinatesMatch
import com.cyvodor.cairn.util.getAsLatLng
import com.cyvodor.cairn.util.getCyvoDor
import com.cyvodor.cairn.util.getLatMax
import com.cyvodor.cairn.util.getLatMin
import com.cyvodor.cairn.util.getLngMax
import com.cyvodor.cairn.util.getLngMin
import com.cyvodor.cairn.util.getStringPref
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.mapbox.mapboxsdk.plugins.offline.model.OfflineDownloadOptions
import com.mapbox.mapboxsdk.plugins.offline.offline.OfflineDownloadChangeListener
import com.mapbox.mapboxsdk.plugins.offline.offline.OfflinePlugin
import timber.log.Timber

class MainActivity :
    AppCompatActivity(),
    OfflineDownloadChangeListener,
    PermissionsListener,
    RouteChangeListener,
    WaypointFragmentDelegate,
    CellCoverageFragmentDelegate,
    SavePinFragmentDelegate,
    CairnStateChangeDelegate {

    companion object {
        var routeSystem: RouteSystem? = null
        var trailDB: TrailDB? = null
        var placesClient: PlacesClient? = null

        var RECENTLY_USED_WAYPOINT_FILE = "recently_used_waypoints.json"
    }

    private var userLocation: Location? = null

    var pendingUserLocationZoom = false

    var mapboxMap: MapboxMap? = null
    var offlinePlugin: OfflinePlugin? = null

    var permissionsManager: PermissionsManager? = null

    private var renderedTrackManager: RenderedTrackManager? = null

    var unitLayerUpdater: UnitLayerUpdater? = null

    private var waypointSystem: WaypointSystem? = null

    private val useWaypointSystem = true

    private val locationSystem = LocationSystem(this)

    private var recentlyUsedWaypoints: List<Waypoint> = emptyList()

    fun logClickedCurrentLocation(location: Location) {
        getCyvoDor().logEvent("ClickedCurrentLocation", "withUserLocation", "${location.latitude},${location.longitude}")
    }

    fun setUserLocation(location: Location?) {
        if (location != null) {
            userLocation = location
            Timber.d("Got updated user location: ${userLocation?.latitude}, ${userLocation?.longitude}")

            routeSystem?.let { rs ->
                if (!coordinatesMatch(location, rs.userLocation)) {
                    rs.userLocation = WaypointFrom.userLocation(location, this)
                    // Only the first differing fix resets the route origin; later fixes update
                    // userLocation without moving the origin.
                    if (firstLocationUpdate) {
                        firstLocationUpdate = false
                        routeSystem?.resetOrigin()
                    }
                    getWaypointDetailsFragment()?.update(getUserSettings().units, location.getAsLatLng())
                    rs.route?.let { showCallout(it) }
                }
            }

            // A zoom requested before any location was known is carried out on the next fix, and
            // setCameraPosition clears the flag so it runs once.
            if (pendingUserLocationZoom) {
                setCameraPosition(location)
                logClickedCurrentLocation(location)
            }
            // Tracking that was requested earlier is started on the next fix and the flag is
            // cleared first, so it starts only once.
            if (startTrackingNow) {
                startTrackingNow = false
                startTrackingWithLocationCheck()
            }
        }
    }

    private fun setCameraPosition(location: Location) {
        val currentMapboxZoom = mapboxMap?.cameraPosition?.zoom
        // Zooms in to at least level 13 but never zooms out: a camera already closer than 13 keeps
        // its zoom. For example, 10.5 becomes 13.0 and 15.2 stays 15.2.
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
        permissionsManager?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Both the Mapbox permissions manager and the location system receive every permission
        // result.
        locationSystem.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onPermissionResult(granted: Boolean) {
        if (granted) {
            enableLocationPlugin()
        }
    }

    /**
     * OfflineDownloadChangeListener callback, distinct from the activity lifecycle
     * onCreate(Bundle?) below.
     */
    override fun onCreate(offlineDownload: OfflineDownloadOptions) {
        UserStateValidator.validateUser(this, "MainActivity")
    }

    override fun onSuccess(offlineDownload: OfflineDownloadOptions) {
        println("offline maps: download complete")
        getCyvoDor().offlineMapsManager.setActivelyDownloading(false)
        println("Region downloaded successfully.")
        refreshWaypointOptionsView()
        mapboxMap?.let { mapboxMap ->
            getCyvoDor().offlineMapsManager.removeProgressIndicators(mapboxMap)
            getCyvoDor().offlineMapsManager.updateDownloadedMapBoxes(mapboxMap, this)
        }

        offlineDownload.definition().bounds.let { bbox ->
            val eventValue = "name: ${bbox.getLatMin()} ${bbox.getLngMin()} ${bbox.getLatMax()} ${bbox.getLngMax()} ${offlineDownload.regionName()}"
            getCyvoDor().logEvent("Offline Maps", "Download", eventValue)
        }
        promptForRating()
    }

    override fun onCancel(offlineDownload: OfflineDownloadOptions) {
        println("offline maps: on cancel")
        getCyvoDor().offlineMapsManager.setActivelyDownloading(false)
        mapboxMap?.let { getCyvoDor().offlineMapsManager.removeProgressIndicators(it) }
        // Cancelling a download closes this activity.
        finish()
    }

    override fun onError(offlineDownload: OfflineDownloadOptions, error: String?, message: String?) {
        println("offline maps: error $error / $message")
    }

    override fun onProgress(offlineDownload: OfflineDownloadOptions, progress: Int) {
        // The downloading flag is set on every progress tick and cleared on success or cancel;
        // onError leaves it as it was.
        getCyvoDor().offlineMapsManager.setActivelyDownloading(true)
        println("debug: offline maps: On Progress($progress)")
        mapboxMap?.let {
            getCyvoDor().offlineMapsManager.updateProgress(
                progress,
                it,
                this
            )
        }
        getWaypointDetailsFragment()?.updateMapDownloadProgress(progress)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        val mapView: MapView? = findViewById(R.id.mapView)
        mapView?.onSaveInstanceState(outState)

        // While a waypoint is selected, the stored map state is cleared instead of saved, so the
        // next cold start does not restore a camera tied to that selection.
        if (waypointSystem?.selected != null) {
            getStringPref().set("MAPBOX_STATE", null)
        } else {
            getStringPref().set("MAPBOX_STATE", BundleUtil.toString(outState))
        }

        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The Mapbox instance is created before setContentView so the MapView in the layout can be
        // inflated.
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

        Places.initialize(applicationContext, getString(R.string.places_api_key))
        placesClient = Places.createClient(this)

        getSaveTrackDialog()?.view?.visibility = View.GONE
        getSavePinDialog()?.view?.visibility = View.GONE
        getCellCoverageFragment()?.view?.visibility = View.INVISIBLE
        getCalloutFragment()?.view?.visibility = View.INVISIBLE
        getWaypointDetailsFragment()?.view?.visibility = View.INVISIBLE

        setUpTip()
        // Runs after setUpMap, which registers its own map-ready callback first.
        setUpTrailDB()
        setUpOverdueHandler()

        val gson = Gson()
        // A missing, unreadable or malformed file yields null here, and so does a file whose JSON
        // is literally "null"; either way the default search locations are used instead, so
        // startup never fails on this file.
        recentlyUsedWaypoints = try {
            applicationContext.openFileInput(
                RECENTLY_USED_WAYPOINT_FILE
            ).bufferedReader()
                .use {
                    gson.fromJson<List<Waypoint>>(it.readText(), object : TypeToken<List<Waypoint>>() {}.type)
                }
        } catch (e: Throwable) {
            println("Failed to read json file $RECENTLY_USED_WAYPOINT_FILE: ${e.message}")
            null
        } ?: findDefaultSearchLocations()

        // Runs after the list is final so that new custom waypoint ids continue past the ids
        // already in the loaded list and do not reuse them.
        Waypoint.updateNextCustomId(recentlyUsedWaypoints)

        setUpSearch()

        getUserSettings().setUnitPreference(this)

        offlinePlugin = OfflinePlugin.getInstance(this)

        if (showUserLocationOnMap() && locationServicesEnabled()) {
            enableLocationLayer()
        }

        // With an active cairn, the required device services are checked. Otherwise the start
        // screen opens only for a pending cairn whose check-in time is not yet past, that has a
        // destination and at least one safety contact.
        if (getCyvoDor().activeCairn != null) {
            val requiredServices = DeviceServiceGroups.getCairnServices()
            DeviceServiceGroups.checkServicesAndNotify(requiredServices, this)
        } else if (
            PreStartCairnManager.preStartCairn.checkInDateMs >= System.currentTimeMillis() &&
            PreStartCairnManager.preStartCairn.destination != null &&
            PreStartCairnManager.preStartCairn.safetyContacts.size > 0
        ) {
            startActivity(Intent(this, StartCairnActivity::class.java))
        }
    }

    private var startTrackingNow = false

    fun setUpTrailDB() {
        // Closes any earlier database before replacing it, so calling this again does not leave a
        // second open TrailDB.
        trailDB?.close()

        val trailDbInstance = TrailDB(applicationContext)
        trailDB = trailDbInstance

        val system = RouteSystem(
            mapboxView = findViewById(R.id.mapView),
            trackActivity = TrackActivityType.Hike,
            snapDistanceMeters = 1000,
            trailDB = trailDbInstance
        )
        routeSystem = system
        system.listenForSelectedChange(this)
        // A forced origin change makes the routing graph rebuild for the new origin.
        system.onForcedOriginChange {
            trailDbInstance.scheduleUpdateRoutingGraph()
        }

        if (useWaypointSystem) {
            waypointSystem = WaypointSystem(
                applicationContext,
                this.findViewById(R.id.mapView),
                system,
                trailDbInstance
            )
            waypointSystem?.onSelectionChange { this.onSelectionChange(it) }

            this.findViewById<MapView>(R.id.mapView).getMapAsync(
                OnMapReadyCallback { }
            )
        }
    }

    fun setUpStyleHelper(mapboxMap: MapboxMap) {
        StyleHelper.getFrom(mapboxMap).let {
            val slu = UnitLayerUpdater(it)
            unitLayerUpdater = slu
            it.addStyleModifier(slu)
        }
    }

    fun setUpMap(savedInstanceState: Bundle?) {
        val mapView: MapView = findViewById(R.id.mapView)
        renderedTrackManager = RenderedTrackManager(mapView)
        // The location system is updated whenever the tracking state changes, and once right away
        // for the current state.
        getCyvoDor().trackRecorder.handleTrackingStateChange {
            locationSystem.updateTrackingState()
        }

        locationSystem.updateTrackingState()

        try {
            // An in-memory bundle takes priority; on a cold start the map falls back to the state
            // string persisted in onSaveInstanceState. Only Error is caught here, so an Exception
            // from this call still propagates.
            findViewById<MapView>(R.id.mapView).onCreate(
                savedInstanceState ?: BundleUtil.fromString(
                    getStringPref().get("MAPBOX_STATE"),
                    this
                )
            )
        } catch (e: Error) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        findViewById<MapView>(R.id.mapView).getMapAsync(
            OnMapReadyCallback { mapboxMap ->
                setUpStyleHelper(mapboxMap)
                this.mapboxMap = mapboxMap

                // Runs inside the map-ready callback and assumes the style is already loaded; a
                // null style would throw here. Until this runs, droppedPinManager is null and
                // addTemporaryPin does nothing.
                droppedPinManager = SymbolManager(
                    mapView,
                    mapboxMap,
                    mapboxMap.style!!
                ).also {
                    // Both flags keep the dropped pin visible even when it collides with other
                    // symbols or labels.
                    it.iconAllowOverlap = true
                    it.iconIgnorePlacement = true
                }

                mapboxMap.addOnCameraMoveListener {
                    getCalloutFragment()?.updateCoordinates(mapboxMap.cameraPosition.target)
                }
            }
        )
    }

    val initialOfflineDownloads = InitialOfflineDownloads()

    var firstLocationUpdate = true

    private var temporaryPin: Symbol? = null

    private var droppedPinManager: SymbolManager? = null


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

        // Moves the camera over 1000 ms and keeps the current zoom, because only the target is set
        // on the position.
        mapboxMap?.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000)
    }
}
