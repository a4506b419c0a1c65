/*
 * Slides a list of views together along Y by writing each animated float to every target's
 * translationY.
 */
package com.cyvodor.cairn.util

import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.view.View

class AnimateTranslateY(val targets: List<View>, translateY: Int, duration: Long, interpolator: TimeInterpolator)
    : BidirectionalAnimation(translateY, duration, interpolator) {
    /**
     * Copies duration and interpolator from the current animator but leaves animationState
     * unchanged, so in the End state the next animate returns without playing the new range.
     */
    fun setTranslateY(from: Int, to: Int) {
        val oldAnimator = valueAnimator
        valueAnimator = ValueAnimator.ofFloat(from.toFloat(), to.toFloat())
        valueAnimator.duration = oldAnimator.duration
        valueAnimator.interpolator = oldAnimator.interpolator
        valueAnimator.addUpdateListener { applyValue(it.animatedValue as Float) }
    }

    override fun applyValue(value: Float) {
        for (target in targets)
            target.translationY = value
    }
}
