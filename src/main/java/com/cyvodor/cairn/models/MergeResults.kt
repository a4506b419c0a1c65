package com.cyvodor.cairn.models

// added, updated and removed trips of a merge
class MergeResults(
    val added: List<TripData>,
    val updated: List<TripData>,
    val removed: List<TripData>) {

    /**
     * Counts list entries, so a trip in two lists is counted twice.
     */
    val size: Int
        get() = added.size + updated.size + removed.size
}
