/*
 * Supplies circle-stroke-opacity values that choose between two float opacities. The base class
 * picks the value or builds the switch expression, and these overrides only wrap the result in
 * circleStrokeOpacity.
 */
package com.cyvodor.cairn.util

import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.PropertyValue

class YesNoCircleStrokeOpacity(yesOpacity: Float, noOpacity: Float) : YesNoFloat(yesOpacity, noOpacity) {
    override fun createSetterWithLiteral(value: Float): PropertyValue<Float> {
        return PropertyFactory.circleStrokeOpacity(value)
    }

    override fun createSetterWithExpression(expression: Expression): PropertyValue<Expression> {
        return PropertyFactory.circleStrokeOpacity(expression)
    }
}
