/*
 * Pushes feature collections to one GeoJSON source on the main thread. The source is created and
 * registered through styleHelper on first use, and later calls only replace its data.
 */
package com.cyvodor.cairn.util

import com.mapbox.geojson.FeatureCollection

class LayerSource(
        val sourceID: String,
        val styleHelper: StyleHelper
) {
    private var isClear = true
    private var geoJsonSource: GeoJsonProxySource? = null

    companion object {
        private val empty = FeatureCollection.fromFeatures(listOf())!!
    }

    /**
     * A null collection means clear and is sent as an empty collection. Repeated clears are
     * skipped while the source is already clear, and isClear is updated on the main thread.
     */
    fun _setFeatures(featureCollection: FeatureCollection?) {
        if (featureCollection == null && isClear) {
            return
        }
        doOnMain {
            if (geoJsonSource == null) {
                val newSource = GeoJsonProxySource(
                        sourceID,
                        featureCollection ?: empty
                )
                styleHelper.addSource(newSource)
                geoJsonSource = newSource
            } else {
                geoJsonSource?.setGeoJson(featureCollection ?: empty)
            }
            isClear = featureCollection == null
        }
    }

    fun clear() {
        _setFeatures(null)
    }

    fun setFeatures(featureCollection: FeatureCollection?) {
        _setFeatures(featureCollection)
    }
}
