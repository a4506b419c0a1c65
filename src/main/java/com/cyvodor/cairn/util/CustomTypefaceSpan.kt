/*
 * Text span that applies the given typeface when measuring and drawing. It keeps the paint's
 * current style, such as bold or italic, or style 0 when the paint has no typeface.
 */
package com.cyvodor.cairn.util

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class CustomTypefaceSpan(val font: Typeface?) : MetricAffectingSpan() {
    override fun updateMeasureState(textPaint: TextPaint) {
        updateDrawState(textPaint)
    }

    override fun updateDrawState(textPaint: TextPaint?) {
        update(textPaint)
    }

    private fun update(tp: TextPaint?) {
        if (tp != null) {
            val style = tp.typeface?.style ?: 0
            tp.typeface = Typeface.create(font, style)
        }
    }
}
