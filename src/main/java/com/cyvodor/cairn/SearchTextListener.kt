/*
 * Rebuilds the displayed result list each time the search text changes. An empty query shows
 * recently used waypoints with swipe-to-delete. Any other query shows local prefix matches and may
 * start a Google Places lookup, whose predictions SearchGoogleCallback appends later. The query is
 * kept in searchedFor so that a later result pick can log it.
 */
package com.cyvodor.cairn

import androidx.recyclerview.widget.RecyclerView

import com.cyvodor.cairn.database.model.Waypoint
import com.cyvodor.cairn.models.WaypointSearchResult
import com.cyvodor.cairn.util.SearchWaypointItem
import com.cyvodor.cairn.util.updateDataSet

import kotlin.jvm.internal.Ref

class SearchTextListener(val mainActivity: MainActivity, val searchedFor: Ref.ObjectRef<String>) : (String)->Unit {
    override fun invoke(newText: String) {
        searchedFor.element = newText
        if (newText == "") {
            mainActivity.enableSwipeToDelete()
            mainActivity.displayedWaypointItems =
                mainActivity.recentlyUsedWaypoints.map { SearchWaypointItem(
                    WaypointSearchResult(it)
                ) }
        } else {
            mainActivity.disableSwipeToDelete()
            mainActivity.displayedWaypointItems =
                mainActivity.findSearchLocationsWithPrefix(newText).map {
                    SearchWaypointItem(
                        WaypointSearchResult(it)
                    )
                }

            // Whether Google is queried depends on the query length and on how many local matches
            // were found.
            if (mainActivity.doGooglePlacesSearch(
                    newText.length,
                    mainActivity.displayedWaypointItems.size
                )
            ) {
                mainActivity.searchingGoogleNow = true
                mainActivity.findGoogleSearchLocations(
                    newText,
                    SearchGoogleCallback(this, newText)
                )
            }
        }

        // The list and error message update right away with local results, before any Google
        // answer arrives.
        val searchRecyclerView = mainActivity.findViewById<RecyclerView>(R.id.searchResultsRecyclerView)
        searchRecyclerView.updateDataSet(mainActivity.displayedWaypointItems, false)
        mainActivity.updateSearchErrorMessage(newText)

    }
}
