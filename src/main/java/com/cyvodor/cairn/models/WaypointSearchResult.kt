package com.cyvodor.cairn.models

import com.cyvodor.cairn.database.model.Waypoint
import java.lang.Exception

/**
 * Search result wrapping an already loaded waypoint.
 */
class WaypointSearchResult(val waypoint: Waypoint) : SearchResult {

    /**
     * Answers synchronously with the waypoint and no error, since nothing needs fetching.
     */
    override fun getWaypoint(callback: (Waypoint?, Exception?) -> Unit) {
        callback(waypoint, null)

    }

    override fun getFirstLine(): String {
        return waypoint.name
    }

    override fun getSecondLine(): String? {
        return waypoint.regionname
    }

    override fun getPointType(): String? {
        return waypoint.type
    }

}
