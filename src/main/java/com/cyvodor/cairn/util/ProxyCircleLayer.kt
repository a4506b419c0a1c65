package com.cyvodor.cairn.util

import com.mapbox.mapboxsdk.style.layers.CircleLayer
import com.mapbox.mapboxsdk.style.layers.Layer

/**
 * Builds a Mapbox CircleLayer from this proxy's id and source ID each time asLayer needs one.
 */
class ProxyCircleLayer(id: String, sourceID: String) : ProxyLayer(id, sourceID) {
  override fun createLayer(): Layer = CircleLayer(id, sourceID)
}
