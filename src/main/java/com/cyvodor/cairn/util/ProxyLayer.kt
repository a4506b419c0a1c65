/*
 * Describes a Mapbox layer by its id, source ID and properties before the layer exists. Each call
 * to asLayer builds a new layer through the subclass and applies the stored properties. Calling
 * withProperties replaces any earlier properties and returns this for chaining.
 */
package com.cyvodor.cairn.util

import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.layers.PropertyValue

abstract class ProxyLayer(val id: String, val sourceID: String) {
  var properties: Array<out PropertyValue<*>>? = null

  fun withProperties(vararg properties: PropertyValue<*>): ProxyLayer {
    this.properties = properties
    return this
  }

  abstract fun createLayer(): Layer

  fun asLayer(): Layer {
    val layer = createLayer()
    properties?.let { layer.setProperties(*it) }
    return layer
  }
}
