/*
 * Shows cell coverage for a tapped map point. This happens only when download bounds are not being
 * set and both the waypoint system and the coverage fragment exist. A non-null location from
 * loadCoverageData fades the fragment in and animates the camera onto that point.
 */
package com.cyvodor.cairn

import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap

class MapClickListener(private val mapReady: MapReadyListener, private val mapboxMap : MapboxMap) : MapboxMap.OnMapClickListener {

    override fun onMapClick(clickLocation : LatLng) : Boolean {
        val cellCoverageFragment = mapReady.activity.cellCoverageFragment
        if (!mapReady.activity.isSettingDownloadingMapBounds && mapReady.activity.waypointSystem != null && cellCoverageFragment != null) {
            val mapCoverage = cellCoverageFragment.loadCoverageData(mapboxMap, clickLocation, mapReady.activity.applicationContext)
            println("coverage location = $mapCoverage")
            if (mapCoverage != null) {
                cellCoverageFragment.fadeIn(mapReady.activity.ANIMATION_DELAY)
                // Zoom 16 with zero padding centres the coverage point in the full map view,
                // animated over the same ANIMATION_DELAY as the fade.
                val position = CameraPosition.Builder()
                        .target(mapCoverage)
                        .zoom(16.0)
                        .padding(listOf(0.0, 0.0, 0.0, 0.0)
                                .toDoubleArray()
                        )
                        .build()
                mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), mapReady.activity.ANIMATION_DELAY)
                println("position = $position")

                return true
            }
        }
        // Returning false leaves the click unconsumed when any precondition fails or no coverage
        // location is found.
        return false
    }
}
