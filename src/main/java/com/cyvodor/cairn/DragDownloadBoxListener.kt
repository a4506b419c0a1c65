/*
 * Turns drags of the download-region box into new map bounds. The offset saved on ACTION_DOWN is
 * reused by each ACTION_MOVE, so a press must come first. Each move projects the dragged rectangle
 * onto the map, stores it as the activity's downloadBounds and repositions the box.
 */
package com.cyvodor.cairn

import android.graphics.PointF
import android.view.MotionEvent
import android.view.View

import com.cyvodor.cairn.util.RectFFrom
import com.cyvodor.cairn.util.fromScreenLocation
import com.mapbox.mapboxsdk.maps.MapboxMap

class DragDownloadBoxListener(private val mapReady: MapReadyListener, private val mapboxMap : MapboxMap) : View.OnTouchListener {
    // Records the touch offset on press and moves the download bounds with the drag
    override fun onTouch(view : View, event : MotionEvent) : Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            mapReady.activity.dragDownloadMapBoxX = view.x - event.rawX
            mapReady.activity.dragDownloadMapBoxY = view.y - event.rawY
            println("action down")
        } else if (event.action == MotionEvent.ACTION_MOVE) {
            println("action move")
            val marginSpace = mapReady.activity.findViewById<View>(R.id.marginSpacerNe).width.toFloat()
            // The top-left corner is the finger position plus the saved offset, moved inward by
            // the spacer width; e.g. rawX 300, offset -40 and margin 16 give x 276.
            val startPt = PointF(event.rawX + mapReady.activity.dragDownloadMapBoxX + marginSpace, event.rawY + mapReady.activity.dragDownloadMapBoxY + marginSpace)
            // The bottom-right corner adds the download rectangle's own width and height, so the
            // projected bounds match the inner rectangle rather than the whole dragged view.
            val endPt = PointF(event.rawX + mapReady.activity.dragDownloadMapBoxX + marginSpace + mapReady.activity.findViewById<View>(R.id.downloadMapRectangle).width, event.rawY + mapReady.activity.dragDownloadMapBoxY + marginSpace + mapReady.activity.findViewById<View>(R.id.downloadMapRectangle).height)
            val newRect = RectFFrom(startPt, endPt)
            val mapViewProjection = mapboxMap.projection
            val newBounds = mapViewProjection.fromScreenLocation(newRect)
            mapReady.activity.downloadBounds = newBounds
            mapReady.activity.updateDownloadMapBoxPosition()
        }
        // Every touch event is consumed, including actions other than down and move.
        return true
    }
}
