/*
 * Subclasses implement asSource; the id is fixed at construction and can be read before any Source
 * exists.
 */
package com.cyvodor.cairn.util

import com.mapbox.mapboxsdk.style.sources.Source

/**
 * Holds a source's ID until asSource() creates the real Mapbox
 * source, like ProxyLayer does for layers.
 */
abstract class ProxySource(val id: String) {
  abstract fun asSource(): Source
}
