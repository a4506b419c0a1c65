/*
 * Callbacks for an active track gaining a point, or being saved or discarded.
 */
package com.cyvodor.cairn.util

interface ActiveTrackChangeDelegate {
    fun onPointAdded()
    fun onTrackSaved()
    fun onTrackDiscarded()
}
