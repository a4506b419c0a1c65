/*
 * Callback that receives the rebuilt collection whenever the recent-track features change.
 */
package com.cyvodor.cairn.util

import com.mapbox.geojson.FeatureCollection

interface LastFiveTrackChangeDelegate {
    fun onLastFiveFeatureChange(featureCollection: FeatureCollection)
}
