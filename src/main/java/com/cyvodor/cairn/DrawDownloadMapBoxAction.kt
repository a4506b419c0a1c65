/*
 * Eases the map camera to fit the given bounds with equal padding on all four sides, using half
 * the activity's animation delay. Once the move ends or is cancelled, it sets the download
 * rectangle's left and top margins to the spacer view's width and then asks the activity to
 * reposition the download box.
 */
package com.cyvodor.cairn

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.cyvodor.cairn.util.OnFinishedOrCancel
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLngBounds

internal class DrawDownloadMapBoxAction(
        private val bounds: LatLngBounds,
        private val activity: MainActivity,
        private val padding: Int
) : () -> Unit {

    override fun invoke() {
        println("map animation: finished resetting to north. route != null")

        // Does nothing when the activity has no map yet.
        activity.mapboxMap?.let { map ->
            map.easeCamera(
                    CameraUpdateFactory.newLatLngBounds(bounds, padding, padding, padding, padding),
                    (activity.ANIMATION_DELAY / 2),
                    OnFinishedOrCancel {
                        val marginSpacerNe = activity.findViewById<View>(R.id.marginSpacerNe)
                        val rectangle = activity.findViewById<View>(R.id.downloadMapRectangle)

                        val marginSizePixels = marginSpacerNe.width
                        val params = rectangle.layoutParams as ConstraintLayout.LayoutParams
                        params.leftMargin = marginSizePixels
                        params.topMargin = marginSizePixels

                        activity.updateDownloadMapBoxPosition()
                    }
            )
        }
    }
}
