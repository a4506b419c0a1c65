/*
 * Callback for a new trip list and for updates starting or stopping.
 */
package com.cyvodor.cairn

import com.cyvodor.cairn.models.TripData

interface TripManagerDelegate {
    fun onTripListChange(newTrips: List<TripData>)
    fun onUpdatingStateChange(newState: Boolean)
}
