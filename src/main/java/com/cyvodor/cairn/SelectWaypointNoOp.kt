package com.cyvodor.cairn

/**
 * A no-op (no operation) action used when selecting a waypoint
 */
object SelectWaypointNoOp : () -> Unit {

    /**
     * Does nothing
     */
    override fun invoke() {
    }
}
