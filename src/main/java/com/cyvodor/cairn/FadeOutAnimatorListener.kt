package com.cyvodor.cairn

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

/**
 * Hides the view once the fade-out ends instead of leaving it in the layout at zero alpha.
 */
class FadeOutAnimatorListener(private val view: View): AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        view.visibility = View.INVISIBLE
        view.alpha = 1f // set alpha back to full for next animation later
    }
}
