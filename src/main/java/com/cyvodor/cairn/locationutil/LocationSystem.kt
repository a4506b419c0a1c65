/*
 * Ties the main activity's lifecycle to a bound LocationUpdatesService, so that location updates
 * run only while a track is being recorded or a cairn is active. onStart binds the service. When
 * the connection arrives, updateTrackingState compares the recorder state and the active cairn
 * with what the service is doing, then starts or stops updates and foreground mode. Starting is
 * held back until the fine location permission is granted, and onRequestPermissionsResult re-runs
 * updateTrackingState after a grant. onResume registers a local receiver for the service's
 * broadcasts and onPause removes it, while onStop unbinds, so the activity must call these in
 * lifecycle order.
 */
package com.cyvodor.cairn.locationutil

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.IBinder
import android.provider.Settings
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cyvodor.cairn.MainActivity
import com.cyvodor.cairn.R
import com.cyvodor.cairn.TrackRecorderState
import com.cyvodor.cairn.util.CairnNotificationManager
import com.cyvodor.cairn.util.LocationUpdatesService
import com.cyvodor.cairn.util.cyvoDor
import com.google.android.material.snackbar.Snackbar
import timber.log.Timber

class LocationSystem(val activity: MainActivity) {
    val context = activity
    val cyvoDor
        get() = activity.cyvoDor

    /**
     * Set only while connected; null makes updateTrackingState return early, and onStop clears it
     * without waiting for onServiceDisconnected.
     */
    private var mService: LocationUpdatesService? = null
    /**
     * Keeps onStart from binding twice and onStop from unbinding a connection that was never made.
     */
    private var mBound = false
    private var myReceiver = MyReceiver()

    // need a notification channel for notification, to tell user we are collecting data
    fun createNotificationChannels()
    {
        CairnNotificationManager.createActiveCairnChannel(context)
    }

    fun Timber_i(message : String)
    {
        MyLog.i("LocationSystem", message, context)
    }

    // location updates are needed while a track is recorded or a cairn is active
    fun requestingLocationUpdates() : Boolean
    {
        return cyvoDor.trackRecorder.state == TrackRecorderState.Active ||
                cyvoDor.activeCairn != null
    }

