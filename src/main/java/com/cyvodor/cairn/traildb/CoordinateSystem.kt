/*
 * Converts between latitude/longitude and planar metre coordinates by scaling each axis by
 * metres-per-degree factors taken from the center. The results are absolute values, not offsets
 * from center, and toXYBounds applies the same scaling to a box's edges.
 */
package com.cyvodor.cairn.traildb

import com.cyvodor.cairn.util.MetersPerDegree
import com.cyvodor.cairn.util.latMax
import com.cyvodor.cairn.util.latMin
import com.cyvodor.cairn.util.lngMax
import com.cyvodor.cairn.util.lngMin
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds

// geographic area-specific data for converting relative latitude, longitude to sub-kilometer points
data class CoordinateSystem(
        val center: LatLng) {
    val metersPer: MetersPerDegree = MetersPerDegree(center)

    fun toXYBounds(bounds: LatLngBounds): XYBounds {
        return XYBounds(
                bounds.lngMin * metersPer.longitude,
                bounds.lngMax * metersPer.longitude,
                bounds.latMin * metersPer.latitude,
                bounds.latMax * metersPer.latitude)
    }

    /**
     * x comes from longitude and y from latitude; toCoordinate divides by the same factors, so a
     * round trip gives back the input up to rounding.
     */
    fun toPoint(coord: LatLng): XYPoint {
        return XYPoint(
                coord.longitude * metersPer.longitude,
                coord.latitude * metersPer.latitude)
    }

    fun toCoordinate(point: XYPoint): LatLng {
        return LatLng(
                point.y / metersPer.latitude,
                point.x / metersPer.longitude)
    }
}
