/*
 * Keeps one active CairnDots overlay in shared companion state and links it to the stashed point
 * database. drawCairnDots loads every stored point through doAsync, then replaces the overlay with
 * a new one built from those points and draws it. hideCairnDots removes the current overlay from
 * the map and clears it.
 */
package com.cyvodor.cairn.util

import android.content.Context

import com.cyvodor.cairn.locationutil.StashedPoint
import com.cyvodor.cairn.locationutil.StashedPointDB
import com.cyvodor.cairn.locationutil.doAsync
import com.mapbox.mapboxsdk.maps.MapView

class CairnDotsManager {

    companion object {
        /**
         * Null when nothing is drawn, and replaced on every draw, so hide only reaches the most
         * recently built overlay.
         */
        var cairnDots: CairnDots? = null
        /**
         * Fixed IDs make every overlay share one source and the dots layer, so a later draw
         * refreshes the existing layer rather than adding another.
         */
        val sourceID = "cairn-dots-source-id"
        val layerID = "cairn-dots-layer-id"

        /**
         * Loads all stashed points in the background and hands them to the callback
         * (an empty list if the database is unavailable).
         */
        fun getActiveCairnPoints(context: Context, callback: (List<StashedPoint>) -> Unit) {
            doAsync {
                val instance = StashedPointDB.getInstance(context)
                if (instance == null) {
                    callback(listOf())
                } else {
                    val stashedPointDB = instance.stashedPointDao()
                    callback(stashedPointDB.getAll())
                }
            }
        }

        fun drawCairnDots(mapView: MapView) {
            getActiveCairnPoints(mapView.context) {stashedPoints ->
                cairnDots = CairnDots(stashedPoints, sourceID, layerID)
                cairnDots?.apply(mapView)
            }
        }

        fun hideCairnDots(mapView: MapView) {
            cairnDots?.remove(mapView)
            cairnDots = null
        }
    }
}
