/*
 * Logs a forced origin change and sets a flag asking the activity to zoom to the padded route on
 * resume.
 */
package com.cyvodor.cairn

import com.cyvodor.cairn.traildb.TrailDB

import timber.log.Timber

class ForcedOriginChangeCallback(private val trailDB: TrailDB, private val activity: MainActivity) :
    () -> Unit {
    override fun invoke() {
        Timber.d("Forced origin change!")
        activity.zoomMapToPaddedRouteOnResume = true
    }
}
