/*
 * Turns yes/no property pairs into Mapbox property values, either fixed to one side or chosen per
 * feature by an expression.
 */
@file:JvmName("CellCoverageFilterKt")

package com.cyvodor.cairn.util

import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyValue

fun propertiesWithYesLiteral(yesNoSet: List<YesNoProperty<out Any>>, yes: Boolean): Array<PropertyValue<out Any>> {
    return yesNoSet.map {
        it.get(yes)
    }.toTypedArray()
}

fun propertiesWithYesWhen(yesNoSet: List<YesNoProperty<out Any>>, condition: Expression): Array<PropertyValue<out Any>> {
    return yesNoSet.map {
        it.getYesWhenElseNo(condition)
    }.toTypedArray()
}

/**
 * Converts a percent alpha to 0–255. Integer division truncates, so a255(35) = 8925 / 100 = 89.
 */
fun a255(alpha100: Int): Int = (alpha100 * 255 / 100)
