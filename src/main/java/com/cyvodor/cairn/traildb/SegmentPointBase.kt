package com.cyvodor.cairn.traildb

import com.cyvodor.cairn.database.model.Trail

/** A point on a trail polyline. */
open class SegmentPointBase(
    /** The trail this point is on. */
    val trail: Trail,
    /** The distance from the search point to this point. */
    val distance: Double
)
