package com.cyvodor.cairn.api2

import java.util.Date

/**
 * The data object for requests for getting trips.
 */
data class GetTripsRequest(
    val updatedAfter: Long,
    val pageSize: Int = 40
) {
    /**
     * Takes the epoch milliseconds from the Date, so both constructors send the same value.
     */
    constructor(updatedAfter: Date, pageSize: Int = 40) : this(updatedAfter.time, pageSize)
}
