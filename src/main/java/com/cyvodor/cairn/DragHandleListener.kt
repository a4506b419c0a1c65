/*
 * Lets the user resize the download-area box on the map by dragging any of its four corner
 * handles. On press it stores, in the activity's dragMapHandleX/Y, the offset from the touch point
 * to the dragged corner. On each move it turns that offset back into a target screen point for the
 * handle and pairs it with the opposite corner, projected from the current downloadBounds. If the
 * drag does not cross that corner and the box stays large enough, it converts the rectangle back
 * to map bounds and asks the activity to redraw the box.
 */
package com.cyvodor.cairn

import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.cyvodor.cairn.util.RectFFrom
import com.cyvodor.cairn.util.fromScreenLocation
import com.mapbox.mapboxsdk.maps.MapboxMap

class DragHandleListener(private val mapReadyListener: MapReadyListener, private val mapboxMap: MapboxMap) :
    View.OnTouchListener {
    override fun onTouch(view: View?, motionEvent: MotionEvent): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_DOWN) {
            // The default offset runs from the touch to the box's top-left corner, which suits the
            // nw handle; the two checks below move it to the right or bottom edge for handles on
            // those sides.
            mapReadyListener.activity.dragMapHandleX = mapReadyListener.activity.findViewById<ConstraintLayout>(R.id.downloadMapResizeableBox).x - motionEvent.rawX
            mapReadyListener.activity.dragMapHandleY = mapReadyListener.activity.findViewById<ConstraintLayout>(R.id.downloadMapResizeableBox).y - motionEvent.rawY
            if( view == mapReadyListener.activity.findViewById<ImageView>(R.id.neHandle) || view == mapReadyListener.activity.findViewById<ImageView>(R.id.seHandle) )
                // Example: with the box at x = 100, rectangle width 200 and the ne handle touched
                // at rawX 310, the offset is -10, so a later move to rawX 350 targets x 340 before
                // the spacer width is added.
                mapReadyListener.activity.dragMapHandleX = mapReadyListener.activity.findViewById<ConstraintLayout>(R.id.downloadMapResizeableBox).x +
                        mapReadyListener.activity.findViewById<View>(R.id.downloadMapRectangle).width -motionEvent.rawX
            if( view == mapReadyListener.activity.findViewById<ImageView>(R.id.swHandle) || view == mapReadyListener.activity.findViewById<ImageView>(R.id.seHandle) )
                mapReadyListener.activity.dragMapHandleY = mapReadyListener.activity.findViewById<ConstraintLayout>(R.id.downloadMapResizeableBox).y +
                        mapReadyListener.activity.findViewById<View>(R.id.downloadMapRectangle).height -motionEvent.rawY
        } else if (motionEvent.action == MotionEvent.ACTION_MOVE) {
            println("dragMapHandleX = " + mapReadyListener.activity.dragMapHandleX + ", dragMapHandleY = " + mapReadyListener.activity.dragMapHandleY )
            // The width of marginSpacerNe is added on both axes, so the target is shifted by the
            // same amount horizontally and vertically.
            val desiredHandlePosition = PointF(
                mapReadyListener.activity.dragMapHandleX + motionEvent.rawX + mapReadyListener.activity.findViewById<View>(R.id.marginSpacerNe).width, mapReadyListener.activity.dragMapHandleY + motionEvent.rawY + mapReadyListener.activity.findViewById<View>(R.id.marginSpacerNe).width
            )
            // Screen position of the corner opposite the dragged handle, which stays fixed
            var desiredBounds: PointF? = null
            val downloadBounds = mapReadyListener.activity.downloadBounds
            // With no download bounds, desiredBounds stays null and the move changes nothing.
            if (downloadBounds != null) {
                if (view === mapReadyListener.activity.findViewById<ImageView>(R.id.nwHandle)) {
                    desiredBounds = mapboxMap.projection.toScreenLocation(downloadBounds.southEast)
                } else if (view === mapReadyListener.activity.findViewById<ImageView>(R.id.neHandle)) {
                    desiredBounds = mapboxMap.projection.toScreenLocation(downloadBounds.southWest)
                } else if (view === mapReadyListener.activity.findViewById<ImageView>(R.id.seHandle)) {
                    desiredBounds = mapboxMap.projection.toScreenLocation(downloadBounds.northWest)
                } else if (view === mapReadyListener.activity.findViewById<ImageView>(R.id.swHandle)) {
                    desiredBounds = mapboxMap.projection.toScreenLocation(downloadBounds.northEast)
                }
            }
            // Reject drags that would move the handle past the opposite corner
            val oppositeCorner = desiredBounds
            if (oppositeCorner != null) {
                // Screen y grows downward, so the nw handle must stay left of and above the
                // opposite corner; each other handle mirrors this test on its own sides.
                if (view === mapReadyListener.activity.findViewById<ImageView>(R.id.nwHandle) && (desiredHandlePosition.x > oppositeCorner.x || desiredHandlePosition.y > oppositeCorner.y))
                    desiredBounds = null
                if (view === mapReadyListener.activity.findViewById<ImageView>(R.id.neHandle) && (desiredHandlePosition.x < oppositeCorner.x || desiredHandlePosition.y > oppositeCorner.y))
                    desiredBounds = null
                if (view === mapReadyListener.activity.findViewById<ImageView>(R.id.swHandle) && (desiredHandlePosition.x > oppositeCorner.x || desiredHandlePosition.y < oppositeCorner.y))
                    desiredBounds = null
                if (view === mapReadyListener.activity.findViewById<ImageView>(R.id.seHandle) && (desiredHandlePosition.x < oppositeCorner.x || desiredHandlePosition.y < oppositeCorner.y))
                    desiredBounds = null
            }
            if (desiredBounds !== null) {
                val desiredLocation = RectFFrom(desiredHandlePosition, desiredBounds)
                // Keep the box at a minimum on-screen size
                if (desiredLocation.width() > 60f && desiredLocation.height() > 60f) {
                    // The rectangle RectFFrom builds from the two points is projected back to
                    // geographic bounds and stored before the activity repositions the box from
                    // them.
                    mapReadyListener.activity.downloadBounds = mapboxMap.projection.fromScreenLocation(desiredLocation)
                    mapReadyListener.activity.updateDownloadMapBoxPosition()
                }
            }
        }
        // Returning true claims the gesture, so move events keep arriving after the press.
        return true
    }

}
