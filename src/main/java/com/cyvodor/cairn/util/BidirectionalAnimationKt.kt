/*
 * Gives a ValueAnimator a single end callback.
 */
package com.cyvodor.cairn.util

import android.animation.Animator
import android.animation.ValueAnimator

fun ValueAnimator.setFinishListener(callback: (() -> Unit)?) {
    // Clears every Animator listener, so at most one finish callback is attached and null simply
    // clears them; update listeners are separate and remain.
    this.removeAllListeners()
    if (callback != null) {
        this.addListener(
            object : Animator.AnimatorListener {

                override fun onAnimationRepeat(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {
                    // The platform also calls onAnimationEnd after a cancel, so the callback runs
                    // then too.
                    callback()
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationStart(animation: Animator) {

                }
            })
    }
}
