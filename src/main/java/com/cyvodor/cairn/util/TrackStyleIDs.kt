/*
 * Holds fixed string constants naming the active-track and recent-tracks layers, plus the
 * start-dot source and layer.
 */
package com.cyvodor.cairn.util

class TrackStyleIDs {
    companion object {
        val activeTrackLayerName = "active_track"
        val recentTracksLayerName = "recent_tracks"

        val startDotSourceID = "start-dot-source-id"
        val startDotLayerID = "start-dot-layer-id"
    }
}