    /**
     * Once bound, the service comes from its local binder and updateTrackingState runs, because
     * any state change made before the connection was skipped by that method's null-service check.
     */
    private val mServiceConnection = object: ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Timber_i("LocUpdates:onServiceConnected")
            val binder = service as LocationUpdatesService.LocalBinder
            mService = binder.service
            mBound = true
            updateTrackingState()
        }
        override fun onServiceDisconnected(name: ComponentName) {
            Timber_i("LocUpdates:onServiceDisconnected")
            mService = null
            mBound = false
        }
        override fun onBindingDied(name: ComponentName?) {
            Timber_i("LocUpdates:onBindingDied: $name")
        }
    }

    @Synchronized
    fun updateTrackingState() {
        val hasCairn = cyvoDor.activeCairn != null
        val isCollecting = mService?.isRequestingLocationUpdates()
        val isTracking = cyvoDor.trackRecorder.state == TrackRecorderState.Active
        Timber_i("LocUpdates:updateTrackingState: hasCairn=$hasCairn, isTracking=$isTracking, isCollecting=$isCollecting, hasService=${mService!=null}")
        if (mService == null) {
            Timber_i("LocUpdates:Waiting for service to update tracking state")
            return
        }
        // Foreground mode is dropped only with no cairn and no track at all; a track in a state
        // other than Active or NoTrack keeps the service in the foreground even though its updates
        // are removed below.
        if (!hasCairn && cyvoDor.trackRecorder.state == TrackRecorderState.NoTrack)
        {
            mService?.stopForeground(true)
            Timber_i("LocUpdates:updateTrackingState: stop foreground")
        }
        // Example: no cairn and a non-Active track removes updates; a cairn with isCollecting
        // false requests updates with isTracking false, but only when requestPermissionsIfNeeded
        // reports nothing missing, since that call prompts the user and leaves the start to
        // onRequestPermissionsResult.
        if (!hasCairn && !isTracking) {
            mService?.removeLocationUpdates()
            Timber_i("LocUpdates:updateTrackingState: remove location updates")
        } else if (isCollecting == false && !requestPermissionsIfNeeded()) {
            Timber_i("LocUpdates:updateTrackingState: request location updates, service = $mService")
            mService?.requestLocationUpdates(isTracking)
        }
    }


    /**
     * Permission is asked for here only when updates are already wanted; starting them waits for
     * onStart and the service connection.
     */
    fun onCreate()
    {
        createNotificationChannels()
        Timber_i("LocUpdates: onCreate: create receiver, check permissions, requestingLocationUpdates=${requestingLocationUpdates()}")
        if(requestingLocationUpdates())
        {
            requestPermissionsIfNeeded()
        }
    }

    /**
     * Keeps, in list order, the needed permissions the activity does not yet hold, so
     * requestPermissionsIfNeeded asks for the first of them.
     */
    private fun getUngrantedPermissions() : List<String>
    {
        return getAllPermissiosNeeded().filter {
            return@filter ActivityCompat.checkSelfPermission(activity, it ) != PackageManager.PERMISSION_GRANTED
        }
    }

    private fun getAllPermissiosNeeded() : MutableList<String>
    {
        return mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun shouldShowRequestPermissionRationale(permissions: List<String>) : Boolean
    {
        return permissions.map {
            ActivityCompat.shouldShowRequestPermissionRationale(activity, it)}
            .reduce  { acc, x -> acc || x }
    }

    // returns true when a permission is still missing
    private fun requestPermissionsIfNeeded() : Boolean
    {
        // Only one missing permission is requested per call.
        val nextNeeded = getUngrantedPermissions().firstOrNull()
        MyLog.i("LocationSystem", "requestPermissions: nextNeeded = $nextNeeded, all = ${getAllPermissiosNeeded()}", activity)
        if (nextNeeded != null) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    nextNeeded
                )
            )
            {
                // The permission was denied before, so the reason is shown with an OK that asks for
                // it again; location updates start once it is granted.
                Timber_i("Displaying permission rationale to provide additional context.")
                Snackbar.make(
                    activity.findViewById(android.R.id.content),
                    R.string.location_permission_rationale,
                    Snackbar.LENGTH_INDEFINITE
                ).setAction(R.string.dialog_OK) {
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(nextNeeded),
                        REQUEST_PERMISSIONS_REQUEST_CODE
                    )
                }.show()
            } else {
                Timber_i("Requesting permission")
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(nextNeeded),
                    REQUEST_PERMISSIONS_REQUEST_CODE
                )
            }
            // Returns true right after the prompt or snackbar is shown, before the user answers,
            // so the caller does not start updates on this call.
            return true
        }
        return false
    }
    /**
     * Must match the code checked in onRequestPermissionsResult, which ignores results for any
     * other request code.
     */
    private val REQUEST_PERMISSIONS_REQUEST_CODE = 34
    fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        Timber_i("onRequestPermissionResult")
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.size <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Timber_i("User interaction was cancelled.")
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                updateTrackingState()
            } else {
                // Permission denied.
                // Notify the user via a SnackBar, with a shortcut to the app settings.
                Snackbar.make(
                        activity.findViewById(android.R.id.content),
                    "Permission denied",
                    Snackbar.LENGTH_INDEFINITE
                ).setAction("Settings", object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Build intent that displays the App settings screen.
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        // The package URI makes the settings screen open this app's details page.
                        val uri = Uri.fromParts(
                            "package",
                            "com.cyvodor.cairn", null
                        )
                        intent.data = uri
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        activity.startActivity(intent)
                    }
                }).show()
            }
        }
    }

    fun onStart()
    {
        Timber_i("LocUpdates:bindService")
        // Binding uses the application context, so the unbind in onStop must use the same context;
        // BIND_AUTO_CREATE creates the service if it is not running, and the bind result is only
        // logged.
        if (!mBound) {
            val intent = Intent(activity, LocationUpdatesService::class.java)
            Timber_i("LocUpdates: bind service result = ${activity.applicationContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)}")
        }
    }

    fun onPause()
    {
        Timber_i("LocationSystem.onPause")
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(myReceiver)
    }

    fun onResume()
    {
        Timber_i("LocationSystem.onResume")
        LocalBroadcastManager.getInstance(activity).registerReceiver(
            myReceiver,
            IntentFilter(LocationUpdatesService.ACTION_BROADCAST))

        updateTrackingState()
    }

    fun onStop()
    {
        Timber_i("LocUpdates: onStop")
        if (mBound) {
            activity.applicationContext.unbindService(mServiceConnection)
            mBound = false
            mService = null
        }
    }

    /**
     * Gets ACTION_BROADCAST intents only while registered between onResume and onPause; a received
     * location is only logged.
     */
    private inner class MyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val location = intent.getParcelableExtra<Location>(LocationUpdatesService.EXTRA_LOCATION)
            if (location != null) {
                Timber.i("Got a location update from the service")
            }
        }
    }
}
