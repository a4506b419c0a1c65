/*
 * Callback that hands over the loaded points for the trip with the given id.
 */
package com.cyvodor.cairn

import com.cyvodor.cairn.util.TripPointSource

interface TripPointChangeListener {
    fun onGotTripPoints(tripId: String, points: TripPointSource)
}
