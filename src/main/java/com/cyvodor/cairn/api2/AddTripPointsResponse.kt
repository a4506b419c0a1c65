/*
 * Reply to adding trip points: success flag, status text and uploaded count.
 */
package com.cyvodor.cairn.api2

data class AddTripPointsResponse  (
        val success: Boolean,
        val status: String,
        val uploaded: Int
)
