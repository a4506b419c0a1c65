/*
 * Holds a yes value and a no value for one map layer property and builds its setters. get picks a
 * value right away from a Boolean. getYesWhenElseNo instead wraps a switchCase, so the map
 * evaluates the condition and uses yesLiteral when it is true and noLiteral otherwise. Subclasses
 * supply the literals and the setter factories.
 */
package com.cyvodor.cairn.util

import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.expressions.Expression.switchCase
import com.mapbox.mapboxsdk.style.layers.PropertyValue

abstract class YesNoProperty<T>(val yesValue: T, val noValue: T) {
    abstract val yesLiteral: Expression
    abstract val noLiteral: Expression

    abstract fun createSetterWithLiteral(value: T): PropertyValue<T>
    abstract fun createSetterWithExpression(expression: Expression): PropertyValue<Expression>

    fun get(yes: Boolean): PropertyValue<T> {
        return if (yes) {
            createSetterWithLiteral(yesValue)
        } else {
            createSetterWithLiteral(noValue)
        }
    }

    fun getYesWhenElseNo(condition: Expression): PropertyValue<Expression> {
        val expression = switchCase(condition, yesLiteral, noLiteral)
        return createSetterWithExpression(expression)
    }
}
