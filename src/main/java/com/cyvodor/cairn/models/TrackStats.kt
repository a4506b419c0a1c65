/*
 * Accumulates a track's distance, highest elevation and climb/descent by feeding successive leg
 * points into add, each paired with its predecessor. Per-leg stats can be merged with += or +, and
 * toTrackTotal turns the result into a TrackTotal with summed leg durations.
 */
package com.cyvodor.cairn.models

import java.util.Date
import kotlin.math.max

// represents the stats for a particular track as determined from its legs
data class TrackStats(
    var distance: Double = 0.0,
    var highest: Double = 0.0,
    var up: Double = 0.0,
    var down: Double = 0.0
) {
    /**
     * Reference elevation for climb/descent; it sits outside the constructor, so copy() resets it
     * to null.
     */
    private var prevElevation: Double? = null

    operator fun plusAssign(other: TrackStats) {
        this.distance += other.distance
        // Highest merges by maximum, not by sum.
        this.highest = max(this.highest, other.highest)
        this.up += other.up
        this.down += other.down
    }

    operator fun plus(other: TrackStats): TrackStats {
        val result = this.copy()
        result += other
        return result
    }

    fun add(next: TrackLegPoint, prev: TrackLegPoint?) {
        if(prev != null) this.distance += next.distanceTo(prev)

        if(next.isVerticallyAccurate) {
            // With no prev, highest starts from this point rather than the 0.0 default.
            this.highest = if(prev == null) next.elevation
            else max(this.highest, next.elevation)

            if(next.isVerticallyVeryAccurate) {
                val prevElevation = this.prevElevation
                if(prevElevation == null) {
                    this.prevElevation = next.elevation
                } else {
                    // Change counts only beyond elevation ± verticalAccuracy: prev 100, elevation
                    // 105, accuracy 3 gives up += 2 and reference 102.
                    val low = next.elevation - next.verticalAccuracy
                    val high = next.elevation + next.verticalAccuracy
                    if(prevElevation < low) {
                        this.up += low - prevElevation
                        this.prevElevation = low
                    } else if(prevElevation > high) {
                        this.down += prevElevation - high
                        this.prevElevation = high
                    }
                }
            }
        }
    }

    fun toTrackTotal(legs: List<LegWithPoints>): TrackTotal {
        return TrackTotal(
            time = (legs.map { (it.leg.end ?: Date()).time - it.leg.start.time }.sum() / 1000.0),
            distance = this.distance,
            up = this.up,
            down = this.down,
            highest = this.highest,
        )
    }
}
