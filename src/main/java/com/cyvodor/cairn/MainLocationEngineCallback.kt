package com.cyvodor.cairn

import com.cyvodor.cairn.util.cyvoDor
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineResult
import com.mapbox.mapboxsdk.maps.MapView
import timber.log.Timber

/**
 * Callback for fresh location data, update position of user pointer on map.
 * If tracking a trip, render the track line
 * If there is an active CAIRN, render the distance visual
 */
class MainLocationEngineCallback(private val activity: MainActivity) : LocationEngineCallback<LocationEngineResult> {

    override fun onSuccess(result: LocationEngineResult?) {
        // The map is fetched asynchronously, so every step below runs after this method returns.
        activity.findViewById<MapView>(R.id.mapView).getMapAsync { mapboxMap ->
            if (mapboxMap.locationComponent.isLocationComponentEnabled) {
                // Skipped while the component is disabled; a null result passes a null location.
                mapboxMap.locationComponent.forceLocationUpdate(result?.lastLocation)
            }

            // Set even when the result is null, clearing the last known user location.
            activity.setUserLocation(result?.lastLocation)

            result?.lastLocation?.let { locationToRecord ->
                /**
                 * Hand the point to the track recorder
                 */
                activity.cyvoDor.trackRecorder.logTrackPoints(listOf(locationToRecord))

                /**
                 * Display position on map if tracking location
                 */
                if (activity.cyvoDor.trackRecorder.state == TrackRecorderState.Active) {
                    activity.updateActiveTrackingRoute()
                }

                /**
                 * Display distance if CAIRN is active for feedback
                 */
                if (activity.cyvoDor.activeCairn != null) {
                    activity.drawCairnDots()
                }
            }
        }
    }

    override fun onFailure(exception: Exception) {
        // Failures are only logged; the engine keeps delivering later results.
        Timber.e(exception, "LocationEngine ignoring error")
    }
}
