/*
 * Body wrapping one PointSet for a trip's add-points call.
 */
package com.cyvodor.cairn.api2

data class AddTripPointsRequest (
        val pointSet: PointSet
)
