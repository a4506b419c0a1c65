/*
 * Help and feedback screen whose click methods each start one intent: the FAQ, terms or privacy
 * screens, or a support email through a chooser.
 */
package com.cyvodor.cairn

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ShareActionProvider
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class HelpFeedbackActivity : AppCompatActivity() {

    private var shareActionProvider: ShareActionProvider? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_feedback)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Colors the status bar with the app's green.
        this.window.statusBarColor = ContextCompat.getColor(this, R.color.cairnStatusBarGreen)
    }

    fun onClickFAQ(view : View) {
        val intent = Intent(this, FaqActivity::class.java)
        startActivity(intent)
    }

    fun onClickTerms(view : View) {
        startActivity(Intent(this, TermsOfServiceActivity::class.java))
    }

    fun onClickPrivacy(view : View) {
        startActivity(Intent(this, PrivacyPolicyActivity::class.java))
    }

    /**
     * The subject has the form app version / os.version / SDK level / model. os.version is the
     * Linux kernel string and becomes empty when null, giving for example "… /  / 33 / model".
     */
    fun onClickContactSupport(view : View) {
        //start email intent
        //to is the email address
        //subject is the app version, the OS version, the API level and the device model
        val systemName = Build.MODEL
        val systemVersion = System.getProperty("os.version")
        val apiVersion = Build.VERSION.SDK_INT
        val appVersion = "1.3.1"
        val subject = "$appVersion / ${systemVersion ?: ""} / $apiVersion / $systemName"

        // The mailto: SENDTO selector limits the chooser to email apps, while the SEND intent
        // carries the recipient and subject extras.
        val selector = Intent(Intent.ACTION_SENDTO)
        selector.data = Uri.parse("mailto:")

        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@helpdesk.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.selector = selector

        startActivity(Intent.createChooser(intent, "Send feedback"))
    }
}
