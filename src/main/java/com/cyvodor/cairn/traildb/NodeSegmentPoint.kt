/*
 * A trail segment point at a given distance that sits on a node and carries its own coordinate and
 * elevation.
 */
package com.cyvodor.cairn.traildb

import com.cyvodor.cairn.database.model.Trail
import com.mapbox.mapboxsdk.geometry.LatLng

class NodeSegmentPoint(
        trail: Trail,
        distance: Double,
        override val coord: LatLng,
        override val elevation: Int)
    : SegmentPointBase(trail, distance), SegmentPoint {
    override val atNode: Boolean = true
}
