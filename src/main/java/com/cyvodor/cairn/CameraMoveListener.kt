/*
 * Keeps map-dependent UI in step with every camera move: the waypoint system is told the region
 * changed, the route callout and (only while visible) the download box are repositioned, and the
 * map type is refreshed from the offline map version that overlaps the visible bounds.
 */
package com.cyvodor.cairn

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

import com.cyvodor.cairn.util.cyvoDor
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Projection

/**
 * Actions to run while the camera/map is moving
 */
class CameraMoveListener(private val mapReady: MapReadyListener, private val mapboxMap : MapboxMap) : MapboxMap.OnCameraMoveListener {

    override fun onCameraMove() {
        mapReady.activity.waypointSystem?.onMapRegionChange()
        MainActivity.routeSystem?.route?.let { route -> mapReady.activity.updateCalloutPosition(route) }
        if (mapReady.activity.findViewById<ConstraintLayout>(R.id.downloadMapResizeableBox).visibility == View.VISIBLE) {
            mapReady.activity.updateDownloadMapBoxPosition()
        }

        // Refresh the map type when the offline map version overlapping the visible region changes
        val offlineMapsManager = mapReady.activity.cyvoDor.offlineMapsManager
        val mapViewProjection: Projection = mapboxMap.projection
        val visibleBounds = mapViewProjection.visibleRegion.latLngBounds
        val newVersion = offlineMapsManager.getOverlappingOfflineMapVersion(visibleBounds)
        // Comparing before storing means _refreshMapTypeWithMap runs only when the overlapping
        // version actually changes, not on every camera frame.
        if (mapReady.activity.downloadedRegionMapVersion != newVersion) {
            mapReady.activity.downloadedRegionMapVersion = newVersion
            mapReady.activity._refreshMapTypeWithMap(mapboxMap)
        }
    }
}
