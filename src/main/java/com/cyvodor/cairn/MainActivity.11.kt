package com.cyvodor.cairn

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cyvodor.cairn.R
import com.cyvodor.cairn.locationutil.MyLog
import com.cyvodor.cairn.traildb.Route
import com.cyvodor.cairn.traildb.TrailDB
import com.cyvodor.cairn.util.CairnNotificationManager
import com.cyvodor.cairn.util.GooglePlacesSessionManager
import com.cyvodor.cairn.util.formatAsElapsedTime
import com.cyvodor.cairn.util.getCyvoDor
import com.google.android.libraries.places.api.net.PlacesClient
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.plugins.offline.offline.OfflineDownloadChangeListener

class MainActivity : AppCompatActivity(),
                     OfflineDownloadChangeListener,
                     PermissionsListener,
                     RouteChangeListener,
                     WaypointFragmentDelegate,
                     CellCoverageFragmentDelegate,
                     SavePinFragmentDelegate,
                     CairnStateChangeDelegate {

    private val trackingTimerHandler = Handler()

    private var isTracking: Boolean = false

    private var mapboxMap: MapboxMap? = null
    private lateinit var permissionsManager: PermissionsManager
    private var startTrackingNow = false

    // whats new fragment
    private fun animateWhatsNewFragment(withY: Int) {
        // Only a visible fragment is moved, so a hidden one keeps its position.
        val pinCardState = getWhatsNewFragment()?.view?.visibility == View.VISIBLE
        if (pinCardState) {
            // Places the fragment so its bottom edge sits at withY; a view with no height is
            // treated as 0.
            val fragmentY = withY - (getWhatsNewFragment()?.view?.height ?: 0)
            getWhatsNewFragment()?.view?.animate()?.y(fragmentY.toFloat())
        }
    }

    // track recording
    private fun promptToTrack() {
        // do not prompt to track if not logged in
        val loggedIn = (getCyvoDor().userManager.user != null)
        // do not prompt to track if already tracking
        val isTracking = getCyvoDor().trackRecorder.state != TrackRecorderState.NoTrack
        // The dialog is shown only when a prompt is pending, a user is logged in and the recorder
        // holds no track.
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
            dialog.findViewById<Button>(R.id.button2).setOnClickListener { dialog.dismiss() }
            dialog.findViewById<LinearLayout>(R.id.button3Layout).visibility = View.GONE
            dialog.show()
        }
        // The prompt is one-shot: the flag is cleared whether or not the dialog was shown, so a
        // later call will not prompt again until promptTracking is set once more.
        promptTracking = false
    }

    private fun startTrackingWithLocationCheck() {
        DeviceServiceGroups.promptForServices(DeviceServiceGroups.trackingServices, this,
                { startTracking(); PowerSaverOffForCurrentLocation().showSnackBarIfDisabled(this) },
                { })
    }

    private fun startTracking() {
        if (locationServicesEnabled()) {
            PowerSaverOffForCurrentLocation().showSnackBarIfDisabled(this)
            isTracking = true
            val activeDestination = getCyvoDor().activeCairn?.destination
            // Falls back to a fixed name when there is no active cairn or destination.
            val nameOfTrack = activeDestination?.name ?: "My Track"
            MyLog.i("MainActivity", "START tracking: " + nameOfTrack, this)
            getCyvoDor().trackRecorder.startTracking(nameOfTrack)

            NotificationScheduler.scheduleSunsetNotification(this)

            startTrackingTimer()
            showTrackingUI()
            enableLocationPlugin()
            updateLocationComponentOptions(true)

        } else {
            // Remembers that tracking was requested, so the permission result can start it once
            // location access is granted.
            startTrackingNow = true
            permissionsManager = PermissionsManager(this)
            permissionsManager.requestLocationPermissions(this)
        }
    }

    private fun startTrackingTimer() {
        trackingTimerHandler.post(object : Runnable {
            override fun run() {
                updateTrackingClock()
                val notification = CairnNotificationManager.createLocationNotification(this@MainActivity)
                CairnNotificationManager.notify(CairnNotificationManager.LOCATION_NOTIFICATION_ID,
                        notification,
                        this@MainActivity)
                // Re-posting itself every 1000 ms keeps the clock label and location notification
                // refreshed about once a second until stopTrackingTimer clears the handler's
                // queue.
                trackingTimerHandler.postDelayed(this, 1000)
            }
        })
    }

    private fun stopTrackingTimer() {
        // Passing null removes every pending callback and message on this handler, which stops the
        // self-reposting tracking runnable.
        trackingTimerHandler.removeCallbacksAndMessages(null)
    }

    fun updateTrackingClock() {
        val label = findViewById<TextView>(R.id.timeElapsedLabel)
        // With no active track the label is set to an empty string.
        val trackingMillis = getCyvoDor().trackRecorder.activeTrack?.let { it.duration }
        val text = if (trackingMillis != null) formatAsElapsedTime(trackingMillis) else ""
        label.text = text
    }

    /** Once the check-in time of the active cairn has passed, call refreshButtonStates to
     *  update the display.  */
    private fun scheduleOverdueButtonCheck() {
        // Without an active cairn or check-in time there is nothing to schedule.
        val time = getCyvoDor().activeCairn?.checkInDateMs ?: return
        val now = System.currentTimeMillis()
        // The extra 100 ms makes the check fire just after the check-in time, so
        // refreshButtonStates sees it as passed. For example, a check-in 5000 ms away posts with a
        // 5100 ms delay.
        val delay = (time - now) + 100
        // A check-in time more than 100 ms in the past schedules nothing here.
        if (delay < 0) {
            return
        }
        Handler(mainLooper).postDelayed({
            println("tm: overdue check timer firing")
            refreshButtonStates()
        }, delay)
    }

    override fun onExplanationNeeded(permissionsToExplain: List<String>) {}

    override fun onRouteChange(route: Route) {}

    /**
     * Holds the downloaded map versions and queues callers that ask before they have arrived;
     * queued callbacks run once with the list and are then cleared.
     */
    class InitialOfflineDownloads {

        private var mapVersions: List<MapVersion>? = null
        private val callbacks = mutableListOf<(List<MapVersion>) -> Unit>()

        fun init(mapboxMap: MapboxMap, context: Context) {
            context.getCyvoDor().offlineMapsManager
                    .updateDownloadedMapBoxesWithCallback(mapboxMap, context) {
                        this.mapVersions = it
                        doCallbacks()
                    }
        }

        @Synchronized private fun doCallbacks() {
            for (callback in callbacks) {
                // Only reached after mapVersions has been set, either from init's completion or
                // from getMapVersions after its null check.
                callback(this.mapVersions!!)
            }
            callbacks.clear()
        }

        @Synchronized private fun addCallback(callback: (List<MapVersion>) -> Unit) {
            callbacks += callback
        }

        fun getMapVersions(callback: (List<MapVersion>) -> Unit) {
            // Adding before the check means a result arriving from init in between still runs this
            // callback through doCallbacks.
            addCallback(callback)
            // If versions are already known, the callback runs at once instead of waiting for
            // init.
            if (this.mapVersions != null) {
                doCallbacks()
            }
        }
    }

    enum class PaddingScaleOption {
        Smallest, Largest, Average, Horizontal, Vertical
    }

    companion object {

        var DOWNLOAD_MAP_DEFAULT_SIZE = 0.0
            private set
        var trailDB: TrailDB? = null
        var routeSystem: RouteSystem? = null
        var placesClient: PlacesClient? = null
        val placesSessionManager = GooglePlacesSessionManager()
        var RECENTLY_USED_WAYPOINT_FILE: String? = null
            private set
        var SELECTED_WAYPOINT_PREF_KEY: String? = null
            private set
        var zoomMapToCurrentLocation = false
        var promptTracking = false
    }
}
