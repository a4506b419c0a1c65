package com.cyvodor.cairn.traildb

import com.cyvodor.cairn.database.model.Trail
import com.mapbox.mapboxsdk.geometry.LatLng

/** A point on a trail segment connecting two points. */
class TrailSegmentPoint(
    trail:Trail, distance:Double,
    segmentIndex:Int,
    val nearPoint: XYPoint,
    val coordinateSystem: CoordinateSystem
)
    :
    SegmentPointBase(trail, distance), SegmentPoint
{
    // Always between two vertices, never at a node.
    override val atNode: Boolean = false
    val iPrev: Int = segmentIndex

    // Placeholder until calculateLinePoint runs; the elevation of -1 marks that it has not run
    // yet.
    var myCoord: LatLng = LatLng()
    var myElevation: Int = -1

    override val coord: LatLng
        get()
        {
            // The -1 elevation doubles as the not-yet-computed flag, so a real elevation of -1
            // would recalculate on every read.
            if (myElevation == -1) calculateLinePoint()
            return myCoord
        }

    override val elevation: Int
        get()
        {
            if (myElevation == -1) calculateLinePoint()
            return myElevation
        }

    /** This is more expensive than getting distance so it is calculated the first time the coordinate or elevation is accessed. */
    fun calculateLinePoint()
    {
        val coordinates = trail.getPoints(coordinateSystem)
        // The search point is given elevation 0, and the result's elevation is interpolated from
        // the two segment vertices.
        val point = XYZPoint.nearestOnSegment(XYZPoint(coordinates[iPrev], trail.elevations[iPrev].toInt()),
                            XYZPoint(coordinates[iPrev + 1], trail.elevations[iPrev + 1].toInt()), XYZPoint(nearPoint, 0)
        )
        myCoord = coordinateSystem.toCoordinate(point)
        myElevation = point.elev
    }
}
