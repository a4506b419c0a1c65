/*
 * Plays one ValueAnimator forward from 0 to a target value or back again, passing each frame to
 * the subclass's applyValue and tracking position and direction in animationState. animate runs
 * forward and reverse runs backward, each first replacing the finish listener. A call is ignored
 * when the animation is already at, or heading to, its end.
 */
package com.cyvodor.cairn.util

import android.animation.TimeInterpolator
import android.animation.ValueAnimator

abstract class BidirectionalAnimation(toValue: Int, duration: Long, interpolator: TimeInterpolator) {
    var valueAnimator = ValueAnimator.ofFloat(0.0f, toValue.toFloat())
    enum class AnimationState {
        Start,
        ToStart,
        ToEnd,
        End
    }
    /**
     * Start and End mean at rest at 0 or at the target, while ToStart and ToEnd mean running.
     */
    var animationState = AnimationState.Start

    init {
        valueAnimator.duration = duration
        valueAnimator.interpolator = interpolator
        valueAnimator.addUpdateListener { applyValue(it.animatedValue as Float) }
    }

    fun animate(callback: (() -> Unit)? = null) {
        // The listener is replaced before the early-return check, so even an ignored call swaps
        // the callback of a forward run.
        valueAnimator.setFinishListener {
            animationState = AnimationState.End
            if (callback != null) {
                callback()
            }
        }
        if (animationState == AnimationState.End || animationState == AnimationState.ToEnd)
            return
        animationState = AnimationState.ToEnd
        valueAnimator.start()
    }

    fun reverse() {
        // This removes any callback that animate installed, so reversing mid-run means that
        // callback never fires.
        valueAnimator.setFinishListener {
            animationState = AnimationState.Start
        }
        if (animationState == AnimationState.Start || animationState == AnimationState.ToStart)
            return
        animationState = AnimationState.ToStart
        valueAnimator.reverse()
    }

    abstract fun applyValue(value: Float)
}
