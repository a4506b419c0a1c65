package com.cyvodor.cairn

import android.annotation.SuppressLint
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.cyvodor.cairn.database.model.Waypoint
import com.cyvodor.cairn.models.SafetyContact
import com.cyvodor.cairn.traildb.Route
import com.cyvodor.cairn.util.CairnDotsManager
import com.cyvodor.cairn.util.GetUnitSystem
import com.cyvodor.cairn.util.GooglePlacesSessionManager
import com.cyvodor.cairn.util.OnFinishedOrCancel
import com.cyvodor.cairn.util.RenderedTrackManager
import com.cyvodor.cairn.util.evenedOut
import com.cyvodor.cairn.util.expandedByPercent
import com.cyvodor.cairn.util.getBoolPref
import com.cyvodor.cairn.util.getCyvoDor
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.PlacesClient
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.plugins.offline.offline.OfflineDownloadChangeListener
import com.squareup.phrase.Phrase

class MainActivity : AppCompatActivity(), OfflineDownloadChangeListener, PermissionsListener,
    RouteChangeListener, WaypointFragmentDelegate, CellCoverageFragmentDelegate, SavePinFragmentDelegate, CairnStateChangeDelegate {
    private var isTracking = false

    private lateinit var renderedTrackManager : RenderedTrackManager

    internal val ANIMATION_DELAY: Int

    private fun setUpWhatsNew() {
        // Tracking is checked first, so a tracking launch returns before FIRST_LAUNCH is read and
        // that flag stays true for the next launch.
        if (isTracking) {
            // Don't show what's new slider for tracking actions

            getBoolPref(this).set("SEEN_WHATS_NEW_TRACKING", true)
            getWhatsNewFragment()?.hide()
            return
        }

        if (getBoolPref(this).get("FIRST_LAUNCH") == true) {
            // this is the first time the user's launched the app since installing,
            // so don't show any what's new information
            getBoolPref(this).set("FIRST_LAUNCH", false)
            getBoolPref(this).set("SEEN_WHATS_NEW_TRACKING", true)
            getWhatsNewFragment()?.hide()
            return
        }

        if (getBoolPref(this).get("SEEN_WHATS_NEW_TRACKING") == true) {
            // the user has already seen what's new
            getWhatsNewFragment()?.hide()
            return
        }

        // If we're here, then haven't interacted with the whats new content yet.
        getBoolPref(this).set("SEEN_WHATS_NEW_TRACKING", true)
        getWhatsNewFragment()?.show()
    }

    private fun setUpTip() {
        if (getBoolPref(this).get("SEEN_TIP_MAIN_MAP") == true) {
            // User's already seen the main map tip before.

            getTipFragment()?.view?.visibility = View.INVISIBLE
            return
        }

        // First time on the main map, show the tip.

        getTipFragment()?.showTip(getString(R.string.tip_main_map), true, false)
        // The flag is set only after the tip is shown, so the tip appears once per install.
        getBoolPref(this).set("SEEN_TIP_MAIN_MAP", true)
    }

    /**
     * These are shared by every instance of the activity, so a recreated activity sees the route
     * system and places client left by the previous one.
     */
    companion object {
        private var routeSystem : RouteSystem? = null
        private val placesSessionManager = GooglePlacesSessionManager()
        private var placesClient : PlacesClient? = null
        private var DOWNLOAD_MAP_DEFAULT_SIZE = 0.0
    }

    internal var downloadDestinationMap = false

    @SuppressLint("MissingPermission")
    internal fun findGoogleSearchLocations(searchString: String, completionHandler: (List<AutocompletePrediction>) -> Unit) {
        val request = FindAutocompletePredictionsRequest.builder()
            .setSessionToken(placesSessionManager.activeToken)
            .setQuery(searchString)
            .build()

        // If placesClient is null, or the request fails, completionHandler is never called, so
        // callers must not wait on it.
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
        getCellCoverageFragment()?.view?.visibility = View.INVISIBLE
    }


    private fun showCairnStartedAlert() {
        val cyvoDor = getCyvoDor(this)
        val childContacts = cyvoDor.activeCairn?.safetyContacts ?: emptyList()

        val noPhoneNumberContacts = ArrayList<SafetyContact>()
        for (contact in childContacts) {
            // Only an exactly empty phone number counts; a blank or whitespace number is treated
            // as having a phone.
            if (contact.phoneNumber == "") noPhoneNumberContacts.add(contact)
        }

        // Any contact without a phone number switches the alert to the email wording, which lists
        // only those contacts.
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
            // The message is passed as the title with an empty body.
            showAlert(fullMessage, "", this)
        }

        // Runs whichever alert branch was taken, including when no alert is shown.
        promptForRating()
    }

    private fun locationServicesEnabled(): Boolean {
        return PermissionsManager.areLocationPermissionsGranted(this)
    }

    internal fun startCairnDestinationMapDownload() {
        val destination = getCyvoDor(this).activeCairn?.destination ?: return

        val padding = getCyvoDor(this).scalePadding(240, this)
        val bounds = getDownloadBoundsForWaypoint(destination)


        // The camera first resets the bearing to north, then fits the bounds. Each step takes half
        // of ANIMATION_DELAY, so the whole move lasts one ANIMATION_DELAY.
        val tempCameraPosition = CameraPosition.Builder().bearing(0.0).build()

        mapboxMap?.easeCamera(
            CameraUpdateFactory.newCameraPosition(tempCameraPosition),
            ANIMATION_DELAY / 2,
            OnFinishedOrCancel {
                println("map animation: finished resetting to north. route != null")

                getMapboxMap()?.easeCamera(
                    CameraUpdateFactory.newLatLngBounds(bounds,
                        padding, padding, padding, padding
                    ),
                    ANIMATION_DELAY / 2,
                    OnFinishedOrCancel { })
            })

        // The download starts right away and does not wait for either camera animation to finish.
        downloadMapWithBounds(destination, bounds)
    }


    private fun downloadMapWithBounds(waypoint: Waypoint, downloadBounds: LatLngBounds) {
        // With no map yet, this only records the request in downloadDestinationMap and returns;
        // nothing is downloaded here.
        if (mapboxMap == null) {
            // wait until the map has been initialized
            downloadDestinationMap = true
            return
        }

        val started = getCyvoDor(this).offlineMapsManager.startOfflineMapDownload(waypoint, downloadBounds, this)
        // The download UI is toggled only when the manager reports that the download started.
        if (started) {
            toggleDownloadMapUI(false)
        }
    }



    // Configuration for downloading maps for waypoints.
    fun getDownloadBoundsForWaypoint(waypoint: Waypoint): LatLngBounds {
        val route = routeSystem?.route

        // An active route takes priority, so an area waypoint's own bounds are ignored whenever a
        // route exists.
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
        // The route bounds are grown by 50 percent before evenedOut is applied with 66.0.
        return evenedOut(route.bounds.expandedByPercent(50.0), 66.0)
    }

    private var mapboxMap : MapboxMap? = null

    private var waypointSystem: WaypointSystem? = null

    private var active = false
    fun updateElevationDetails() {
        findViewById<TextView>(R.id.destinationLabel).text = waypointSystem?.selected?.name
        // If the selection or its latLng is null, the label reads "null, null", because toString
        // is called on a null Double.
        findViewById<TextView>(R.id.destinationLatLong).text = waypointSystem?.selected?.latLng?.latitude.toString() + ", " + waypointSystem?.selected?.latLng?.longitude.toString()
        findViewById<TextView>(R.id.originLabel).text = waypointSystem?.routeSystem?.originName
        findViewById<TextView>(R.id.originLatLong).text = waypointSystem?.routeSystem?.origin?.latLng?.latitude.toString() + ", " + waypointSystem?.routeSystem?.origin?.latLng?.longitude.toString()

        var destinationElevation : Double? = waypointSystem?.selected?.elev
        var originElevation : Double? = waypointSystem?.routeSystem?.origin?.elev

        // A missing elevation is shown as 0 rather than left blank.
        if (destinationElevation == null) destinationElevation = 0.0
        if (originElevation == null) originElevation = 0.0

        var units = "m"

        // Any setting other than "miles" keeps metres.
        if (getUserSettings().units == "miles") {
            // Metres to feet: 1000 m becomes 3280.84, which toInt truncates to 3280 ft.
            destinationElevation *= 3.28084
            originElevation *= 3.28084

            units = "ft"
        }

        findViewById<TextView>(R.id.destinationElevation).text = destinationElevation.toInt().toString() + " " + units
        findViewById<TextView>(R.id.originElevation).text = originElevation.toInt().toString() + " " + units
    }

    private fun showTrackingUI() {
        // Tracking controls stay hidden while the download map controls are visible; this returns
        // before any layout change or repositioning.
        if (findViewById<ConstraintLayout>(R.id.downloadMapControls).visibility == View.VISIBLE) return

        findViewById<LinearLayout>(R.id.trackingStatsLayout).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.trackingControlsLayout).visibility = View.VISIBLE

        val trackRecorder = getCyvoDor(this).trackRecorder

        if (trackRecorder.state == TrackRecorderState.Paused) {
            showTrackingPausedUI(false)
        } else {
            hideTrackingPausedUI()
        }

        repositionBottomControls()
    }

    private fun updateTrackTotals() {
        // Skipped while the activity is not active, so the labels can be stale until the next
        // update after it becomes active.
        if (!active) return

        val track = getCyvoDor(this).trackRecorder.activeTrack ?: return

        val unitSystem = GetUnitSystem(getUserSettings().units)

        findViewById<TextView>(R.id.distanceLabel)?.text = unitSystem.formatDistance(track.stats.distance)
        findViewById<TextView>(R.id.elevationDownLabel)?.text = unitSystem.formatElevationChange(track.stats.down)
        findViewById<TextView>(R.id.elevationUpLabel)?.text = unitSystem.formatElevationChange(track.stats.up)
    }

    internal fun updateActiveTrackingRoute() {
        // The active-track redraw and the totals are both skipped while inactive.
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
}
