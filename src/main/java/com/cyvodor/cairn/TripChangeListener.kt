/*
 * Callback that receives the trip data whenever a trip is reported as changed.
 */
package com.cyvodor.cairn

import com.cyvodor.cairn.models.TripData

interface TripChangeListener {
    fun onTripChanged(trip: TripData)
}
