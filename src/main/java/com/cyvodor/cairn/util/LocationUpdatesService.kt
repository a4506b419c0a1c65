package com.cyvodor.cairn.util

import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.location.Location
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cyvodor.cairn.locationutil.AppPreferences
import com.cyvodor.cairn.locationutil.LocationLogger
import com.cyvodor.cairn.locationutil.MyLog
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.math.roundToInt

/**
 * A bound and started service that is promoted to a foreground service when location updates have
 * been requested and all clients unbind.
 *
 * When the activity is removed from the foreground, the service promotes itself to a foreground
 * service, and location updates continue. When the activity comes back to the foreground, the
 * foreground service stops, and the notification associated with that service is removed.
 */
class LocationUpdatesService : Service() {

    private val mBinder = LocalBinder()

    /**
     * The desired interval for location updates. Inexact. Updates may be more or less frequent.
     */
    class UpdateFrequency(
        val intervalMinutes: Double,
        val smallestDisplacementMeters: Int
    ) {
        // The default interval is divided by the debug speed-up factor converted to Int; that
        // factor must be at least 1, since a zero would make the interval infinite.
        constructor(): this(
            DEFAULT_INTERVAL_MINUTES / LocationSettings.DEBUG_SPEED_UP.toInt(),
            DEFAULT_SMALLEST_DISPLACEMENT_METERS
        )

        fun applyTo(locationRequest: LocationRequest) {
            // Example: 1.0 minute becomes 60000 ms, giving a 30000 ms fastest interval and a
            // 120000 ms max wait, so up to two updates may arrive batched together.
            val intervalMillis: Long = (intervalMinutes * 60.0 * 1000.0).toLong()
            locationRequest.smallestDisplacement = smallestDisplacementMeters.toFloat()
            locationRequest.interval = intervalMillis // desired
            locationRequest.maxWaitTime = intervalMillis * 2
            locationRequest.fastestInterval = intervalMillis / 2
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
        fun toJSON(): String {
            val gson = Gson()
            return gson.toJson((this))
        }
        companion object {
            val DEFAULT_INTERVAL_MINUTES = 1.0
            val DEFAULT_SMALLEST_DISPLACEMENT_METERS = 10
            fun fromJSON(json: String?): UpdateFrequency {
                // A null or blank string falls back to the default frequency instead of reaching
                // Gson.
                return if (json != null && json.isNotBlank()) {
                    try {
                        val gson = Gson()
                        val UpdateFrequencyType = object : TypeToken<UpdateFrequency>() {}.type
                        gson.fromJson(json, UpdateFrequencyType)
                    } catch (exc: Error) {
                        UpdateFrequency()
                    }
                } else {
                    UpdateFrequency()
                }
            }
        }
    }


   /**
     * Provides access to the Fused Location Provider API.
     */
    private lateinit var mFusedLocationClient: FusedLocationProviderClient

    /**
     * Stores parameters for requests to the FusedLocationProviderApi.
     */
    private lateinit var mLocationRequest: LocationRequest

    /**
     * Callback for Location events.
     */
    private lateinit var mLocationCallback: LocationCallback

    /**
     * Represents a geographical location.
     */
    private var mLocation: Location? = null

    private lateinit var mServiceHandler: Handler

    /**
     * The last location accepted for logging.
     */
    var prevLocation: Location? = null

    private lateinit var appPreferences: AppPreferences

    lateinit var locationLogger: LocationLogger

    private var isRequestingLocationUpdates = false



    private var mChangingConfiguration = false

    // True while an active cairn id is stored in the preferences.
    val hasCairn: Boolean
        get() {
            val activeCairnId = appPreferences.getString("ACTIVE_CAIRN_ID", null)
            return activeCairnId != null
         }

    fun isTracking() : Boolean {
        val isTracking = appPreferences.getBoolean("IS_TRACKING", false)
        return isTracking
    }

    fun requestingLocationUpdates(): Boolean {
        MyLog.i(TAG, "requestionLocationUpdates, isTracking=${isTracking()}, hasCairn=${hasCairn}", this)
        // Updates are wanted if either an active cairn or tracking is set in the preferences.
        return hasCairn || isTracking()
        }

    override fun onCreate() {
        MyLog.i(TAG, "LocUpdates:onCreate", this)
        this.appPreferences = AppPreferences(baseContext)
        val deviceID = appPreferences.getString("DEVICE_ID", null) ?: "unknown device"
        this.locationLogger = LocationLogger(deviceID)
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                super.onLocationResult(locationResult)
                locationResult?.let {
                    if (it.lastLocation != null) {
                        println("onLocationResult: ${it.locations}")
                        Log.i(TAG, "onLocationResult: ${it.locations}")
                        onNewLocations(it.locations)
                    }
                }
            }
        }

