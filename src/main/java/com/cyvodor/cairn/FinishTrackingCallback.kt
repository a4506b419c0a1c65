/*
 * Finishes an active recording: null edits discard the track, and otherwise the track is saved
 * with the edits. Both paths reset the soft input mode, and once the recorder is done they refresh
 * the track status and prompt for a rating.
 */
package com.cyvodor.cairn

import android.content.Intent
import android.view.WindowManager
import com.cyvodor.cairn.locationutil.MyLog
import com.cyvodor.cairn.models.TripWithLegs
import com.cyvodor.cairn.util.cyvoDor

internal class FinishTrackingCallback(
        private val activity: MainActivity,
        private val activeTrack: TripWithLegs
): (TripEdits?) -> Unit {

    override fun invoke(edits: TripEdits?) {
        if (edits == null) {
            activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

            activity.cyvoDor.trackRecorder.discardActiveTrack {
                MyLog.i("MainActivity", "====> Discarded track", activity)
                activity.onTrackStatusChange()
                activity.promptForRating()
            }
        } else {
            activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

            /**
             * On save, automatically open saved tracks
             */
            val intent = Intent(activity, MyTripsActivity::class.java)
            // Opens the trips screen before the save completes, passing the trip id under the
            // SCROLL extra.
            intent.putExtra("SCROLL", activeTrack.data.tripId)
            activity.startActivity(intent)

            activity.cyvoDor.trackRecorder.saveTrackWithEdits(edits) {
                MyLog.i("MainActivity", "*** ====> Save track with edits " + edits.name, activity)

                // The finally makes the upload run even if refreshing the status throws, though
                // the rating prompt is then skipped.
                try {
                    activity.onTrackStatusChange()
                } finally {
                    activity.cyvoDor.tripManager.uploadTracks(activity)
                }

                activity.promptForRating()
            }
        }
    }
}
