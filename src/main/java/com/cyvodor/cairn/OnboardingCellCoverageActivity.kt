/*
 * Onboarding screen about cell coverage: it sets a blurred background photo and repeatedly fades
 * the coverage detail image in and out. Each cycle builds a fresh AnimatorSet and keeps it in
 * fadeAnimatorSet, so onDestroy can cancel whichever cycle is running. The button moves on to
 * OnboardingSafetyCircle.
 */
package com.cyvodor.cairn

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import unnamed.BackgroundImageManager

class OnboardingCellCoverageActivity : AppCompatActivity() {

    private var fadeAnimatorSet: AnimatorSet? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding_value_prop)
        val rootView = window;
        BackgroundImageManager.setBackgroundImage(rootView, findViewById(R.id.backgroundPhoto), this, BackgroundImageManager.standardBlurRadius)

        startFadeInAnimation();

    }

    fun startFadeInAnimation() {

        // One cycle waits 2 s, fades in over 0.7 s, holds 4 s after the fade-in ends, then fades
        // out over 0.2 s, about 6.9 s in all before the next cycle.
        val animateCoverageImageDetailsIn = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.coverageImageDetails), View.ALPHA,
            0f, 1f).apply {
            startDelay = 2000
            duration = 700
        }
        val animateCoverageImageDetailsOut = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.coverageImageDetails), View.ALPHA,
            1f, 0f).apply {
            startDelay = 4000
            duration = 200
        }

        val animatorSet = AnimatorSet()
        fadeAnimatorSet = animatorSet
        // Restart the fade cycle whenever it finishes without being cancelled, so it loops until destroy
        animatorSet.addListener(object: AnimatorListenerAdapter() {
            // The flag belongs to this set's listener alone, so each new cycle starts uncancelled.
            private var cancelled = false

            override fun onAnimationCancel(theAnimation: Animator) {
                cancelled = true
            }

            override fun onAnimationEnd(theAnimation: Animator ) {
                if (!cancelled) startFadeInAnimation()
            }
        })

        animatorSet.play(animateCoverageImageDetailsIn).before(animateCoverageImageDetailsOut)
        animatorSet.start()
    }

    override fun onDestroy() {
        // cancel reports onAnimationCancel before onAnimationEnd, so the flag is already set when
        // the end callback checks it.
        fadeAnimatorSet?.cancel()
        fadeAnimatorSet = null
        super.onDestroy()
    }

    fun onClickCoverageButton(view: View) {
        val intent = Intent(this, OnboardingSafetyCircle::class.java);
        startActivity(intent);
    }
}
