/*
 * Holds one downloaded map's name, size, bounds and version, and tests whether it covers given
 * bounds.
 */
package com.cyvodor.cairn

import com.mapbox.mapboxsdk.geometry.LatLngBounds

open class OfflineMap (val name: String, var byteCount: Long, val bounds: LatLngBounds, val mapVersion: MapVersion) {
    fun contains(other: LatLngBounds):Boolean {
        return this.bounds.contains(other)
    }
}
