/*
 * Shows a full-screen photo and a tagline that rotate every three seconds, with buttons that lead
 * to sign-up or log-in. One shared index in the companion object picks both the photo and the
 * tagline. onCreate draws the current pair, onResume starts a repeating rotation on a shared
 * Handler, and onPause clears that Handler's pending callbacks, so only one loop runs while the
 * screen is visible. Each rotation cross-fades to the next photo with a TransitionDrawable and
 * swaps the tagline through a TextSwitcher.
 */
package com.cyvodor.cairn

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.os.Handler
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextSwitcher
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat

import com.cyvodor.cairn.util.CustomTypefaceSpan
import com.cyvodor.cairn.util.boolPref

import unnamed.BackgroundImageManager

class OnboardingStartActivity : AppCompatActivity() {

    companion object {
        /**
         * Shared by every instance and kept when the activity is recreated, so the rotation
         * resumes where it stopped. The wrap in rotateImageAndTagline keeps it between 0 and
         * allImages.size - 1.
         */
        var arrayPosition: Int = 0
        /**
         * Milliseconds for the photo cross-fade and for each TextSwitcher fade; animateTagline2
         * splits it into two halves of 425.
         */
        var animationDuration: Int = 850

        val allImages = BackgroundImageManager.clearImages
        /**
         * Indexed with the same position as allImages, so there must be a tagline for each image
         * index.
         */
        val taglines = listOf(
            R.string.onboarding_tagline_hike,
            R.string.onboarding_tagline_climb,
            R.string.onboarding_tagline_ski,
            R.string.onboarding_tagline_ride,
            R.string.onboarding_tagline_run,
            R.string.onboarding_tagline_summit
        )

        /**
         * One Handler for the class; removing all its callbacks and messages is what stops the
         * repeating rotation.
         */
        val handler: Handler = Handler()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding_start)

        setBackgroundImage()
        setBackgroundPhoto()
        setTagline()
        setUpTaglineTextSwitcher()
        formatLoginLink()

        // Sets the FIRST_LAUNCH flag in preferences each time this screen is created.
        this.boolPref.set("FIRST_LAUNCH", true)
    }

    override fun onPause() {
        super.onPause()
        // Stops the loop while the screen is hidden; without this, each onResume would add another
        // loop and the rotation would speed up.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        startRotateTimer()
    }

    fun startRotateTimer() {
        // The runnable reposts itself after each run, which gives a rotation every 3000 ms until
        // its callbacks are removed.
        handler.postDelayed(object : Runnable {
            override fun run() {
                rotateImageAndTagline()
                handler.postDelayed(this, 3000)
            }
        }, 3000)
    }

    fun rotateImageAndTagline() {
        // Advances with wrap-around: with three images at position 2, the fade goes from image 2
        // to image 0 and the position becomes 0.
        val firstImage = allImages[arrayPosition]
        arrayPosition++
        if (arrayPosition >= allImages.size) {
            arrayPosition = 0
        }
        val secondImage = allImages[arrayPosition]
        val imageDrawable = listOf(getDrawable(firstImage), getDrawable(secondImage))
            .filterNotNull()
            .toTypedArray()
        // The first layer shows at the start, and startTransition fades to the second layer over
        // animationDuration.
        val transitionImage = TransitionDrawable(imageDrawable)
        findViewById<ImageView>(R.id.backgroundPhoto).setImageDrawable(transitionImage)
        transitionImage.startTransition(animationDuration)

        animateTagline()

        // Keep the window background in step with the photo
        setBackgroundImage()
    }

    fun setBackgroundImage() {
        val id = allImages[arrayPosition]
        window.setBackgroundDrawableResource(id)
    }

    fun setBackgroundPhoto() {
        findViewById<ImageView>(R.id.backgroundPhoto)
            .setImageResource(allImages[arrayPosition])
    }

    fun animateTagline() {
        findViewById<TextSwitcher>(R.id.my_text_switcher).setText(
            getString(taglines[arrayPosition])
        )
    }

    /**
     * Chains two half-length fades on the tagline TextView, and setTagline runs only when the fade
     * to zero ends, so the text swap happens while it is invisible.
     */
    fun animateTagline2() {
        // Fade out, update the tagline, then fade back in
        findViewById<TextView>(R.id.tagline).alpha = 1f
        findViewById<TextView>(R.id.tagline).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tagline).animate()?.setDuration(animationDuration.toLong()/2)?.alpha(0f)?.setListener(object: AnimatorListenerAdapter(){
            override fun onAnimationEnd(animation: Animator) {
                setTagline()
                findViewById<TextView>(R.id.tagline).animate()?.setDuration(animationDuration.toLong()/2)?.alpha(1f)?.setListener(object: AnimatorListenerAdapter(){
                    override fun onAnimationEnd(animation: Animator) {
                        // Forces full opacity once the fade-in finishes.
                        findViewById<TextView>(R.id.tagline).alpha = 1f
                    }
                })
            }
        })
    }

    fun setUpTaglineTextSwitcher() {
        val fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in)
        val fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out)
        // Gives both fades animationDuration in place of their default lengths, so the tagline
        // fade lasts as long as the photo cross-fade.
        fadeIn.duration = animationDuration.toLong()
        fadeOut.duration = animationDuration.toLong()
        findViewById<TextSwitcher>(R.id.my_text_switcher).setInAnimation(fadeIn)
        findViewById<TextSwitcher>(R.id.my_text_switcher).setOutAnimation(fadeOut)
    }

    fun setTagline() {
        findViewById<TextView>(R.id.tagline).also {
            it.text = getString(taglines[arrayPosition])
        }
    }

    fun formatLoginLink() {
        val loginButton = findViewById<Button>(R.id.loginButton)
        val alreadyMember = getString(R.string.onboarding_already_member)
        val login = getString(R.string.onboarding_login)
        val preBoldText = "$alreadyMember $login"
        val spannable = SpannableStringBuilder(preBoldText)
        val font = ResourcesCompat.getFont(this, R.font.nexa_bold)
        // The span starts one character past alreadyMember to skip the joining space. With
        // alreadyMember of 10 characters, it covers index 11 to the end, so only the login text
        // gets the bold font and, in the next span, the underline.
        spannable.setSpan(
            CustomTypefaceSpan(font),
            alreadyMember.length + 1,
            preBoldText.length,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        spannable.setSpan(
            UnderlineSpan(),
            alreadyMember.length + 1,
            preBoldText.length,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        loginButton.text = spannable
    }

    fun onClickGetStarted(@Suppress("UNUSED_PARAMETER") view: View) {
        startActivity(
            Intent(this, OnboardingCellCoverageActivity::class.java)
        )
        // Passes the current photo index to BackgroundImageManager after starting the next screen.
        BackgroundImageManager.setBackgroundImageIndex(arrayPosition)
    }

    fun onClickLogin(@Suppress("UNUSED_PARAMETER") view: View) {
        // Send the user to log in
        val intent = Intent(this, CreateAccountTypeActivity::class.java)
        // The PROMPT extra carries the log-in label to the next screen.
        intent.putExtra("PROMPT", getString(R.string.settings_log_in))
        startActivity(intent)
    }
}
