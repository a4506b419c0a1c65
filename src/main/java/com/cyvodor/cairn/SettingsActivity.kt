/*
 * Builds the settings screen. onCreate decides once which rows show, based on the active cairn,
 * the signed-in user, subscription state and track recorder state, and fills the units and map
 * style labels from stored string preferences. onResume refreshes the coverage filter summary and
 * the trip count each time the screen returns, since screens opened from here can change them.
 * Most click handlers start another activity. The units and map style handlers instead toggle the
 * UNITS_PREF or MAP_STYLE_PREF key, flash their row, then finish, so each label and its stored key
 * must stay in step.
 */
package com.cyvodor.cairn

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.cyvodor.cairn.util.CellCoverageFilter
import com.cyvodor.cairn.util.cyvoDor
import com.cyvodor.cairn.util.objectPref
import com.cyvodor.cairn.util.stringPref
import com.squareup.phrase.Phrase
import java.util.Locale

/**
 * The settings menu activity.
 */

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        setSupportActionBar(findViewById<Toolbar>(R.id.my_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        
        window.statusBarColor = ContextCompat.getColor(this, R.color.cairnStatusBarGreen)

        // Hide Safety Circle while a cairn is active
        if (cyvoDor.activeCairn != null) {
            findViewById<TextView>(R.id.safetyCircle).visibility = View.GONE
            findViewById<View>(R.id.dividerSafetyCircle).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.safetyCircle).visibility = View.VISIBLE
            findViewById<View>(R.id.dividerSafetyCircle).visibility = View.VISIBLE
        }

        val isLoggedIn = cyvoDor.userManager.user != null

        // Signed-in users never see the subscribe row or the sign-up link. For signed-out users,
        // the subscribe row and its divider follow hasActiveSubscription.
        if (isLoggedIn) {
            findViewById<LinearLayout>(R.id.subscribeRow).visibility = View.GONE
            findViewById<View>(R.id.dividerSubscribe).visibility = View.GONE
            findViewById<TextView>(R.id.signUpLogin).visibility = View.GONE
        } else {
            if (cyvoDor.hasActiveSubscription()) {
                findViewById<LinearLayout>(R.id.subscribeRow).visibility = View.VISIBLE
                findViewById<View>(R.id.dividerSubscribe).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.subscribeRow).visibility = View.GONE
                findViewById<View>(R.id.dividerSubscribe).visibility = View.GONE
            }
        }

        // The subscribe button is hidden for any subscriber, signed in or not, separately from the
        // row visibility set above.
        if (cyvoDor.hasActiveSubscription()) {
            findViewById<Button>(R.id.subscribeButton).visibility = View.GONE
        } else {
            findViewById<Button>(R.id.subscribeButton).visibility = View.VISIBLE
        }

        // For signed-out users the profile row is removed and the sign-up link is shown; the link
        // was hidden above only for signed-in users.
        if (!isLoggedIn) {
            findViewById<LinearLayout>(R.id.myProfileRow).visibility = View.GONE
            findViewById<TextView>(R.id.signUpLogin).visibility = View.VISIBLE
        }

        // Hide Admin Tools unless user is an Admin
        val user = cyvoDor.userManager.user
        if (user != null && user.isAdmin) {
            findViewById<TextView>(R.id.adminTools).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.adminTools).visibility = View.GONE
        }

        // Hide Record Track option if already recording
        if (cyvoDor.trackRecorder.state != TrackRecorderState.NoTrack) {
            // Any recorder state other than NoTrack hides the row and its divider, not only active
            // recording.
            findViewById<TextView>(R.id.recordTrack).visibility = View.GONE
            findViewById<View>(R.id.dividerRecordTrack).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.recordTrack).visibility = View.VISIBLE
            findViewById<View>(R.id.dividerRecordTrack).visibility = View.VISIBLE
        }

        // Both labels are set only here and in the click handlers, because changing either value
        // closes the screen once its flash animation ends.
        setUnitsPreference()

        setMapStylePreference()

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only after onCreate, so returning from the coverage filter or
        // trips screens shows current values.
        setCoverageFilterPreference()
        setTripCount()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation behaves like Back, returning to whichever screen opened settings.
        onBackPressed()
        return true
    }

    fun onClickSignUp(view: View) {
        val intent = Intent(this, CreateAccountTypeActivity::class.java)
        // Passes the settings sign-in string under the PROMPT extra to the account type screen.
        intent.putExtra("PROMPT", getString(R.string.settings_sign_in))
        startActivity(intent)
    }

    fun onClickSubscription(view: View) {
        // Reads the first active subscription and puts its sku, with this app's package name, into
        // a store subscription page URL that is opened with ACTION_VIEW.
        val subscription = cyvoDor.activeSubscriptions[0]
        val url = "https://play.google.com/store/account/subscriptions" +
                "?sku=" + subscription.sku +
                "&package=com.cyvodor.cairn"

        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun onClickUpgradeToPremium(view: View) {
        val intent = Intent(this, SubscriptionWallActivity::class.java)
        // The ATTEMPT extra is set to "subscribe" for the subscription wall.
        intent.putExtra("ATTEMPT", "subscribe")
        startActivity(intent)

    }

    fun onClickRecordTrack(view: View) {
        // Recording needs a signed-in user; without one, a sign-in dialog is shown and nothing
        // else happens. When signed in, MainActivity is started with START_TRACKING and this
        // screen finishes, so Back does not return to settings.
        if (cyvoDor.userManager.user == null) {
            promptSignIn()
        } else {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("START_TRACKING", "true")
            startActivity(intent)
            finish()
        }
    }

    fun onClickCellCoverage(view: View) {
        startActivity(Intent(this, CellCoverageFilterActivity::class.java))
    }

    fun onClickSafetyCircle(view: View) {
        val intent = Intent(this, SafetyCircleActivity::class.java)
        // HIDE_OK_BUTTON is passed as the string "true", not as a boolean extra.
        intent.putExtra("HIDE_OK_BUTTON", "true")
        startActivity(intent)
    }

    fun onClickMapDownloads(view: View) {
        startActivity(Intent(this, MapDownloadsActivity::class.java))
    }

    fun onClickProfile(view: View) {
        // The profile row opens the trips list.
        startActivity(Intent(this, MyTripsActivity::class.java))

    }

    fun onClickAdminTools(view: View) {
        startActivity(Intent(this, AdminToolsActivity::class.java))
    }

    fun onClickHelpFeedback(view: View) {
        startActivity(Intent(this, HelpFeedbackActivity::class.java))

    }

    // Displays the contents of the "Preferences" dropdown menu
    fun onClickDisplayPrefs(view: View) {
        // The menu's own visibility is the toggle state, and the arrow drawable is swapped on
        // every branch so it always matches that state.
        if (findViewById<LinearLayout>(R.id.display_prefs_menu).visibility == View.VISIBLE) {
            findViewById<LinearLayout>(R.id.display_prefs_menu).visibility = View.GONE

            // change the drawable for the dropdown (reset to down arrow)
            findViewById<TextView>(R.id.displayPreferences).setCompoundDrawablesWithIntrinsicBounds(
                    getDrawable(R.drawable.icon_settings_display_prefs), null, getDrawable(R.drawable.icon_arrow_down_dark), null)
        } else {
            findViewById<LinearLayout>(R.id.display_prefs_menu).visibility = View.VISIBLE

            // change the drawable for the dropdown (set to up arrow)
            findViewById<TextView>(R.id.displayPreferences).setCompoundDrawablesWithIntrinsicBounds(
                    getDrawable(R.drawable.icon_settings_display_prefs), null, getDrawable(R.drawable.icon_arrow_up_dark), null)
        }
    }

    // Switches the units value, flashes the row and then closes the settings screen
    fun onClickUnits(view: View) {

        // Decides from the label shown, not the stored preference. For example, a label showing
        // miles stores "km" and shows the km label.
        if (findViewById<TextView>(R.id.unitType).text == getString(R.string.unit_of_measurement_miles)) {
            findViewById<TextView>(R.id.unitType).text = getString(R.string.unit_of_measurement_km)
            stringPref.set("UNITS_PREF", "km")
        } else {
            findViewById<TextView>(R.id.unitType).text = getString(R.string.unit_of_measurement_miles)
            stringPref.set("UNITS_PREF", "miles")
        }

        val unitsRow = findViewById<LinearLayout>(R.id.UnitsRow)
        // Animates the row's backgroundColor property from transparent to colorBlack40Alpha, with
        // ArgbEvaluator blending the two colours.
        val colorAnimation = ObjectAnimator.ofObject(
                unitsRow, "backgroundColor", ArgbEvaluator(),
                ContextCompat.getColor(this, android.R.color.transparent),
                ContextCompat.getColor(this, R.color.colorBlack40Alpha))

        // Re-reads the key just written, so the label is rebuilt from the stored value.
        setUnitsPreference()

        // flashes the row background once
        colorAnimation.repeatCount = 1
        // With repeatCount 1 and REVERSE, the animation runs forward and then back: 300 ms to the
        // dark colour and 300 ms back, about 600 ms in all before onAnimationEnd.
        colorAnimation.repeatMode = ValueAnimator.REVERSE
        colorAnimation.duration = 300
        colorAnimation.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Settings closes only after the flash has finished, so the user sees the change
                // first.
                finish()
            }
        })
        colorAnimation.start()
    }

    fun onClickMapStyle(view: View) {

        // Unlike onClickUnits, this decides from the stored preference. Any value other than
        // "satellite", including an unset key, becomes "satellite".
        if (stringPref.get("MAP_STYLE_PREF") == "satellite") {
            findViewById<TextView>(R.id.mapType).text = getString(R.string.settings_map_style_topo)
            stringPref.set("MAP_STYLE_PREF", "topo")
        } else {
            findViewById<TextView>(R.id.mapType).text = getString(R.string.settings_map_style_satellite)
            stringPref.set("MAP_STYLE_PREF", "satellite")
        }

        // Rebuilds the label from the stored key written just above.
        setMapStylePreference()

        val mapTypeRow = findViewById<LinearLayout>(R.id.MapTypeRow)
        val colorAnimation = ObjectAnimator.ofObject(
                mapTypeRow, "backgroundColor", ArgbEvaluator(),
                ContextCompat.getColor(this, android.R.color.transparent),
                ContextCompat.getColor(this, R.color.colorBlack40Alpha))

        // Same single flash as the units row, about 600 ms, followed by finish.
        colorAnimation.repeatCount = 1
        colorAnimation.repeatMode = ValueAnimator.REVERSE
        colorAnimation.duration = 300
        colorAnimation.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                finish()
            }
        })
        colorAnimation.start()

    }

    fun setUnitsPreference() {
        // Any value other than "miles", including an unset key, shows the km label.
        if (stringPref.get("UNITS_PREF") == "miles") {
            findViewById<TextView>(R.id.unitType).text = getString(R.string.unit_of_measurement_miles)
        } else {
            findViewById<TextView>(R.id.unitType).text = getString(R.string.unit_of_measurement_km) }
    }

    fun setMapStylePreference() {
        // Any value other than "satellite" shows the topo label.
        if (stringPref.get("MAP_STYLE_PREF") == "satellite") {
            findViewById<TextView>(R.id.mapType).text = getString(R.string.settings_map_style_satellite)
        } else {
            findViewById<TextView>(R.id.mapType).text = getString(R.string.settings_map_style_topo)
        }
    }

    private fun setTripCount() {
        val allTrips= cyvoDor.tripManager.allTrips
        // A trip flagged as both a track and a safety notification counts in both tallies. The
        // total below is the list size, so it also includes trips with neither flag.
        val allTracks = allTrips.count { it.isTrack }
        val allCairns = allTrips.count { it.isSafetyNotification }
        val totalTrips = allTrips.size

        // Only a list that mixes tracks and cairns shows the total. A single kind uses its
        // singular or plural string. For example, 3 tracks and 0 cairns picks track_count with 3,
        // 1 track picks track_count_one, and no tracks or cairns clears the text.
        if ((allTracks > 0) && (allCairns > 0)) {
            findViewById<TextView>(R.id.tripCount).text = constructString(R.string.trip_count, totalTrips)
        } else if (allTracks == 1) {
            findViewById<TextView>(R.id.tripCount).text = constructString(R.string.track_count_one, allTracks)
        } else if (allTracks > 0) {
            findViewById<TextView>(R.id.tripCount).text = constructString(R.string.track_count, allTracks)
        } else if (allCairns == 1) {
            findViewById<TextView>(R.id.tripCount).text = constructString(R.string.cairn_count_one, allCairns)
        } else if (allCairns > 0) {
            findViewById<TextView>(R.id.tripCount).text = constructString(R.string.cairn_count, allCairns)
        } else {
            findViewById<TextView>(R.id.tripCount).text = ""
        }
    }

    private fun constructString(stringResId: Int, count: Int): String {
        // Phrase fills the "number" key in the resource pattern, and the result is uppercased
        // using the default locale.
        return Phrase.from(resources, stringResId).put("number", count).format().toString().toUpperCase(Locale.getDefault())
    }


    private fun setCoverageFilterPreference() {
        // A filter that was never stored falls back to a default CellCoverageFilter.
        val oldFilter = objectPref.get(CellCoverageFilterActivity.CARRIER_FILTER,
                CellCoverageFilter::class.java) as CellCoverageFilter?

        val cellCoverageFilter: CellCoverageFilter
        if (oldFilter != null) {
            cellCoverageFilter = oldFilter
        } else {
            cellCoverageFilter = CellCoverageFilter()
        }

        // Three outcomes are possible. Exactly one applied carrier with no-coverage dots still
        // shown gives that carrier's name. Any other active filter gives the generic filtering
        // text. An unapplied or empty carrier list with hiding off gives the no-filters text.
        if (((cellCoverageFilter.applyCarrierList) && (cellCoverageFilter.carrierList.size != 0))
                || (cellCoverageFilter.hideNoCoverageDots)) {
            if ((cellCoverageFilter.applyCarrierList) && (cellCoverageFilter.carrierList.size == 1)
                    && (!(cellCoverageFilter.hideNoCoverageDots))) {
                val carrierCode = cellCoverageFilter.carrierList[0]
                // The stored carrier code is turned into a display name before it goes into the
                // short one-carrier string.
                val carrierName = carrierCodeToDisplayName(carrierCode)
                val coverageText = Phrase.from(this, R.string.settings_cell_coverage_filter_one_carrier_short)
                coverageText.put("carrier", carrierName)
                // Uppercased with the default locale, the same way as the trip count text.
                val carrierCoverageString = coverageText.format().toString().toUpperCase(Locale.getDefault())

                findViewById<TextView>(R.id.coverageFilterType).text = carrierCoverageString
            } else {
                findViewById<TextView>(R.id.coverageFilterType).text = getString(R.string.settings_cell_coverage_filtering)
            }
        } else {
            findViewById<TextView>(R.id.coverageFilterType).text = getString(R.string.settings_cell_coverage_no_filters)
        }
    }

    fun promptSignIn() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.cairn_alert_layout)
        dialog.findViewById<TextView>(R.id.title).setText(R.string.dialog_sign_in_tracking)
        // The dialog shows only a title; the message view is hidden.
        dialog.findViewById<TextView>(R.id.message).visibility = View.GONE
        dialog.findViewById<Button>(R.id.button1).setText(R.string.button_sign_in)
        dialog.findViewById<Button>(R.id.button1).setOnClickListener {
            val intent = Intent(this, CreateAccountTypeActivity::class.java)
            // Sets the static MainActivity.promptTracking flag before starting account creation,
            // then dismisses the dialog.
            MainActivity.promptTracking = true
            intent.putExtra("PROMPT", getString(R.string.settings_sign_in))
            startActivity(intent)
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.button2).setText(R.string.dialog_cancel)
        dialog.findViewById<Button>(R.id.button2).setOnClickListener {
            dialog.dismiss()
        }

        // The third button's layout is hidden, leaving a two-button dialog with sign-in and
        // cancel.
        dialog.findViewById<LinearLayout>(R.id.button3Layout).visibility = View.GONE

        dialog.show()
    }


}
