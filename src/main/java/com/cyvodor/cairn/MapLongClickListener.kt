/*
 * Starts saving a dropped pin on long press. The what's-new fragment is always hidden first.
 * Unless download bounds are being set, a waypoint is built from the pressed point. When both the
 * waypoint and the waypoint system exist, the current selection is cleared, a temporary pin is
 * added and the camera pans to the point before the save dialog is shown.
 */
package com.cyvodor.cairn

import com.cyvodor.cairn.database.model.WaypointFrom
import com.cyvodor.cairn.util.OnFinishedOrCancel
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap

class MapLongClickListener(private val mapReady: MapReadyListener, private val mapboxMap : MapboxMap) : MapboxMap.OnMapLongClickListener {

    override fun onMapLongClick(clickLocation : LatLng) : Boolean {
        val whatsNewFrag = mapReady.activity.whatsNewFragment
        if (whatsNewFrag != null) {
            whatsNewFrag.hide()
        }
        if (!mapReady.activity.isSettingDownloadingMapBounds) {
            val waypoint = WaypointFrom.mapLocation(mapboxMap, clickLocation, mapReady.activity.applicationContext)
            if (mapReady.activity.waypointSystem != null && waypoint != null) {
                mapReady.activity.deselectWaypoint()
                mapReady.activity.addTemporaryPin(clickLocation)
                // Only the target is set, so zoom and bearing are left as they are.
                val position = CameraPosition.Builder()
                        .target(clickLocation)
                        .build()
                mapboxMap.animateCamera(
                        CameraUpdateFactory
                                .newCameraPosition(position)
                        , mapReady.activity.ANIMATION_DELAY, OnFinishedOrCancel {
                    // This runs in the callback passed to animateCamera, so the dialog appears
                    // after the pan ends. waypointSystem is read again here instead of relying on
                    // the earlier check.
                    val waypointSystem = mapReady.activity.waypointSystem
                    if (waypointSystem != null) {
                        mapReady.activity.savePinDialog?.setUpPin(waypointSystem, waypoint)
                        mapReady.activity.savePinDialog?.show()
                    }
                })
                return true
            }
        }
        return false
    }
}
