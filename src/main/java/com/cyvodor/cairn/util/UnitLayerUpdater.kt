/*
 * Keeps the map's unit-specific label layers in step with the units preference. For each label
 * prefix it hides the base layer and shows either the "-f" or the "-m" variant. It records the
 * units it last applied, so checkForUnitChange does nothing when the preference is unchanged.
 * Updates run through the style helper, or directly when applyUpdates receives a style.
 */
package com.cyvodor.cairn.util

import android.content.Context

import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.Property.NONE
import com.mapbox.mapboxsdk.style.layers.Property.VISIBLE
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.visibility
import com.mapbox.mapboxsdk.style.layers.SymbolLayer

class UnitLayerUpdater(val styleHelper: StyleHelper): StyleModifier {

    /**
     * Stays null until the first sync, so the first check updates the layers unless the preference
     * is also null.
     */
    var appliedUnits: String? = null

    // Re-applies the unit label layers only if the units setting differs from the one last applied.
    fun checkForUnitChange(context: Context) {
        if (appliedUnits != context.stringPref["UNITS_PREF"] ) {
            onUnitsChange(context)
        }
    }

    fun onUnitsChange(context: Context) {
        styleHelper.doWithSafeStyle({ style ->
            _syncSetUpElevLayers(style!!, context)
        })
    }

    override fun applyUpdates(style: Style, context: Context) {
        _syncSetUpElevLayers(style, context)
    }

    private fun _syncSetUpElevLayers(style: Style, context: Context) {
        appliedUnits = context.stringPref["UNITS_PREF"]
        val usesMiles = appliedUnits == "miles"
        for (prefix in listOf("contour-label", "natural-point-label")) {
            // Only a prefix whose three layers all exist is changed. If any one is missing, that
            // prefix's layers stay as they were.
            val mLabelLayer = style.getLayer(prefix + "-m") as SymbolLayer?
            val fLabelLayer = style.getLayer(prefix + "-f") as SymbolLayer?
            val epLabelLayer = style.getLayer(prefix) as SymbolLayer?
            if (null != mLabelLayer && null != fLabelLayer && null != epLabelLayer) {
                epLabelLayer.setProperties(visibility(NONE))
                if (usesMiles) {
                    fLabelLayer.setProperties(visibility(VISIBLE))
                    mLabelLayer.setProperties(visibility(NONE))
                } else {
                    fLabelLayer.setProperties(visibility(NONE))
                    mLabelLayer.setProperties(visibility(VISIBLE))
                }
            }
        }
    }
}
