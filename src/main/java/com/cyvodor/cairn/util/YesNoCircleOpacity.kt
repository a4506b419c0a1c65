/*
 * Supplies circle-opacity values that choose between two float opacities. YesNoProperty decides
 * which one applies, and these overrides wrap the chosen literal or the switch expression in a
 * circleOpacity setter.
 */
package com.cyvodor.cairn.util

import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.PropertyValue

class YesNoCircleOpacity(yesOpacity: Float, noOpacity: Float) : YesNoFloat(yesOpacity, noOpacity) {
    override fun createSetterWithLiteral(value: Float): PropertyValue<Float> {
        return PropertyFactory.circleOpacity(value)
    }

    override fun createSetterWithExpression(expression: Expression): PropertyValue<Expression> {
        return PropertyFactory.circleOpacity(expression)
    }
}
