/*
 * Shows the FAQ page in a WebView under a toolbar with an up arrow and a green status bar.
 * Connectivity is checked once in onCreate. When offline, only the no-internet message is shown.
 * When online, the message is hidden and the page loads. Nothing reloads if the connection returns
 * later.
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

class FaqActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)

        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val window = this.window
        window.statusBarColor = ContextCompat.getColor(this, R.color.cairnStatusBarGreen)

        if (!this.hasInternet) {
            findViewById<TextView>(R.id.noInternetMessage).visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the message's space in the layout.
            findViewById<TextView>(R.id.noInternetMessage).visibility = View.INVISIBLE
            findViewById<WebView>(R.id.webView).loadUrl("https://faq-site.example/faqmobile")
        }
    }

    /**
     * The toolbar up arrow acts like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
