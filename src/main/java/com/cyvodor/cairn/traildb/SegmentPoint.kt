package com.cyvodor.cairn.traildb

import com.cyvodor.cairn.database.model.Trail
import com.mapbox.mapboxsdk.geometry.LatLng

/** A point on a trail segment. */
interface SegmentPoint
{
    /** The trail this point is on. */
    val trail: Trail

    /** The coordinates of the segment point. */
    val coord: LatLng

    /** The distance from the search point to the segment point. */
    val distance: Double

    /** The elevation of the segment point. */
    val elevation: Int

    /** Whether the segment is at a trail node. */
    val atNode: Boolean
}
