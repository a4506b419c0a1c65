/*
 * Base for string-valued yes/no properties, such as RGBA color strings. It exposes the stored
 * strings as expression literals, which are rebuilt on each access.
 */
package com.cyvodor.cairn.util

import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.expressions.Expression.literal

abstract class YesNoString(yesValue: String, noValue: String) : YesNoProperty<String>(yesValue, noValue) {
    override val yesLiteral: Expression
        get() = literal(yesValue)

    override val noLiteral: Expression
        get() = literal(noValue)
}
