package com.cyvodor.cairn

import android.location.Location

import com.cyvodor.cairn.util.asLatLng
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback

/**
 * A callback that runs whenever the map is ready
 *
 * When the map is ready, this resets the map to north (at zero degrees), and centers on
 * the target location, if available. If no location is available, we just reset to north
 * leaving the camera target as-is.
 */
class ResetToNorthMapReadyCallback(private val targetLocation : Location?) : OnMapReadyCallback {

    override fun onMapReady(mapboxMap : MapboxMap) {
        // Without a location only the bearing is set, so the camera keeps its current target.
        if (targetLocation == null) {
            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder()
                    .bearing(0.0)
                    .build()), 500)
        } else {
            // Both branches animate over 500 ms so north reset looks the same with or without a
            // target.
            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder()
                    .target(targetLocation.asLatLng)
                    .bearing(0.0)
                    .build()), 500)
        }
    }
}
