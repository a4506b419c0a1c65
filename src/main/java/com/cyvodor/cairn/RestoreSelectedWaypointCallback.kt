/*
 * When the map is ready, reselects without animation the waypoint stored under
 * SELECTED_WAYPOINT_PREF_KEY; if nothing was stored, it does nothing.
 */
package com.cyvodor.cairn

import com.cyvodor.cairn.database.model.Waypoint
import com.cyvodor.cairn.traildb.TrailDB
import com.cyvodor.cairn.util.objectPref
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback

class RestoreSelectedWaypointCallback(
    private val trailDB: TrailDB,
    private val activity: MainActivity
) :
    OnMapReadyCallback {
    override fun onMapReady(mapboxMap: MapboxMap) {
        // restore selection from last run.
        val selectedWaypoint =
            activity.objectPref.get(MainActivity.SELECTED_WAYPOINT_PREF_KEY, Waypoint::class.java) as Waypoint?
        if (selectedWaypoint != null)
            // Passes save = false, unlike a search pick in WaypointResultCallback, which passes
            // true.
            activity.selectWaypoint(selectedWaypoint, save = false, animate = false)
    }
}
