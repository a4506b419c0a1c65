package com.cyvodor.cairn.util

import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.layers.LineLayer

/**
 * Builds a Mapbox LineLayer from this proxy's id and source ID on each request.
 */
class ProxyLineLayer(id: String, sourceID: String) : ProxyLayer(id, sourceID) {
  override fun createLayer(): Layer = LineLayer(id, sourceID)
}
