/*
 * Aggregates lists of TripData into counts, sums, best-of picks and a latest-update date,
 * optionally limited to a TimeFrame. Most aggregates go through foldIf, which combines only the
 * elements that pass a predicate. The best-of queries go through getTripWithBest, which keeps the
 * first match that no later match strictly beats. Track figures filter on isTrack and safety
 * figures on isSafetyNotification, while the unfiltered distance, elevation and tripTime
 * properties sum every element.
 */
package com.cyvodor.cairn

import com.cyvodor.cairn.models.TripData
import java.util.Date

/**
 * Folds op over elements passing isIn and returns start when none pass; e.g. start 0, op addition
 * and of returning durations 3 and 4 gives 7.
 */
fun List<TripData>.filterCombine(
    start: Long,
    isIn: (TripData) -> Boolean,
    of: (TripData) -> Long,
    op: (Long, Long) -> Long
): Long {
    var out = start
    forEach { if (isIn(it)) out = op(out, of(it)) }
    return out
}

/**
 * Returns the index of the first trip whose tripId matches, so duplicates resolve to the earliest,
 * and -1 when none match.
 */
fun List<TripData>.getIndexOfID(tripId: String): Int {
    forEachIndexed { i, trip -> if (trip.tripId == tripId) return i }
    return -1
}

fun List<TripData>.filterCombine(
    start: Double,
    isIn: (TripData) -> Boolean,
    of: (TripData) -> Double,
    op: (Double, Double) -> Double
): Double {
    var out = start
    forEach { if (isIn(it)) out = op(out, of(it)) }
    return out
}

/**
 * Plain left fold in list order; an empty collection returns initial unchanged.
 */
fun <R> Collection<TripData>.fold(
    initial: R,
    combine: (acc: R, TripData) -> R,
): R {
    var acc = initial
    for (element in this) {
        acc = combine(acc, element)
    }
    return acc
}

/**
 * Elements failing matches leave acc untouched, so with no matches the result is initial.
 */
fun <R> Collection<TripData>.foldIf(
    initial: R,
    matches: (TripData) -> Boolean,
    combine: (acc: R, TripData) -> R,
): R {
    var acc = initial
    for (element in this) {
        if (matches(element))
            acc = combine(acc, element)
    }
    return acc
}

fun List<TripData>.countWithin(timeFrame: TimeFrame) : Int {
    // Each matching trip adds one, whatever its kind; an empty list gives 0.
    return this.foldIf(0, { timeFrame.matches(it) }, { x , _ -> x + 1 })
}

fun List<TripData>.countWithin(timeFrameOpt: TimeFrameOption) : Int {
    return this.countWithin(timeFrameOpt.asTimeFrame())
}

fun List<TripData>.countOfTracksWithin(timeFrame: TimeFrame) : Int {
    return this.foldIf(0, { timeFrame.matches(it) && it.isTrack }, { x , _ -> x + 1 })
}

fun List<TripData>.countOfSafetyNotifsWithin(timeFrame: TimeFrame) : Int {
    return this.foldIf(0, { timeFrame.matches(it) && it.isSafetyNotification }, { x , _ -> x + 1 })
}

/**
 * Only tracks inside the frame contribute, so safety notifications never add distance.
 */
fun List<TripData>.distanceeWithin(timeFrame: TimeFrame) : Double {
    return this.foldIf(0.0, { it.isTrack && timeFrame.matches(it) }, { x , it -> x + it.distance })
}

fun List<TripData>.elevGainWithin(timeFrame: TimeFrame) : Double {
    return this.foldIf(0.0, { it.isTrack && timeFrame.matches(it) }, { x , it -> x + it.elevGain })
}

fun List<TripData>.elevLossWithin(timeFrame: TimeFrame) : Double {
    return this.foldIf(0.0, { it.isTrack && timeFrame.matches(it) }, { x , it -> x + it.elevLoss })
}

fun List<TripData>.trackTimeWithin(timeFrame: TimeFrame) : Long {
    // The literal 0 is typed Long through R, so durations sum as Long.
    return this.foldIf(0, { it.isTrack && timeFrame.matches(it) }, { x , it -> x + it.durationInMilis })
}

fun List<TripData>.tripTimeWithin(timeFrame: TimeFrame) : Long {
    return this.foldIf(0, { timeFrame.matches(it) }, { x , it -> x + it.durationInMilis })
}

