/*
 * Shows cell coverage as dots on two circle layers, "callcoverage_yes" and "callcoverage_no".
 * apply() gets a StyleHelper for the MapView, registers this filter with it so style updates
 * re-run _syncApplyStyle, then applies the filter to the current style at once. _syncApplyStyle
 * turns the carrier list into Mapbox filter expressions over encoded per-carrier feature keys and
 * sets the yes layer's paint. The companion's modifierMap is shared by all filters, with at most
 * one modifier per StyleHelper; a later filter replaces the earlier one.
 */
package com.cyvodor.cairn.util

import android.content.Context
import android.graphics.Color
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.expressions.Expression.any
import com.mapbox.mapboxsdk.style.expressions.Expression.eq
import com.mapbox.mapboxsdk.style.expressions.Expression.get
import com.mapbox.mapboxsdk.style.expressions.Expression.has
import com.mapbox.mapboxsdk.style.expressions.Expression.literal
import com.mapbox.mapboxsdk.style.expressions.Expression.not
import com.mapbox.mapboxsdk.style.layers.CircleLayer
import java.util.WeakHashMap

data class CellCoverageFilter(
    var applyCarrierList: Boolean = false,
    var carrierList: List<String> = listOf(),
    var hideNoCoverageDots: Boolean = false
) {
    class CellCoverageFilterModifier(var filter: CellCoverageFilter): StyleModifier {
        override fun applyUpdates(style: Style, context: Context) {
            filter._syncApplyStyle(style)
        }
    }

    companion object {
        /**
         * Weak keys mean this map does not keep a StyleHelper alive.
         */
        private var modifierMap: MutableMap<StyleHelper, CellCoverageFilterModifier> = WeakHashMap()

        /**
         * Synchronized so two calls for the same helper cannot both find no modifier and register
         * two.
         */
        @Synchronized
        fun watchForChanges(styleHelper: StyleHelper, filter: CellCoverageFilter) {
            val modifier =  modifierMap[styleHelper]
            if (null == modifier) {
                val newModifier = CellCoverageFilterModifier(filter)
                modifierMap[styleHelper] = newModifier
                styleHelper.addStyleModifier(newModifier)
            } else {
                // Swapping the filter on the existing modifier avoids adding a second
                // StyleModifier; the next style update uses the new filter.
                modifier.filter = filter
            }
        }
    }

    fun apply(mapView: MapView) {
        StyleHelper.getFrom(mapView) { styleHelper ->
            CellCoverageFilter.watchForChanges(styleHelper, this@CellCoverageFilter)
            styleHelper.doWithSafeStyle { style ->
                _syncApplyStyle(style)
            }
        }

    }

    fun _syncApplyStyle(style: Style) {
        val props: List<YesNoProperty<out Any>> = listOf(
            YesNoCircleColor(
                Color.argb(a255(100), 0, 169, 199),
                Color.argb(a255(35), 0, 0, 0)
            ),
            YesNoCircleOpacity(0.35f,0.6f),
            YesNoCircleStrokeColor(
                Color.argb(a255(100), 0, 168, 198),
                Color.argb(a255(100), 140, 140, 140)
            ),
            YesNoCircleStrokeOpacity(0.45f,0.77f)
        )

        // Either layer may be absent from the style, and the safe calls at the end then skip it.
        val yesLayer = style.getLayer("callcoverage_yes") as CircleLayer?
        val noLayer = style.getLayer("callcoverage_no") as CircleLayer?

        var filterExpression = literal(true)
        // With no carrier filtering, both layers show every feature and the yes layer uses its
        // "yes" paint.
        var negFilterExpression = literal(true)
        var properties = propertiesWithYesLiteral(props, true)

        // Each carrier name becomes a key such as "_" plus its encoding. has(key) means the
        // feature has data for that carrier, and key == 1 means coverage. For carriers A and B,
        // the no layer gets has(_A) or has(_B), and the yes layer gets _A == 1 or _B == 1.
        if (applyCarrierList && carrierList.size > 0) {
            val positiveList = mutableListOf<Expression>()
            val hasCheckExpList = mutableListOf<Expression>()

            carrierList.forEach {
                val key = "_${CarrierEncoder.encodeCarrierName(it)}"

                val posExp = eq(get(key), literal(1))
                positiveList.add(posExp)

                val hasExp = has(key)
                hasCheckExpList.add(hasExp)
            }

            // A single carrier uses its expression directly rather than wrapping it in any().
            if (carrierList.size == 1) {
                filterExpression = hasCheckExpList[0]
                negFilterExpression = positiveList[0]
            } else {
                filterExpression = any(*hasCheckExpList.toTypedArray())
                negFilterExpression = any(*positiveList.toTypedArray())
            }

            // The no layer shows nothing. The yes layer keeps the positive filter and the fixed
            // "yes" paint.
            if (hideNoCoverageDots) {
                filterExpression = literal(false)

                properties = propertiesWithYesLiteral(props, true)
            } else {
                // Color a dot as covered where a carrier has coverage or has no data,
                // to make coverage look more "filled in"
                val isBlue = any(
                    *arrayOf<Expression>(
                        // Set the border where positives are,
                        negFilterExpression,

                        // But otherwise fill in the negative layer
                        not(filterExpression)
                    )
                )
                // Each paint property picks its yes value where isBlue holds. For a feature with
                // _A = 0 and no _B, isBlue is false, so it gets the no paint.
                properties = propertiesWithYesWhen(props, isBlue)
                // The yes layer now shows every feature with data for a chosen carrier, the same
                // set as the no layer.
                negFilterExpression = filterExpression
            }



            // set the properties to yes if we've got a match, no if not
        } else if (hideNoCoverageDots) {
            // Without carrier filtering, hiding blanks the no layer while the yes layer still
            // shows everything.
            filterExpression = literal(false)
        }

        yesLayer?.setProperties(*properties)
        yesLayer?.setFilter(negFilterExpression)
        noLayer?.setFilter(filterExpression)
    }
}
