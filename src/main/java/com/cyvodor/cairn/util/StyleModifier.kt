/*
 * Contract for code that applies changes to a loaded map style.
 */
package com.cyvodor.cairn.util

import android.content.Context
import com.mapbox.mapboxsdk.maps.Style

interface StyleModifier {
    fun applyUpdates(style: Style, context: Context)
}
