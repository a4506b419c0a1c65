/*
 * Shows the privacy policy in a WebView, under a toolbar with an up arrow and a green status bar.
 * Connectivity is checked once, in onCreate. Offline, it reveals a no-internet message and loads
 * nothing; online, it hides the message and loads the policy URL. Later connectivity changes are
 * not handled.
 */
package com.cyvodor.cairn

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.cyvodor.cairn.util.hasInternet

class PrivacyPolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        val myToolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(myToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        window.statusBarColor = ContextCompat.getColor(this, R.color.cairnStatusBarGreen)

        if (!this.hasInternet) {
            val msgPrivacyPolicy = findViewById(R.id.noInternetMessagePrivacyPolicy) as TextView
            msgPrivacyPolicy!!.visibility = View.VISIBLE
        } else {
            val msgPrivacyPolicy = findViewById(R.id.noInternetMessagePrivacyPolicy) as TextView
            // INVISIBLE rather than GONE, so the hidden message still takes its space in the
            // layout.
            msgPrivacyPolicy!!.visibility = View.INVISIBLE
            val mWebView = findViewById(R.id.webView) as WebView
            mWebView.loadUrl("https://policy-site.example/privacymobile") //load the policy
        }
    }

    /**
     * The toolbar's up arrow acts like pressing back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
