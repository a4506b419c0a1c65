/*
 * Holds a feature collection for a source id and builds the real GeoJsonSource on demand. asSource
 * creates a new source on each call and remembers only the latest one. setGeoJson always stores
 * the data, but pushes it on the main thread only if a source already exists; otherwise the next
 * asSource call picks it up.
 */
package com.cyvodor.cairn.util

import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.mapboxsdk.style.sources.Source

class GeoJsonProxySource(id: String, var featureCollection: FeatureCollection) : ProxySource(id) {
    var source: GeoJsonSource? = null

    override fun asSource(): Source {
        this.source = GeoJsonSource(id, featureCollection)
        return source!!
    }

    override fun toString(): String {
        return "GeoJsonProxySource[$id]"
    }

    fun setGeoJson(featureCollection: FeatureCollection) {
        this.featureCollection = featureCollection
        doOnMain { source?.setGeoJson(featureCollection) }
    }
}
