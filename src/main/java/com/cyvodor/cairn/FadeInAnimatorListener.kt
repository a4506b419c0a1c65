/*
 * When an animation ends, leaves the view visible at full opacity, whatever state the animation
 * left it in.
 */
package com.cyvodor.cairn

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class FadeInAnimatorListener(private val view: View): AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        view.visibility = View.VISIBLE
        view.alpha = 1f
    }
}
