/*
 * Full-screen paywall that pages through three feature slides and offers a free trial or sign-in.
 * The ATTEMPT extra of the launching intent picks the slide order and is kept in the companion
 * field attemptedAction. setupViewPager must set that field before refreshButtons reads it to
 * decide whether to show the login button. While the pager scrolls, the drawable of the current
 * page is saved in lastPagerImageViewed. Both button handlers act only when hasInternetConnection
 * reports a connection, and it shows a warning dialog otherwise.
 */
package com.cyvodor.cairn

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.cyvodor.cairn.util.airplaneModeOn
import com.cyvodor.cairn.util.boolPref
import com.cyvodor.cairn.util.cyvoDor
import com.cyvodor.cairn.util.hasInternet
import com.google.android.material.tabs.TabLayout

class SubscriptionWallActivity : AppCompatActivity() {

    private lateinit var tabs: TabLayout
    private lateinit var viewpager: ViewPager

    companion object {
        /**
         * Companion fields belong to the class rather than to one activity, so they keep their
         * values across instances.
         */
        var lastPagerImageViewed: Drawable? = null
        var attemptedAction = ""
    }

    /**
     * Each set of three lists is read index by index, so the lists in a set must keep the same
     * length and order.
     */
    val imagesCairnFirst = listOf(R.drawable.pager_photo_progress, R.drawable.pager_photo_alerts, R.drawable.pager_photo_map)
    val headingsCairnFirst = listOf(R.string.subscribe_tracking_headline, R.string.subscribe_alerts_headline, R.string.subscribe_maps_headline)
    val subheadingsCairnFirst = listOf(R.string.subscribe_tracking_subheading_with_subscription, R.string.subscribe_alerts_subheading, R.string.subscribe_maps_subheading)

    /**
     * The same three slides with the map slide first, used when ATTEMPT is download_map.
     */
    val imagesMapsFirst = listOf(R.drawable.pager_photo_map, R.drawable.pager_photo_progress, R.drawable.pager_photo_alerts)
    val headingsMapsFirst = listOf(R.string.subscribe_maps_headline, R.string.subscribe_tracking_headline, R.string.subscribe_alerts_headline)
    val subheadingsMapsFirst = listOf(R.string.subscribe_maps_subheading_with_subscription, R.string.subscribe_tracking_subheading, R.string.subscribe_alerts_subheading)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hides the status bar for this window.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        setContentView(R.layout.activity_subscription_wall)

        initViews()
        setupViewPager()
        refreshButtons()
    }

    private fun refreshButtons() {
        // The login button shows only when nobody is signed in and the attempted action is not
        // subscribe.
        if (cyvoDor.userManager.user == null && attemptedAction != "subscribe") {
            findViewById<Button>(R.id.loginButton).visibility = View.VISIBLE
        } else {
            findViewById<Button>(R.id.loginButton).visibility = View.GONE
        }
    }

    private fun initViews() {
        tabs = findViewById(R.id.tabs)
        viewpager = findViewById(R.id.viewpager)
    }

    private fun setupViewPager() {
        val adapter: SubscriptionPagerAdapter =
            SubscriptionPagerAdapter(supportFragmentManager)

        val attemptExtra = intent.getStringExtra("ATTEMPT")
        // A missing or unknown extra falls back to start_cairn.
        attemptedAction = if (attemptExtra == "download_map") {
            "download_map"
        } else if (attemptExtra == "subscribe") {
            "subscribe"
        } else {
            "start_cairn"
        }

        if (attemptedAction == "download_map") {
            for (i in imagesMapsFirst.indices) addFragmentAtIndex(i, imagesMapsFirst, headingsMapsFirst, subheadingsMapsFirst, adapter)
        } else {
            for (i in imagesCairnFirst.indices) addFragmentAtIndex(i, imagesCairnFirst, headingsCairnFirst, subheadingsCairnFirst, adapter)
        }

        viewpager.adapter = adapter
        tabs.setupWithViewPager(viewpager)

        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // This fires many times during a swipe, each time with the position of the leftmost
            // visible page, so the saved image follows that page.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                lastPagerImageViewed = adapter.getBackgroundImage(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageSelected(position: Int) {
            }
        })
    }

    /**
     * Builds the slide at index from the matching entries of the three lists and appends it, so
     * slides appear in list order.
     */
    private fun addFragmentAtIndex(index: Int, images: List<Int>, headings: List<Int>, subheadings: List<Int>, adapter: SubscriptionPagerAdapter) {
        val fragment = photoPagerFragment.newInstance(images[index], headings[index], subheadings[index])
        adapter.addFragment(fragment)
    }

    fun onClickFreeTrialButton(view: View) {
        if (hasInternetConnection()) {
            val intent = Intent(this, SubscriptionOptionsActivity::class.java)
            startActivity(intent)
        }
    }

    fun onClickLoginButton(view: View) {
        if (hasInternetConnection()) {
            // Stores which flow the user was in as a boolean preference before opening the sign-in
            // screen; a subscribe attempt also sets RETURN_TO_START_CAIRN.
            if (attemptedAction == "download_map") {
                boolPref.set("RETURN_TO_DOWNLOAD_MAP", true)
            } else {
                boolPref.set("RETURN_TO_START_CAIRN", true)
            }

            val intent = Intent(this, CreateAccountTypeActivity::class.java)
            intent.putExtra("PROMPT", getString(R.string.settings_sign_in))
            startActivity(intent)
        }
    }

    fun onClickXButton(view: View) {
        finish()
    }

    /**
     * Returns hasInternet and, when it is false, shows one dialog: the airplane-mode title if
     * airplane mode is on, otherwise the no-internet title, both with the same message.
     * hasInternet is read again for the return value.
     */
    fun hasInternetConnection(): Boolean {
        val context = this

        if (context.airplaneModeOn && !context.hasInternet) {
            showAlert(R.string.error_airplane_mode_title, R.string.error_no_internet, context)
        } else if (!context.hasInternet) {
            showAlert(R.string.error_no_internet_title, R.string.error_no_internet, context)
        }

        return context.hasInternet
    }

    /**
     * Uses the shared alert layout with only its first button, labelled OK, which cancels the
     * dialog; the second and third button rows are hidden.
     */
    private fun showAlert(title: Int, message: Int, context: Context) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.cairn_alert_layout)

        val textViewTitle = dialog.findViewById(R.id.title) as TextView
        textViewTitle.setText(getString(title))
        val textViewMessage = dialog.findViewById(R.id.message) as TextView
        textViewMessage.setText(getString(message))

        dialog.findViewById<Button>(R.id.button1).setText(R.string.dialog_OK)
        val dialogButton = dialog.findViewById<Button>(R.id.button1)
        dialogButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.cancel()
            }
        })

        dialog.findViewById<LinearLayout>(R.id.button2Layout).visibility = View.GONE
        dialog.findViewById<LinearLayout>(R.id.button3Layout).visibility = View.GONE

        dialog.show()
    }

}