        createLocationRequest()
        getLastLocation()

        val handlerThread = HandlerThread(TAG)
        handlerThread.start()

        mServiceHandler = Handler(handlerThread.looper)
        CairnNotificationManager.createActiveCairnChannel(applicationContext)
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        MyLog.i(TAG, "Service started", this)
        val startedFromNotification = intent.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION,
                false)

        // The service is promoted to foreground at every start, which is needed after
        // startForegroundService on API 26 and higher; the cancel path also goes through this
        // before stopping.
        startForeground(CairnNotificationManager.LOCATION_NOTIFICATION_ID, CairnNotificationManager.createLocationNotification(this))
        // We got here because the user decided to remove location updates from the notification.
        if (startedFromNotification) {
            MyLog.i(TAG, "onStartCommand, started from Notif calling removeLocUpates", this)
            // removeLocationUpdates also calls stopSelf once the points are sent; the stopSelf
            // that follows stops the service right away.
            removeLocationUpdates()
            stopSelf()
        }
        // Tells the system to not try to recreate the service after it has been killed.
        return Service.START_NOT_STICKY
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Set here so that an unbind caused by rotation does not promote the service; onBind and
        // onRebind reset it.
        mChangingConfiguration = true
        MyLog.i(TAG, "onConfigChanged($newConfig) set mChangingConfiguration = $mChangingConfiguration", this)
    }

    override fun onBind(intent: Intent): IBinder? {
        // Called when a client comes to the foreground
        // and binds with this service. The service should cease to be a foreground service
        // when that happens.
        MyLog.i(TAG, "in onBind()", this)
        // While a client is bound, the service is not in the foreground and its notification is
        // removed.
        stopForeground(true)
        println("tm stop foreground - onbind")
        mChangingConfiguration = false
        MyLog.i(TAG, "onBind set mChangingConfiguration = $mChangingConfiguration", this)
        return mBinder
    }

    override fun onRebind(intent: Intent) {
        // Called when a client returns to the foreground
        // and binds once again with this service. The service should cease to be a foreground
        // service when that happens.
        MyLog.i(TAG, "in onRebind()", this)
        stopForeground(true)
        println("tm stop foreground - onRebind")
        mChangingConfiguration = false
        MyLog.i(TAG, "onRebind set mChangingConfiguration = $mChangingConfiguration", this)
        super.onRebind(intent)
    }

    override fun onUnbind(intent: Intent): Boolean {
        MyLog.i(TAG, "Last client unbound from service: $intent, mChangingConfiguration=$mChangingConfiguration, requestingLocationUpdates=${requestingLocationUpdates()}, hasCairn:$hasCairn, isTracking:${isTracking()}", this)

        // Called when the last client unbinds from this
        // service. If this method is called due to a configuration change, we
        // do nothing. Otherwise, we make this service a foreground service.
        if (!mChangingConfiguration && requestingLocationUpdates()) {
            MyLog.i(TAG, "Starting foreground service", this)
            startForeground(CairnNotificationManager.LOCATION_NOTIFICATION_ID, CairnNotificationManager.createLocationNotification(this))
        }

        // Ensures onRebind() is called when a client re-binds.
        return true
    }

    override fun onDestroy() {
        // Only pending handler work is cleared; the handler thread itself is not quit here.
        mServiceHandler.removeCallbacksAndMessages(null)
    }

    fun isRequestingLocationUpdates(): Boolean {
        return isRequestingLocationUpdates
    }

    fun setRequestingLocationUpdates(isRequestingLocationUpdates: Boolean) {
        this.isRequestingLocationUpdates = isRequestingLocationUpdates
    }

    /**
     * Makes a request for location updates.
     */
    fun requestLocationUpdates(highFidelity: Boolean) {
        MyLog.i(TAG, "Requesting location updates", this)

        // API 26 and higher forbid background starts without the foreground promise, which
        // onStartCommand keeps by calling startForeground.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(
                Intent(
                    applicationContext,
                    LocationUpdatesService::class.java
                )
            )
        } else {
            startService(Intent(applicationContext, LocationUpdatesService::class.java))
        }
        try {
            // High fidelity uses the fixed one-second tracking rate; otherwise the stored safety
            // frequency is used. Either way the shared request object is changed in place before
            // it is passed on.
            if (highFidelity) {
                val updateFrequency = getTrackingNotificationUpdateFrequency()
                updateFrequency.applyTo(mLocationRequest)
            } else {
                val updateFrequency = getSafetyNotificationUpdateFrequency()
                updateFrequency.applyTo(mLocationRequest)
            }
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                mLocationCallback, Looper.myLooper())
            // The flag is set only after the request call returns; a SecurityException leaves it
            // false.
            setRequestingLocationUpdates(true)
        } catch (unlikely: SecurityException) {
            setRequestingLocationUpdates(false)
            MyLog.e(TAG, "Lost location permission. Could not request updates. $unlikely", this)
        }
    }

    /**
     * Removes location updates. Note that in this sample we merely log the
     * [SecurityException].
     */
    fun removeLocationUpdates() {
        println("tm: remove location updates")
        MyLog.i(TAG, "Removing location updates", this)
        try {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback)
            setRequestingLocationUpdates(false)
            // The service stops only after all pending points have been sent, through this
            // completion callback.
            locationLogger.sendAllPoints(baseContext, callback = { stopSelf() })
            // Stashed points are kept while a cairn is active and deleted only when none is.
            if (!hasCairn)
                locationLogger.deleteStashedPoints(baseContext)
        } catch (unlikely: SecurityException) {
            MyLog.e(TAG, "Lost location permission. Could not remove updates. $unlikely", this)
        }
    }

    private fun getLastLocation() {
        try {
            mFusedLocationClient.lastLocation
                .addOnCompleteListener(object : OnCompleteListener<Location> {
                    override fun onComplete(task: Task<Location>) {
                        // A successful task may still hold no location, for example when no fix
                        // has been cached yet.
                        if (task.isSuccessful && task.result != null) {
                            mLocation = task.result
                        } else {
                            MyLog.w(TAG, "Failed to get location.", this@LocationUpdatesService)
                        }
                    }
                })
        } catch (unlikely: SecurityException) {
            MyLog.e(TAG, "Lost location permission.$unlikely", this)
        }
    }

    /**
     * Determines whether this location report should be forwarded to the backend,
     * based on timeliness and tracking settings
     */
    fun shouldLog(location: Location, cairnStartTime: Long, settings: LocationSettings): Boolean {
        // A fix is kept only if its time plus one minute is not before the cairn start. Example:
        // start at 10:00:00, so a fix at 09:59:30 passes and one at 09:58:59 is dropped.
        val timeWithLongetivity = location.time + 60 * 1000 - cairnStartTime // one minute longetivity
        val consideration = "consider logging point with age ${location.time}, cairnStart $cairnStartTime, loc ${location.latitude}, ${location.longitude}"
        val notes: String
        val shouldLog =
            if (timeWithLongetivity < 0) {
                notes = "$consideration, too old, no log"
                false
            } else if (location.accuracy > 100) {
                notes = "$consideration, too inaccurate (${location.accuracy}, no log"
                false
            } else {
                val prevLoc = prevLocation
                if (prevLoc == null) {
                    notes = "$consideration, no prev loc, log it"
                    true
                } else {
                    // Fixes at or before the last accepted one are dropped, so a repeated or
                    // out-of-order batch cannot be logged twice.
                    if (location.time <= prevLoc.time) {
                        notes = "$consideration, is not after previous location"
                        false
                    } else if (location.time >= prevLoc.time + settings.minMillisBetweenPoints) {
                        val farEnough = location.distanceTo(prevLoc) >= settings.minMetersBetweenPoints
                        notes = "$consideration, is far enough away = $farEnough"
                        farEnough
                    } else {
                        notes = "$consideration, is not three minutes after previous location"
                        false
                    }
                }
            }
        // prevLocation moves only on accepted fixes, so later fixes in the same batch are measured
        // against the last logged point, not the last seen one.
        if (shouldLog) {
            prevLocation = location
        }
        MyLog.i(TAG, "Logging notes: $notes", this)
        return shouldLog
    }

    /**
     * Handles notifications for incoming location reports:
     * - updates the status of the current cairn
     * - sends points to the Cairn ping API
     * - updates the cairn foreground service notification
     */
    private fun onNewLocations(locations: List<Location>) {
        println("tm: on new locations: ${locations.size}")
        // mark any pending cairn updates as in progress, and immediately attempt to make the calls
        if (this.cyvoDor.activeCairn != null) {
            this.cyvoDor.attemptPendingCairnUpdate(this.cyvoDor.activeCairn!!)
         }
        // broadcast the newest location, log all valid locations
        mLocation = locations.last()
        val activeCairnId = appPreferences.getString("ACTIVE_CAIRN_ID", null)
        val activeCairnDestination = appPreferences.getString("ACTIVE_CAIRN_DESTINATION", null)
        val cairnStartTime = appPreferences.getLong("ACTIVE_CAIRN_START_TIME",0)
        // Logging needs an active cairn or tracking; with neither, updates are removed and the
        // service stops itself.
        if (activeCairnId != null || isTracking()) {
            // Thresholds are three times the current request. Example: a 1 minute interval gives a
            // 30 s fastest interval, so points must be 90 s apart and, with 10 m displacement, 30
            // m apart.
            val settings = LocationSettings(
                3 * mLocationRequest.fastestInterval,
                3 * mLocationRequest.smallestDisplacement.roundToInt(),
            )
            // filter out location reports or tracking points that are too old or too frequent
            val filteredLocations =
                locations.filter { shouldLog(it, cairnStartTime, settings) }
            println("tm: filtered locations: $filteredLocations")
            // With no active cairn id, points are logged under an empty cairn id.
            if (activeCairnId == null)
                locationLogger.logAll(
                    filteredLocations, "", activeCairnDestination, settings, baseContext
                )
            else
                locationLogger.logAll(
                   filteredLocations, activeCairnId, activeCairnDestination, settings, baseContext
                )

        } else {
            println("tm: no more active cairn, not tracking")
            removeLocationUpdates()
            println("tm no more active cairn, not tracking")
        }
        if (isTracking()) {
            try {
                // Track points take every fix in the batch unfiltered, and a failure there does
                // not block the broadcast or the notification update.
                this.cyvoDor.trackRecorder.logTrackPoints(locations)
            } catch (e: Exception){
                MyLog.i(TAG, "exception sending locations to trackRecorder: ${e.message}", this)
            }
            CairnNotificationManager.fireDistanceNotification(this)
        }
        // Clients in this process receive the newest fix through a local broadcast.
        val intent = Intent(ACTION_BROADCAST)
        intent.putExtra(EXTRA_LOCATION, locations.last())
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
        // Update notification content if running as a foreground service.
        CairnNotificationManager.notify(CairnNotificationManager.LOCATION_NOTIFICATION_ID, CairnNotificationManager.createLocationNotification(this), this)
    }


    /**
     * Creates the location request with the safety notification update frequency.
     */
    private fun createLocationRequest() {
        mLocationRequest = LocationRequest()
        val updateFrequency = getSafetyNotificationUpdateFrequency()
        updateFrequency.applyTo(mLocationRequest)
    }

    private fun getSafetyNotificationUpdateFrequency() : UpdateFrequency {
        val string = appPreferences.getString(
            "LOCATION_UPDATE_FREQUENCY",
            null
        )
        val updateFrequency: UpdateFrequency = UpdateFrequency.fromJSON(
            string
        )
        return updateFrequency
    }

    private fun getTrackingNotificationUpdateFrequency() : UpdateFrequency {
        // a sixtieth of the default interval with a one meter displacement
        return UpdateFrequency(LocationUpdatesService.UpdateFrequency.DEFAULT_INTERVAL_MINUTES / 60, 1)
    }

    /**
     * Class used for the client Binder.  Since this service runs in the same process as its
     * clients, we don't need to deal with IPC.
     */
    inner class LocalBinder : Binder() {
        /**
         * Clients bound in the same process reach the service object directly through this
         * property.
         */
        internal val service: LocationUpdatesService
            get() = this@LocationUpdatesService
    }

    companion object {

        /**
         * This prefix is used to build the broadcast action and extra names, so senders and
         * receivers must share it.
         */
        private const val PACKAGE_NAME = "com.google.android.gms.location.sample.locationupdatesforegroundservice"

        private val TAG = "LocationUpdatesService.LocUpdates:"

        internal val ACTION_BROADCAST = "$PACKAGE_NAME.broadcast"

        internal val EXTRA_LOCATION = "$PACKAGE_NAME.location"

        val EXTRA_STARTED_FROM_NOTIFICATION = PACKAGE_NAME +
                ".started_from_notification"

        /**
         * Stores the frequency as JSON, and getSafetyNotificationUpdateFrequency reads it back
         * through fromJSON.
         */
        fun setUpdateFrequency(appPreferences: AppPreferences, intervalMinutes: Double, smallestDisplacementMeters: Int) {
            appPreferences.putString("LOCATION_UPDATE_FREQUENCY",
                LocationUpdatesService.UpdateFrequency(
                    intervalMinutes,
                    smallestDisplacementMeters
                ).toJSON())
        }
    }

    /**
     * Returns true if this is a foreground service.
     *
     * @param context The [Context].
     */
    fun serviceIsRunningInForeground(context: Context): Boolean {
        val manager = context.getSystemService(
                Context.ACTIVITY_SERVICE) as ActivityManager
        // The loop matches services by class name only, so it answers for any running instance of
        // this service.
        for (service in manager.getRunningServices(
            Integer.MAX_VALUE)) {
            if (javaClass.name == service.service.className) {
                if (service.foreground) {
                    return true
                }
            }
        }
        return false
    }
}
