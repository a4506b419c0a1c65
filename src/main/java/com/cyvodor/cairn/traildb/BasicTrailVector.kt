package com.cyvodor.cairn.traildb

import com.cyvodor.cairn.database.model.Trail

// includes the FULL span from one node to another, which may be much more than the given path
class BasicTrailVector(trail: Trail, direction: TVDirection, trailWebSystem: TrailWebSystem)
    : TrailVector(
        trail,
        trailWebSystem.getFromNode(trail, direction),
        trailWebSystem.getToNode(trail, direction),
        direction,
        trailWebSystem.coordinateSystem,
        trailWebSystem.travelTimeEstimator)
