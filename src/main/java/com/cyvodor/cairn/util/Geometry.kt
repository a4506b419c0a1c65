/*
 * Bounding-box helpers on LatLngBounds: min/max aliases, expansion by percent, by miles or to a
 * minimum aspect ratio, splitting along lines, and a coverage test. completelyContains starts from
 * the target box and, for each covering box, slices the remaining pieces along that box's edges
 * and drops the pieces inside it. The target counts as covered when no pieces are left.
 */
package com.cyvodor.cairn.util

import com.cyvodor.cairn.traildb.safeDistanceTo
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import kotlin.math.max
import kotlin.math.min

class Geometry {
    companion object {
        const val metersPerFoot = 0.3048
        const val metersPerMile = 1609.344
    }
}

fun LatLngBounds.containsBounds(bounds: LatLngBounds): Boolean = contains(bounds)
/**
 * LatLngBounds.from takes north, east, south, west, so the min/max arguments are reordered.
 */
fun latLngBoundsFromMinMax(latMin: Double, latMax: Double, lngMin: Double, lngMax: Double): LatLngBounds = LatLngBounds.from(latMax, lngMax, latMin, lngMin) // lat and long corners
/**
 * Starts from a zero-size box at the center, then grows it by the radius in miles.
 */
fun latLngBoundsFromDistance(center: LatLng, mileRadius: Double) = LatLngBounds.from(center.latitude, center.longitude, center.latitude, center.longitude).expandedBy(mileRadius)

val LatLngBounds.latMin: Double get() = latSouth
val LatLngBounds.latMax: Double get() = latNorth
val LatLngBounds.lngMin: Double get() = lonWest
val LatLngBounds.lngMax: Double get() = lonEast

fun LatLngBounds.expandedByPercent(percent: Double): LatLngBounds {
    val diffLat = latMax - latMin
    val diffLong = lngMax - lngMin
    val shiftLat = diffLat * percent / 100.0
    // Longitude span wraps by 360 degrees because it is negative when the box crosses the date
    // line.
    val shiftLong = (if (diffLong < 0) diffLong + 360.0 else diffLong) * percent / 100.0

    // Latitude is clamped to the poles; longitude is left unclamped.
    val newLatMin = max(latMin - shiftLat, -90.0)
    val newLatMax = min(latMax + shiftLat, 90.0)

    // West moves west and east moves east, whether or not the box crosses the date line.
    val newLngMin = lngMin - shiftLong
    val newLngMax = lngMax + shiftLong
    return latLngBoundsFromMinMax(newLatMin, newLatMax, newLngMin, newLngMax)
}

fun LatLngBounds.evenedOut(percent: Double): LatLngBounds {
    val diffLong = lngMax - lngMin
    val diffLat = latMax - latMin
    // Widens the shorter side to percent of the longer side, split evenly on both ends. Example:
    // width 1, height 10, percent 50 gives ratio 0.1 < 0.5 and lngDiff (5-1)/2 = 2, so the width
    // becomes 5.
    if (diffLong < diffLat && diffLong / diffLat < percent / 100.0) {
        val lngDiff = ((diffLat * percent / 100.0) - diffLong) / 2.0
        return latLngBoundsFromMinMax(latMin, latMax, lngMin - lngDiff, lngMax + lngDiff)
    } else if (diffLat < diffLong && diffLat / diffLong < percent / 100.0) {
        val latDiff = ((diffLong * percent / 100.0) - diffLat) / 2.0
        return latLngBoundsFromMinMax(latMin - latDiff, latMax + latDiff, lngMin, lngMax)
    } else {
        return this
    }
}

/**
 * MetersPerDegree at the box center converts meters to degrees separately for latitude and
 * longitude, since the two differ in length.
 */
fun LatLngBounds.expandedBy(miles: Double): LatLngBounds {
    return MetersPerDegree(center).let { metersPerDegree ->
        val meters = miles * Geometry.metersPerMile
        latLngBoundsFromMinMax(
            latMin - (meters / metersPerDegree.latitude),
            latMax + (meters / metersPerDegree.latitude),
            lngMin - (meters / metersPerDegree.longitude),
            lngMax + (meters / metersPerDegree.longitude)
        )
    }
}

fun LatLng.safeDistanceTo(latitude: Double, longitude: Double): Double = this.safeDistanceTo(LatLng(latitude, longitude))

/**
 * A plain arithmetic mean of the coordinates.
 */
fun LatLng.average(other: LatLng): LatLng {
    return LatLng(
        (this.latitude + other.latitude) / 2.0,
        (this.longitude + other.longitude) / 2.0
    )
}

fun latLngBoundsFrom(coord1: LatLng, coord2: LatLng) : LatLngBounds {
    return LatLngBuilder().apply { include(coord1); include(coord2) }.build()
}

/**
 * Only boxes the slice strictly crosses are split into two halves that share the slice line; a
 * slice on or outside an edge keeps the box whole.
 */
fun List<LatLngBounds>.sliceLat(latitudeSlice: Double): List<LatLngBounds> {
    val output = mutableListOf<LatLngBounds>()
    this.forEach { bound ->
        if (latitudeSlice >= bound.latMax || latitudeSlice <= bound.latMin) {
            output.add(bound)
        } else {
            output.add(latLngBoundsFromMinMax(bound.latMin, latitudeSlice, bound.lngMin, bound.lngMax))
            output.add(latLngBoundsFromMinMax(latitudeSlice, bound.latMax, bound.lngMin, bound.lngMax))
        }
    }

    return output
}

fun List<LatLngBounds>.sliceLng(longitudeSlice: Double): List<LatLngBounds> {
    val output = mutableListOf<LatLngBounds>()
    this.forEach { bound ->
        if (longitudeSlice >= bound.lngMax || longitudeSlice <= bound.lngMin) {
            output.add(bound)
        } else {
            output.add(latLngBoundsFromMinMax(bound.latMin, bound.latMax, bound.lngMin, longitudeSlice))
            output.add(latLngBoundsFromMinMax(bound.latMin, bound.latMax, longitudeSlice, bound.lngMax))
        }
    }

    return output
}

/**
 * Cuts each box along all four edges of bounds, so each resulting piece is either inside bounds or
 * outside it.
 */
fun List<LatLngBounds>.sliceBounds(bounds: LatLngBounds): List<LatLngBounds> = this.sliceLat(bounds.latMax).sliceLat(bounds.latMin).sliceLng(bounds.lngMax).sliceLng(bounds.lngMin)
fun List<LatLngBounds>.subtractOverlap(boundsToSubtract: LatLngBounds): List<LatLngBounds> {
    val output = mutableListOf<LatLngBounds>()
    sliceBounds(boundsToSubtract).forEach {
        // Pieces inside the subtracted box are dropped; the rest stay as uncovered remainder.
        if (!boundsToSubtract.containsBounds(it)) output.add(it)
    }
    return output
}
fun List<LatLngBounds>.completelyContains(bounds: LatLngBounds): Boolean {
    // Example: two boxes each covering one half of the target. The first pass leaves the other
    // half, the second removes it, and the empty result gives true.
    var remainingSquares: List<LatLngBounds> = mutableListOf(bounds)
    this.forEach {
        remainingSquares = remainingSquares.subtractOverlap(it)
    }
    return remainingSquares.size == 0
}

fun List<LatLngBounds>.completelyContains(coord: LatLng, radiusMiles: Double): Boolean {
    // Builds a zero-size box at coord and expands it by the radius before the coverage test.
    return completelyContains(latLngBoundsFromMinMax(coord.latitude, coord.latitude, coord.longitude, coord.longitude).expandedBy(radiusMiles))
}
