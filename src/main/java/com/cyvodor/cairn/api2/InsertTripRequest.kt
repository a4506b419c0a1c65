package com.cyvodor.cairn.api2

import com.cyvodor.cairn.models.TripData

/**
 * Data object for requests to insert a trip.
 */
data class InsertTripRequest(
    val trip: TripData
)
