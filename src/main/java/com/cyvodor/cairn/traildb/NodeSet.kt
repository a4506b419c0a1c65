/*
 * Indexes the waypoints found in a bounding box by rounded coordinates so a node can look up its
 * waypoint and type by location. Coordinates that round alike share one key, and a later waypoint
 * replaces an earlier one.
 */
package com.cyvodor.cairn.traildb

import com.cyvodor.cairn.database.model.Waypoint
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds

class NodeSet(trailDB: TrailDB, bounds: LatLngBounds) {
    var coordToWaypoint: MutableMap<String, Waypoint> = mutableMapOf()

    init {
        val waypoints = trailDB.findPointsInBounds(bounds, 3)
        for (waypoint in waypoints) {
            coordToWaypoint[latLngToKey(waypoint.lat, waypoint.lng)] = waypoint
        }
    }

    /**
     * Rounds to five decimals; e.g. 47.123456, -121.5 gives "4712346/-12150000".
     */
    fun latLngToKey(lat: Double, lng: Double): String {
        // TODO deal with issues of equal node location around 180/-180
        val latInt = Math.round(lat * 1e5).toString() // half-meter resolution
        val lngInt = Math.round(lng * 1e5).toString()
        return "$latInt/$lngInt"
    }

    fun coordToKey(coord: LatLng): String {
        return latLngToKey(coord.latitude, coord.longitude)
    }

    fun getWaypoint(coordinate: LatLng): Waypoint? {
        return coordToWaypoint[coordToKey(coordinate)]
    }

    /**
     * Returns an empty string when no waypoint is stored at that key.
     */
    fun getType(coordinate: LatLng): String {
        return getWaypoint(coordinate)?.type ?: ""
    }
}
