/*
 * Supplies circle-color values for a map layer that choose between two colors. The constructor
 * turns each Int color into an RGBA string with ColorUtils, so the YesNoString base stores and
 * emits string literals.
 */
package com.cyvodor.cairn.util

import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.PropertyValue
import com.mapbox.mapboxsdk.utils.ColorUtils

class YesNoCircleColor(yesColor: Int, noColor: Int) : YesNoString(ColorUtils.colorToRgbaString(yesColor), ColorUtils.colorToRgbaString(noColor)) {
    override fun createSetterWithLiteral(value: String): PropertyValue<String> {
        return PropertyFactory.circleColor(value)
    }

    override fun createSetterWithExpression(expression: Expression): PropertyValue<Expression> {
        return PropertyFactory.circleColor(expression)
    }
}
