/*
 * Base for float-valued yes/no properties. It exposes the stored yes and no floats as expression
 * literals, which are rebuilt on each access.
 */
package com.cyvodor.cairn.util

import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.expressions.Expression.literal

abstract class YesNoFloat(yesValue: Float, noValue: Float) : YesNoProperty<Float>(yesValue, noValue) {
    override val yesLiteral: Expression
        get() = literal(yesValue)

    override val noLiteral: Expression
        get() = literal(noValue)
}
