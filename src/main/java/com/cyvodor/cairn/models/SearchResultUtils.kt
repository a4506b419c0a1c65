/*
 * Converts Google Maps coordinates and bounds into Mapbox types and measures distances in meters
 * with Turf.
 */
@file:JvmName("SearchResultKt")

package com.cyvodor.cairn.models

import com.google.android.gms.maps.model.LatLng as GoogleLatLng
import com.google.android.gms.maps.model.LatLngBounds as GoogleLatLngBounds
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.turf.TurfMeasurement
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

fun GoogleLatLng.toLatLng(): LatLng {
    return LatLng(this.latitude, this.longitude)
}

fun GoogleLatLngBounds.diagonalDistance(): Double {
    return this.northeast.distanceTo(this.southwest)
}

// Distance in meters
fun GoogleLatLng.distanceTo(other: GoogleLatLng?): Double {
    // A null point gives 0.0 instead of an error.
    if (other == null) {
        return 0.0
    }
    // Turf's distance defaults to kilometers, so multiplying by 1000 gives meters.
    return TurfMeasurement.distance(
        Point.fromLngLat(this.longitude, this.latitude),
        Point.fromLngLat(other.longitude, other.latitude)
    ) * 1000
}

fun GoogleLatLngBounds.toLatLngBounds(): LatLngBounds {
    val west = this.southwest.longitude
    var east = this.northeast.longitude
    // Bounds crossing the antimeridian
    if (abs(west - east) > 180 && east < west) {
        east += 360.0
    }
    // Arguments go north, east, south, west; max and min keep north above south even if the
    // corners arrive swapped.
    return LatLngBounds.from(
        max(this.northeast.latitude, this.southwest.latitude),
        max(west, east),
        min(this.northeast.latitude, this.southwest.latitude),
        min(west, east)
    )
}
