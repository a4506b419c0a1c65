/*
 * Handles a tap on a search result row by asking that row's search result for a waypoint, with
 * WaypointResultCallback receiving the answer. Taps are ignored until the activity has a map.
 */
package com.cyvodor.cairn

import android.view.View

import com.cyvodor.cairn.util.SearchWaypointItem

import kotlin.jvm.internal.Ref

class SearchItemClickListener(val mainActivity: MainActivity, val searchedFor: Ref.ObjectRef<String>) : (View?, Int)->Unit {
    override fun invoke(view: View?, position: Int) {
        if (mainActivity.mapboxMap != null) {
            (mainActivity.displayedWaypointItems[position] as SearchWaypointItem).searchResult.getWaypoint(
                WaypointResultCallback( this, position )
            )
        }
    }

}
