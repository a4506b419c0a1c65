/*
 * Holds one PATHS row and derives geometry from it: a polyline decoded into map coordinates, a
 * second encoded string unpacked into per-point elevations, and planar points projected for one
 * coordinate system at a time. The range methods clamp two point indices and walk between them in
 * either direction, producing visited locations, aggregated stats or per-segment entries. Decoded
 * lists are lazy and projections are cached, so repeated calls reuse them.
 */
package com.cyvodor.cairn.database.model

import android.database.Cursor
import com.cyvodor.cairn.database.model.base.ModelFactory
import com.cyvodor.cairn.database.model.base.RawQuery
import com.cyvodor.cairn.traildb.CoordinateSystem
import com.cyvodor.cairn.traildb.TrailStats
import com.cyvodor.cairn.traildb.XYPoint
import com.cyvodor.cairn.traildb.safeDistanceTo
import com.cyvodor.cairn.util.TravelTimeEstimator
import com.cyvodor.cairn.util.latLngBoundsFromMinMax
import com.mapbox.geojson.utils.PolylineUtils
import com.mapbox.mapboxsdk.geometry.LatLng
import java.util.Objects

data class Trail(val id: Long = 0,
                 val path: String? = null,
                 val elevs: String? = null,
                 val headLat: Double = 0.0,
                 val headLng: Double = 0.0,
                 val headElev: Double = 0.0,
                 val tailLat: Double = 0.0,
                 val tailLng: Double = 0.0,
                 val tailElev: Double = 0.0,
                 val minX: Double,
                 val maxX: Double,
                 val minY: Double,
                 val maxY: Double) {
    companion object {
        const val table = "PATHS"
        val rawQuery = RawQuery(TrailFactory())
    }

    /**
     * Column 9 is skipped, and columns 10 to 13 supply minX, maxX, minY and maxY, so queries must
     * keep that column layout.
     */
    constructor(cursor: Cursor) : this(
            cursor.getLong(0),
            cursor.getString(1),
            cursor.getString(2),
            cursor.getDouble(3),
            cursor.getDouble(4),
            cursor.getDouble(5),
            cursor.getDouble(6),
            cursor.getDouble(7),
            cursor.getDouble(8),
            cursor.getDouble(10),
            cursor.getDouble(11),
            cursor.getDouble(12),
            cursor.getDouble(13))

    /**
     * These are projected points for cachedCoordinateSystem only, and getPoints replaces both
     * together when a different system is requested.
     */
    private var cachedPoints = listOf<XYPoint>()
    private var cachedCoordinateSystem =
            CoordinateSystem(LatLng(0.0, 0.0))

    /**
     * This is decoded once on first use with precision 5, and a null path gives an empty list,
     * which the range methods treat as too short to walk.
     */
    val coordinates: List<LatLng> by lazy {
        PolylineUtils.decode(path ?: "", 5).map {
            LatLng(it.longitude(), it.latitude()) }
    }
    // Each decoded point holds two elevations: the latitude fills the list
    // from the front, the longitude fills it from the back.
    val elevations: List<Int> by lazy {
        val pathElevations: MutableList<Int> = MutableList(
                coordinates.size, { index -> 0 } )
        PolylineUtils.decode(elevs ?: "", 5).forEachIndexed { index, point ->
            pathElevations[index] = Math.round(point.latitude()).toInt()
            pathElevations[pathElevations.size - 1 - index] =
                    Math.round(point.longitude()).toInt()
        }
        pathElevations
    }

    val headCoord get() = LatLng(headLat, headLng)
    val tailCoord get() = LatLng(tailLat, tailLng)

    /**
     * CoordinateSystem equality decides reuse, so alternating between two systems reprojects every
     * coordinate on each switch.
     */
    fun getPoints(coordinateSystem: CoordinateSystem): List<XYPoint> {
        if (cachedCoordinateSystem != coordinateSystem) {
            cachedCoordinateSystem = coordinateSystem
            cachedPoints =
                    coordinates.map{cachedCoordinateSystem.toPoint(it)}
        }
        return cachedPoints
    }

    val bounds get() = latLngBoundsFromMinMax(minY, maxY, minX, maxX)

    /**
     * Appends both endpoints and everything between, in walking order: from 2 to 5 adds 2,3,4,5,
     * and from 5 to 2 adds 5,4,3,2. Equal clamped indices add nothing, not even that single point.
     */
    fun addLocationsTo(locations: MutableList<LatLng>,
                       fromIndex: Int, toIndex: Int) {
        if (coordinates.size < 2) {
            print("add locations for empty trail")
            return
        }
        val from = clampPointIndex(fromIndex)
        val to = clampPointIndex(toIndex)
        if (from == to) {
            return
        }
        val step = if (to >= from) 1 else -1
        var currentIndex = from
        while (true) {
            locations.add(coordinates[currentIndex])
            val finished = currentIndex == to
            if (finished) {
                return
            }
            currentIndex += step
        }
    }

    /**
     * Logs and clamps rather than throwing, so with 10 coordinates, -3 becomes 0 and 12 becomes 9.
     */
    fun clampPointIndex(index: Int): Int {
        if (index < 0) {
            print("ERROR: clampPointIndex found negative index")
            return 0
        } else if (index >= coordinates.size) {
            print("ERROR: clampPointIndex found index beyond end of array")
            return coordinates.size - 1
        } else return index
    }

    /**
     * Bounds start with the from coordinate, then each step adds the next coordinate and one
     * segment between projected points with their elevations, so from 3 to 1 records 3→2 and 2→1.
     * Fewer than two points or equal clamped indices return empty stats.
     */
    fun calcStats(fromPointIndex: Int, toPointIndex: Int,
                  coordinateSystem: CoordinateSystem,
                  travelTimeEstimator: TravelTimeEstimator): TrailStats {
        val stats = TrailStats()
        if (coordinates.size < 2) {
            print("calck hiking seconds for empty trail")
            return stats
        }
        val from = clampPointIndex(fromPointIndex)
        val to = clampPointIndex(toPointIndex)
        if (from == to) {
            return stats
        }
        val step = if (to >= from) 1 else -1
        val points = getPoints(coordinateSystem)

        var previousPoint = points[from]
        var previousElevation = elevations[from]
        var currentIndex = from
        stats.boundsBuilder.include(coordinates[currentIndex])

        while (true) {
            currentIndex += step
            val point = points[currentIndex]
            val elevation = elevations[currentIndex]
            stats.boundsBuilder.include(coordinates[currentIndex])
            stats.addStep(previousPoint, previousElevation,
                          point, elevation, travelTimeEstimator)
            if (currentIndex == to) {
                return stats
            }
            previousPoint = point
            previousElevation = elevation
        }
    }

    /**
     * Appends one entry per segment without clearing the caller's list, so ranges can be chained;
     * each entry holds the safeDistanceTo length, the change as next minus previous elevation, and
     * the segment's start.
     */
    fun appendHistogram(histogram: MutableList<TrailSegmentInfo>,
                        fromPointIndex: Int,
                        toPointIndex: Int) {
        if (coordinates.size < 2) {
            print("append histogram for empty trail")
            return
        }
        val from = clampPointIndex(fromPointIndex)
        val to = clampPointIndex(toPointIndex)
        if (from == to) {
            return
        }
        val step = if (to >= from) 1 else -1
        var previousCoord = coordinates[from]
        var previousElevation = elevations[from]
        var currentIndex = from
        while (true) {
            currentIndex += step
            val nextCoord = coordinates[currentIndex]
            val nextElevation = elevations[currentIndex]
            val distance = previousCoord.safeDistanceTo(nextCoord)
            val elevationDelta = nextElevation - previousElevation
            val info = TrailSegmentInfo(distance, elevationDelta,
                                        previousCoord)
            histogram.add(info)
            if (currentIndex == to) {
                return
            }
            previousCoord = nextCoord
            previousElevation = nextElevation
        }
    }

    // Trails are identified by their id alone
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        other as Trail
        return id == other.id
    }

    /**
     * Hashes only the id to agree with equals, so hash-based sets keep one trail per id even if
     * paths differ.
     */
    override fun hashCode(): Int = Objects.hashCode(id)

    /**
     * Lets RawQuery turn each cursor row into a Trail through the cursor constructor.
     */
    class TrailFactory : ModelFactory<Trail>() {
        override fun generate(cursor: Cursor) = Trail(cursor)
    }
}
