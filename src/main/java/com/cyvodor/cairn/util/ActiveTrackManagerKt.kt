/*
 * Vertical accuracy in meters on API 26 and up, otherwise horizontal accuracy.
 */
package com.cyvodor.cairn.util

import android.location.Location
import android.os.Build

val Location.safeVerticalAccuracy: Double
    get() {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            this.verticalAccuracyMeters.toDouble()
        else
            this.accuracy.toDouble()
    }
