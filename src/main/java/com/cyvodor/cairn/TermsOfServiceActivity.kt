/*
 * Shows the terms of service in a web view when the device reports internet access, and otherwise
 * shows a no-connection message instead; the toolbar's up button acts as back.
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

class TermsOfServiceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_terms_of_service)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        window.statusBarColor = ContextCompat.getColor(this, R.color.cairnStatusBarGreen)

        // The check runs once in onCreate, so a connection gained later leaves the message showing
        // until the activity is recreated.
        if (this.hasInternet) {
            findViewById<TextView>(R.id.noInternetMessageTerms).visibility = View.INVISIBLE
            findViewById<WebView>(R.id.webView).loadUrl("https://terms-site.example/termsmobile")
        } else {
            findViewById<TextView>(R.id.noInternetMessageTerms).visibility = View.VISIBLE
        }
    }

    /**
     * Returning true tells the framework that up navigation was handled here.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
