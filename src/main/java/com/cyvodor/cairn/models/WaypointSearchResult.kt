/*
 * Adapts an already loaded Waypoint to SearchResult. getWaypoint answers at once through the
 * callback with no error, and the display lines and type come straight from the waypoint's fields.
 */
package com.cyvodor.cairn.models

import com.cyvodor.cairn.database.model.Waypoint
import java.lang.Exception

class WaypointSearchResult(val waypoint: Waypoint) : SearchResult {

    override fun getWaypoint(callback: (Waypoint?, Exception?) -> Unit) {
        callback(waypoint, null)

    }

    override val firstLine: String? get() {
        return waypoint.name
    }

    override val secondLine: String? get() {
        return waypoint.regionname
    }

    override val pointType: String? get() {
        return waypoint.type
    }

}
