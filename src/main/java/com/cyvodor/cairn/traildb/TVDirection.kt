package com.cyvodor.cairn.traildb

/**  The direction to calculate a TrailVector from the TrailSegment */
 enum class TVDirection {
    /**
     * Selects which end of the segment a TrailVector is measured from.
     */
    HeadToTail, TailToHead
}
