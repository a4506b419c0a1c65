/*
 * Declares how a trip's data is turned into a source of its points.
 */
package com.cyvodor.cairn.util

import com.cyvodor.cairn.models.TripData

interface TripPointFetcher {

    fun getTripPoints(trip: TripData): TripPointSource

}
