package com.cyvodor.cairn.util

import com.cyvodor.cairn.traildb.safeDistanceTo
import com.mapbox.mapboxsdk.geometry.LatLng

class MetersPerDegree(center: LatLng) {

    // The number of meters for 1 degree of latitude at the specified location.
    val latitude: Double
    // The number of meters for 1 degree of longitude at the specified location.
    val longitude: Double

    init {
        // Measures a 0.01° step north and east and scales it by 100 to estimate the meters in a
        // whole degree at this spot.
        val d = 0.01
        val pd = 1.0 / d
        val northPoint = LatLng(center.latitude + d, center.longitude + 0.0)
        val eastPoint = LatLng(center.latitude + 0.0, center.longitude + d)
        latitude = center.safeDistanceTo(northPoint) * pd
        longitude = pd * center.safeDistanceTo(eastPoint)
    }
}
