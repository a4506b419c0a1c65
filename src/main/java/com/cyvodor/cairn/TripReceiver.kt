/*
 * Target that TripLoader feeds each downloaded page to, and tells when downloading starts or
 * stops.
 */
package com.cyvodor.cairn

import com.cyvodor.cairn.models.MergeResults
import com.cyvodor.cairn.models.TripData

interface TripReceiver {
    fun handleNewTrips(trips: List<TripData>, callback: ((MergeResults?) -> Unit)?)
    fun onUpdatingChanged(newState: Boolean)
}
