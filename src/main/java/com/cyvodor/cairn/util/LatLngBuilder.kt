/*
 * Collects distinct points and turns them into map bounds.
 */
package com.cyvodor.cairn.util

import com.mapbox.mapboxsdk.exceptions.InvalidLatLngBoundsException
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds

class LatLngBuilder {
    private val latLngList: MutableList<LatLng> = mutableListOf()

    /**
     * A single point becomes a zero-size box at that point. Otherwise, if Mapbox's builder rejects
     * the points with InvalidLatLngBoundsException, the exception is printed and rethrown.
     */
    fun build(): LatLngBounds {
        if (latLngList.size == 1) {
            val singular = latLngList[0]
            return LatLngBounds.from(
                    singular.latitude,
                    singular.longitude,
                    singular.latitude,
                    singular.longitude
            )
        }
        try {
            return LatLngBounds.Builder()
                    .includes(latLngList)
                    .build()
        } catch (e: InvalidLatLngBoundsException) {
            println(e)
            throw e
        }
    }

    fun includes(latLngs: List<LatLng>): LatLngBuilder {
        latLngs.forEach {
            include(it)
        }
        return this
    }

    fun include(latLng: LatLng): LatLngBuilder {
        // The linear contains check keeps points unique.
        if (!latLngList.contains(latLng)) {
            latLngList.add(latLng)
        }
        return this
    }

    /**
     * Adds the box's two opposite corners. A null box is ignored.
     */
    fun include(bounds: LatLngBounds?): LatLngBuilder {
        bounds?.apply {
            include(northWest)
            include(southEast)
        }
        return this
    }
}
