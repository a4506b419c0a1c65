/*
 * Receives Google Places autocomplete predictions for one query, appends them after the results
 * already displayed and refreshes the search list. Whether or not predictions arrived, it then
 * clears the searchingGoogleNow flag that SearchTextListener set. It also updates the error
 * message for the query text captured when the request was made.
 */
package com.cyvodor.cairn

import androidx.recyclerview.widget.RecyclerView

import com.cyvodor.cairn.models.GoogleSearchResult
import com.cyvodor.cairn.util.SearchWaypointItem
import com.cyvodor.cairn.util.updateDataSet
import com.google.android.libraries.places.api.model.AutocompletePrediction

class SearchGoogleCallback(private val listener: SearchTextListener, private val newText: String) : (List<AutocompletePrediction>?)->Unit {
    override fun invoke(searchResults: List<AutocompletePrediction>?) {
        // A null list adds no rows, but the pending search is still ended below.
        if( searchResults != null ) {
            val googleItems = searchResults.map { SearchWaypointItem(GoogleSearchResult(it)) }
            listener.mainActivity.displayedWaypointItems =
                listener.mainActivity.displayedWaypointItems + googleItems
            val searchRecyclerView =
                listener.mainActivity.findViewById<RecyclerView>(R.id.searchResultsRecyclerView)

            searchRecyclerView.updateDataSet(listener.mainActivity.displayedWaypointItems, false)
        }

        listener.mainActivity.searchingGoogleNow = false
        listener.mainActivity.updateSearchErrorMessage(newText)
    }

}
