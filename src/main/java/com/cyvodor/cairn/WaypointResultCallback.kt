/*
 * Handles the waypoint resolved for a tapped search result. On success it selects and saves the
 * waypoint with animation, closes the search UI, repositions the bottom controls and logs the
 * search. Otherwise it shows an alert.
 */
package com.cyvodor.cairn

import android.content.Context

import com.cyvodor.cairn.database.model.Waypoint
import com.cyvodor.cairn.util.cyvoDor

class WaypointResultCallback(private val listener: SearchItemClickListener, private val position: Int) : (Waypoint?, Exception?) -> Unit {
    override fun invoke(waypoint: Waypoint?, exception: Exception?) {
        if( waypoint != null ) {
            listener.mainActivity.selectWaypoint( waypoint, save = true, animate = true )
            // The log value joins coordinates, name/region, type and query with "/" between them.
            // It is built before hideSearchUI, which clears the query.
            val searchType =
                waypoint.lat.toString() + "," + waypoint.lng.toString() + "/" +
                        waypoint.name + "," + waypoint.regionname + "/" + waypoint.type + "/" + listener.searchedFor.element
            listener.mainActivity.hideSearchUI()
            listener.mainActivity.repositionBottomControls()
            listener.mainActivity.cyvoDor.logEvent("Search", "Location", searchType)
        } else {
            listener.mainActivity.showAlert(
                R.string.search_no_lat_long_title,
                R.string.search_no_lat_long, listener.mainActivity as Context
            )
        }
    }

}
