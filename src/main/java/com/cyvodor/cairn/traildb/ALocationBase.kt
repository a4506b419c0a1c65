/*
 * Gives every trail location one shared matching rule for the pathfinding goal test, choosing the
 * comparison from the concrete types of both sides.
 */
package com.cyvodor.cairn.traildb

import com.cyvodor.cairn.pathfinding.ALocation

abstract class ALocationBase : ALocation<ALocationBase> {
    override fun mathcesTo(other: ALocation<ALocationBase>?): Boolean {
        if (other == null) return false

        // TODO make exhaustive!
        return when {
            (other is TrailWebNode && this is TrailWebNode) ->
                this.point == other.point && this.elevation == other.elevation
            (other is KeyLocation && this is KeyLocation) ->
                other.type == this.type
            (other is KeyLocation && this is TrailWebNode) ->
                other.matches(this)
            (this is KeyLocation && other is TrailWebNode) ->
                this.matches(other)
            else -> {
                print("ERROR: locationsEqual comparing unknown types!?!?")
                false
            }
        }
    }
}
