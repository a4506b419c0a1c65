/*
 * Wraps a trip row with its recorded legs and derives the recorder state, elapsed time, statistics
 * and map geometry from them. Points flow from the legs into coordinates as [longitude, latitude]
 * pairs. getSimplePoints passes those through getBounds, getRange and getCenter.
 * addSavedTripDetails builds on that result and on stats, then writes everything into the embedded
 * data object, which it changes in place and returns. A leg with no end is measured up to the
 * current time in duration and legInfo.
 */
package com.cyvodor.cairn.models

import androidx.room.Embedded
import androidx.room.Relation
import com.cyvodor.cairn.TrackRecorderState
import com.cyvodor.cairn.User
import com.cyvodor.cairn.api2.LegInfo
import com.cyvodor.cairn.util.SimplifyMultiLine
import com.cyvodor.cairn.util.latMax
import com.cyvodor.cairn.util.latMin
import com.cyvodor.cairn.util.lngMax
import com.cyvodor.cairn.util.lngMin
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import java.util.Date

/**
 * Room fills legs with every TrackLeg whose tripId equals this trip's tripId.
 */
data class TripWithLegs(
    @Embedded val data: TripData,
    @Relation(entity = TrackLeg::class, parentColumn = "tripId", entityColumn = "tripId")
    val legs: MutableList<LegWithPoints>
) {

    val state: TrackRecorderState
        get() {
            // Any other localTrackState means no recording, whatever the legs hold. Otherwise, an
            // open last leg means Active and a closed one means Paused.
            if (data.localTrackState != "local.active") {
                return TrackRecorderState.NoTrack
            }
            if (legs.size == 0) {
                return TrackRecorderState.NoTrack
            }
            if (legs.last().leg.end == null) {
                return TrackRecorderState.Active
            }
            return TrackRecorderState.Paused
        }

    val duration: Long get() {
        var result: Long = 0
        for (leg in legs) {
            val start = leg.leg.start
            // An unfinished leg counts up to now. For example, legs from 10:00 to 10:30 and from
            // 11:00 to open, read at 11:15, give 30 + 15 minutes, or 2,700,000 ms.
            val end = leg.leg.end ?: Date()
            result += (end.time - start.time)
        }
        return result
    }

    val stats: TrackStats
        get() {
            val result = TrackStats()
            for (leg in legs) {
                result += leg.stats
            }
            return result
        }

    /**
     * There is one inner list per leg, so leg boundaries are kept, and each point is ordered
     * longitude first.
     */
    val coordinates: List<List<List<Double>>>
        get() = legs.map { l -> l.points.map { p -> listOf(p.longitude, p.latitude) } }

    fun getBounds(coordinates: List<List<List<Double>>>): LatLngBounds? {
        val builder = LatLngBounds.Builder()
        var pointCount = 0

        coordinates.forEach {
            it.forEach {
                // Index 1 is latitude and index 0 is longitude, matching the order used by
                // coordinates.
                builder.include(LatLng(it[1], it[0]))
                pointCount += 1
            }
        }

        // Zero or one point gives no usable box, so null is returned and getSimplePoints falls
        // back to unsimplified output.
        if (pointCount < 2) {
            return null
        }
        return builder.build()
    }

    /**
     * Returns the longitude span, then the latitude span, in degrees.
     */
    fun getRange(bounds: LatLngBounds): List<Double> {
        val xRange = bounds.lngMax - bounds.lngMin
        val yRange = bounds.latMax - bounds.latMin
        return listOf(xRange, yRange)
    }

    fun getCenter(bounds: LatLngBounds): List<Double> {
        val center = bounds.center
        return listOf(center.longitude, center.latitude)
    }

    fun getSimplePoints(coordinates: List<List<List<Double>>>): TripSimplePoints {
        // The count is taken from legs, not from the argument, and is the raw total before
        // simplification.
        var pointCount = 0
        legs.forEach {
            pointCount += it.points.size
        }

        val bounds = getBounds(coordinates)
        // With too few points, the coordinates pass through unchanged with a zero range and an
        // empty center. addSavedTripDetails detects this by the center's size.
        if (bounds == null) {
            return TripSimplePoints(
                coordinates,
                listOf(0.0, 0.0),
                listOf(),
                pointCount
            )
        }
        // The accessors tell the simplifier that latitude sits at index 1 and longitude at index
        // 0.
        val simplePoints = SimplifyMultiLine.simplifyMulti(coordinates, { x -> x[1] }, { x -> x[0] })

        return TripSimplePoints(
            simplePoints,
            getRange(bounds),
            getCenter(bounds),
            pointCount
        )
    }

    val firstPoint: TrackLegPoint?
        get() {
            for (l in legs) {
                if (l.points.size > 0) {
                    return l.points[0]
                }
            }
            return null
        }

    val debugInfo: String
        get() {
            val legStrings = legs.map { it.debugInfo }
            val result = StringBuilder()

            result.append("TripWithLegs {")
            result.append("data=${data.debugInfo}, ")
            result.append("legs=[${legStrings.joinToString(", ")}]")
            result.append("}")
            return result.toString()
        }

    fun addSavedTripDetails(user: User? = null): TripData {
        val lastLeg = if (legs.size > 0) legs[legs.size - 1] else null
        val simplePoints = getSimplePoints(coordinates)
        var tripCenter: LatLng? = null
        // An empty center means there were fewer than two points, so the first recorded point, if
        // any, becomes the trip's location.
        if (simplePoints.center.size < 2) {
            val point = firstPoint
            if (point != null) {
                tripCenter = LatLng(point!!.latitude, point!!.longitude)
            }
        } else {
            tripCenter = LatLng(simplePoints.center[1], simplePoints.center[0])
        }

        val trackTotal = stats.toTrackTotal(legs)
        // A trip whose last leg is still open, or that has no legs, gets the current time as its
        // end date.
        data.endDate = lastLeg?.leg?.end ?: Date()
        data.deleted = false
        data.updatedAt = Date(0)
        data.simplePoints = simplePoints
        data.destination = ""
        data.latitude = tripCenter?.latitude
        data.longitude = tripCenter?.longitude
        data.trackTotal = trackTotal

        return data
    }

    val flatPoints: List<List<Double>> get() {
        // Flattens all legs into one list, losing their boundaries. legInfo gives the per-leg
        // point counts in the same order.
        return legs.flatMap { it.points.map { it.asList() } }
    }

    /**
     * Pairs each leg's point count with its start and end in epoch milliseconds, where an open leg
     * ends at the current time.
     */
    val legInfo: LegInfo get() {
        return LegInfo(
            legs.map { it.points.size },
            legs.map { listOf(
                it.leg.start.time,
                it.leg.end?.time ?: Date().time
            )}
        )
    }

}
