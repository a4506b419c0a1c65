/*
 * Onboarding screen that introduces the safety circle. It sets the blurred background and inserts
 * one styled link into two messages. From here the user either adds a contact, with the flow
 * marked as onboarding, or skips to account type selection, carrying a prompt and permission to
 * skip.
 */
package com.cyvodor.cairn

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.squareup.phrase.Phrase

import unnamed.BackgroundImageManager

class OnboardingSafetyCircle : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding_safety_circle)
        val rootView = window
        BackgroundImageManager.setBackgroundImage(rootView, findViewById(R.id.backgroundPhoto), this, BackgroundImageManager.standardBlurRadius)
        styleSMSText()
    }

    fun styleSMSText() {
        val link = getString(R.string.onboarding_sms_link)
        // The link text is underlined and colored dark green, and both spans cover its whole
        // length.
        val linkSpan = SpannableStringBuilder(link)

        linkSpan.setSpan(UnderlineSpan(), 0, link.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        linkSpan.setSpan(
                ForegroundColorSpan(
                        ContextCompat.getColor(
                                this,
                                R.color.cairnDarkGreen
                        )
                ),
                0,
                link.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
        );

        // Phrase puts the spanned link under the link key and keeps its spans, so both messages
        // show the same styled link.
        val startText = Phrase.from(resources, R.string.onboarding_sms1).put("link", linkSpan).format()
        val footerText = Phrase.from(resources, R.string.onboarding_sms2).put("link", linkSpan).format()

        val startTextView = findViewById<TextView>(R.id.smsStartCairn)
        startTextView.text = startText

        val footerTextView = findViewById<TextView>(R.id.smsOverdue)
        footerTextView.text = footerText
    }

    fun onClickSetUpSafetyCircleButton(view: View) {
        val intent = Intent(this, AddContactActivity::class.java);
        // The FLOW extra, set to onboarding, is the only extra the setup path sends.
        intent.putExtra("FLOW", "onboarding")
        startActivity(intent);
    }

    fun onClickSkipSafetyContactSetupButton(view: View) {
        // The skip path sends the onboarding prompt text and ALLOW_SKIP as true, unlike the setup
        // path, which sends only FLOW.
        val intent = Intent(this, CreateAccountTypeActivity::class.java)
                .putExtra("PROMPT", this.getString(R.string.onboarding_prompt))
                .putExtra("ALLOW_SKIP", true)
        startActivity(intent)
    }
}
