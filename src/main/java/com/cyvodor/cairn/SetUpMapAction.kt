package com.cyvodor.cairn

import com.cyvodor.cairn.util.doOnMain

/**
 * An action run while setting up the map
 *
 * Updates the location tracking state on the main thread.
 */
class SetUpMapAction(private val activity: MainActivity) : () -> Unit {

    /**
     * Can be invoked off the main thread; the work is posted rather than run inline.
     */
    override fun invoke() {

        // tracking state must be updated on the main thread
        doOnMain {
            activity.locationSystem.updateTrackingState()
        }
    }
}
