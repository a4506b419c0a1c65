/*
 * Supplies circle-stroke-color values that choose between two colors. The constructor converts
 * each Int color to an RGBA string through ColorUtils, and the overrides wrap a chosen literal or
 * a conditional expression as a circleStrokeColor property.
 */
package com.cyvodor.cairn.util

import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.PropertyValue
import com.mapbox.mapboxsdk.utils.ColorUtils

class YesNoCircleStrokeColor(yesColor: Int, noColor: Int) : YesNoString(ColorUtils.colorToRgbaString(yesColor), ColorUtils.colorToRgbaString(noColor)) {
    override fun createSetterWithLiteral(value: String): PropertyValue<String> {
        return PropertyFactory.circleStrokeColor(value)
    }

    override fun createSetterWithExpression(expression: Expression): PropertyValue<Expression> {
        return PropertyFactory.circleStrokeColor(expression)
    }
}