/**
 * Sums distance over every element, tracks or not, unlike distanceeWithin.
 */
val List<TripData>.distanceInMeters: Double
    get() = this.map(TripData::distance).sum()

val List<TripData>.elevGainInMeters: Double
    get() = this.map(TripData::elevGain).sum()

val List<TripData>.elevLossInMeters: Double
    get() = this.map(TripData::elevLoss).sum()

/**
 * Counts only tracks, whereas tripTime sums durationInMilis over all elements.
 */
val List<TripData>.trackTime: Long
    get() = this.foldIf(0, { it.isTrack }, { x , it -> x + it.durationInMilis })

val List<TripData>.tripTime: Long
    get() = this.map(TripData::durationInMilis).sum()

private fun List<TripData>.getTripWithBest(
    where: (TripData) -> Boolean,
    isBetter: (TripData /* new element */, TripData /* current best*/) -> Boolean,
) : TripData? {
    var bestSoFar : TripData? = null
    this.forEach {
        if (where(it)) {
            // The comparison is strict, so on ties the earlier element stays best; if nothing
            // passes where, the result stays null.
            if (bestSoFar == null ||
                isBetter(it, bestSoFar!!)
            ) {
                bestSoFar = it
            }
        }
    }
    return bestSoFar
}

/**
 * Latest updatedAt among elements that are not local tracks, or Date(0) when there are none, e.g.
 * an empty list.
 */
val List<TripData>.lastUpdated: Date
    get() =
        this.fold(Date(0)) { acc, it ->
            if (!it.isLocalTrack) {
                // With <=, an equal date replaces acc with the later element's Date, which holds
                // the same value.
                if (acc <= it.updatedAt) {
                    it.updatedAt
                } else acc
            } else {
                acc
            }
        }

/**
 * Picks the track with the largest op value; for distances 5, 8, 8 the first 8 wins.
 */
private fun List<TripData>.getTrackWithMost(op: (TripData) -> Double,) : TripData? {
    return this.getTripWithBest(
        where = { it.isTrack },
        isBetter = { next, bestSoFar ->
            op(next) > op(bestSoFar)
        },
    )
}

private fun List<TripData>.getTrackWithMostL(op: (TripData) -> Long,) : TripData? {
    return this.getTripWithBest(
        where = { it.isTrack },
        isBetter = { next, bestSoFar ->
            op(next) > op(bestSoFar)
        },
    )
}

/**
 * Same selection as getTrackWithMost, but tracks outside timeFrame are skipped.
 */
private fun List<TripData>.getTrackWithMostWithin(timeFrame: TimeFrame, op: (TripData) -> Double,) : TripData? {
    return this.getTripWithBest(
        where = { it.isTrack && timeFrame.matches(it) },
        isBetter = { next, bestSoFar ->
            op(next) > op(bestSoFar)
        },
    )
}

private fun List<TripData>.getTrackWithMostWithinL(timeFrame: TimeFrame, op: (TripData) -> Long,) : TripData? {
    return this.getTripWithBest(
        where = { it.isTrack && timeFrame.matches(it) },
        isBetter = { next, bestSoFar ->
            op(next) > op(bestSoFar)
        },
    )
}

fun List<TripData>.longestTrackWithin(timeFrame: TimeFrame) : TripData? {
    return this.getTrackWithMostWithin(timeFrame) { it.distance }
}

fun List<TripData>.highestTrackWithin(timeFrame: TimeFrame) : TripData? {
    return this.getTrackWithMostWithin(timeFrame) { it.highestElevReached }
}

fun List<TripData>.mostElevGainTrackWithin(timeFrame: TimeFrame) : TripData? {
    return this.getTrackWithMostWithin(timeFrame) { it.elevGain }
}

/**
 * Adds numPoints from safety notifications only; tracks contribute nothing.
 */
val List<TripData>.totalSafetyPointsCollected: Int
    get() = this.foldIf(0, { it.isSafetyNotification }, { x , it -> x + it.numPoints })

val List<TripData>.longestTrack: TripData?
    get() = this.getTrackWithMost { it.distance }

val List<TripData>.highestTrack: TripData?
    get() = this.getTrackWithMost { it.highestElevReached }

val List<TripData>.mostElevGainTrack: TripData?
    get() = this.getTrackWithMost { it.elevGain }
