package com.cyvodor.cairn.traildb

import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.turf.TurfMeasurement
import kotlin.math.max
import kotlin.math.min

/** Get the maximum of all parameters. */
fun maxv(vararg nums: Int): Int
{
    // Returns Integer.MIN_VALUE when called with no arguments.
    return nums.fold(Integer.MIN_VALUE, ::max)
}

fun <T> asList(vararg ts: T): List<T>
{
    val list: MutableList<T> = ArrayList()
    for (item in ts) {
        list.add(item)
    }
    return list
}

fun <T> MutableList<T>.addIfNotNull(vector: T?) {
    if (vector != null) add(vector)
}

// Add extensions that return 0 when the latlng is null making this act as if there are no coordinates

fun LatLng.safeDistanceTo(other: LatLng?): Double
{
    if (other != null) return distanceBetween(latitude, longitude, other.latitude, other.longitude)
    else return 0.0
}

fun distanceBetween(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double
{
    // TurfMeasurement.distance defaults to kilometres, so the result is scaled to metres.
    return TurfMeasurement.distance(Point.fromLngLat(lng1, lat1), Point.fromLngLat(lng2, lat2))*1000
}

/** Return the distance between this latlng and the nearest latlng in the given list. */
fun LatLng.safeDistanceTo(coordinates: List<LatLng>): Double
{
    // With an empty list this sentinel of 1E10 is returned, not zero.
    var distance = 1E10
    for (coord in coordinates) {
        distance = min(distance, this.safeDistanceTo(coord))
    }
    return distance
}

/**
 * Throws IndexOutOfBoundsException on an empty list.
 */
fun <T> MutableList<T>.removeLast(): T
{
    val last = this[this.size - 1]
    this.removeAt(this.size - 1)
    return last
}
