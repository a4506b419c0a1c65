/*
 * Feature extensions that read an elevation from the first of four property keys holding a usable
 * number, falling back to the not-found sentinel; hasElevation tests against that sentinel.
 */
@file:JvmName("ElevationCalculatorKt")

package com.cyvodor.cairn.util

import com.mapbox.geojson.Feature

fun Feature.hasElevation(): Boolean {
    return getElevation() != ElevationCalculator.ELEVATION_NOT_FOUND
}

fun Feature.getSafeNumberProperty(key: String): Number? {
    return if (hasProperty(key)) {
        // A present but non-numeric property throws here and becomes null, so getElevation tries
        // the next key.
        try {
            getNumberProperty(key)
        } catch (e: Exception) {
            null
        }
    } else {
        null
    }
}

fun Feature.getElevation(): Number {
    return getSafeNumberProperty("ele") ?: getSafeNumberProperty("elevation_m")
            ?: getSafeNumberProperty("elevation") ?: getSafeNumberProperty("elev")
            ?: ElevationCalculator.ELEVATION_NOT_FOUND
}
