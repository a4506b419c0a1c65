/*
 * Shows the recorder's active track, its start dot and the last five recent tracks on one map
 * view, each through its own layer source. Once the style helper arrives, styles go in first, then
 * sources, and only then does the object register as the recent-track delegate and draw the
 * current collection. onPause and onResume detach and reattach that delegate. Outside callers push
 * active-track changes with updateActiveTrack.
 */
package com.cyvodor.cairn.util

import com.cyvodor.cairn.models.asFeatureCollection
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.maps.MapView

class RenderedTrackManager(val mapView: MapView): LastFiveTrackChangeDelegate {

    companion object {
        val sourceIDBase = "tracking-line-source-id"
        val layerIDBase = "tracking-line-layer-id"

        val activeSourceID = "active-$sourceIDBase"
        val activeLayerID = "active-$layerIDBase"

        val recentSourceID = "recent-$sourceIDBase"
        val recentLayerID = "recent-$layerIDBase"
    }

    val lastFiveTracks: LastFiveTrackManager
    var styleHelper: StyleHelper? = null

    /**
     * These are assigned in addSources inside the style callback; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var recentTracksSource: LayerSource
    lateinit var activeDotSource: LayerSource
    lateinit var activeSource: LayerSource

    init {
        val context = mapView.context
        val cyvoDor = context.cyvoDor
        lastFiveTracks = cyvoDor.tripManager.lastFiveTrackManager

        StyleHelper.getFrom(mapView) {
            styleHelper = it

            addStyles(it)
            addSources(it)

            // Registering after addSources means delegate callbacks from this path find
            // recentTracksSource already set.
            lastFiveTracks.changeDelegate = this
            onLastFiveFeatureChange(lastFiveTracks.featureCollection)
        }
    }

    private fun addStyles(styleHelper: StyleHelper) {
        TrackStyleHelper.addActiveStyles(
            mapView.context,
            styleHelper,
            activeSourceID,
            activeLayerID
        )

        TrackStyleHelper.addRecentStyles(
            mapView.context,
            styleHelper,
            recentSourceID,
            recentLayerID
        )
    }

    private fun addSources(styleHelper: StyleHelper) {
        activeSource = LayerSource(activeSourceID, styleHelper)
        activeDotSource = LayerSource(TrackStyleIDs.startDotSourceID, styleHelper)
        recentTracksSource = LayerSource(recentSourceID, styleHelper)
    }

    /**
     * While detached, recent-track changes are not pushed here; onResume catches up.
     */
    fun onPause() {
        lastFiveTracks.changeDelegate = null
    }

    fun onResume() {
        lastFiveTracks.changeDelegate = this
        // Redraws only when the collection is flagged dirty, skipping a redundant update on
        // resume.
        if (lastFiveTracks.featureCollectionDirty) {
            onLastFiveFeatureChange(lastFiveTracks.featureCollection)
        }
    }

    fun updateActiveTrack() {
        doWithStyle(mapView) {
            val context = mapView.context
            val cyvoDor = context.cyvoDor

            val activeTrack = cyvoDor.trackRecorder.activeTrack

            // No active track or no first point passes null to the dot source, and the same holds
            // for the legs below.
            activeDotSource.setFeatures(activeTrack?.firstPoint?.asPoint()?.let { firstPoint ->
                firstPoint.asFeatureCollection()
            })

            activeSource.setFeatures(activeTrack?.legs?.asFeatureCollection())
        }

    }

    override fun onLastFiveFeatureChange(featureCollection: FeatureCollection) {
        doWithStyle(mapView) {
            recentTracksSource.setFeatures(featureCollection)
        }
    }

}
