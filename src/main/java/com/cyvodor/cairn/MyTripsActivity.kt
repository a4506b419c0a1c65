/*
 * Shows the signed-in user's trips in a RecyclerView as a header row followed by one summary row
 * per trip, and lets the user open a trip, start recording, view stats or open the profile. On
 * each resume the activity makes itself the delegate of the trip manager and user manager, so
 * trip-list, updating-state and profile-photo callbacks land here, and onPause clears those
 * delegates again. Callback work that touches views is posted to the UI thread with runOnUiThread.
 * The list adapter is created on the first populateTrips call, and later calls only swap the data
 * set. Signed-out users see the empty-trips layout, and tapping record asks them to sign in.
 */
package com.cyvodor.cairn

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cyvodor.cairn.models.BoundTripListItemManager
import com.cyvodor.cairn.models.TripData
import com.cyvodor.cairn.models.TripListHeader
import com.cyvodor.cairn.models.TripListItemBase
import com.cyvodor.cairn.models.TripSummaryItem
import com.cyvodor.cairn.util.cyvoDor
import com.cyvodor.cairn.util.getItem
import com.cyvodor.cairn.util.updateDataSet
import com.cyvodor.cairn.util.useNoSelectAdapter
import com.cyvodor.cairn.util.StaticMapProjection

class MyTripsActivity : AppCompatActivity(), TripManagerDelegate, ProfilePhotoChangeDelegate {
    /**
     * Stays true until populateTrips has attached the layout manager and adapter; after that, list
     * updates go through updateDataSet instead.
     */
    var firstTime = true
    val REQUEST_IMAGE_CAPTURE = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_trips)
        var toolbar = findViewById<Toolbar>(R.id.mainToolBar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        window.setStatusBarColor(ContextCompat.getColor(this, R.color.cairnStatusBarGreen))

        // With no signed-in user, the settings button is hidden and the empty-trips layout is
        // shown; onResume then only hides the spinner, so the list is never filled.
        if (this.cyvoDor.userManager.user == null) {
            val settingsButton = findViewById<ImageView>(R.id.settingsButton)
            settingsButton.visibility = View.GONE

            val trackRecordingView = findViewById<ConstraintLayout>(R.id.noTripsLayout)
            trackRecordingView.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()

        // Set on every resume and cleared in onPause, so photo changes are forwarded only while
        // this activity is in front.
        this.cyvoDor.userManager.profilePhotoChangeDelegate = this

        if (this.cyvoDor.userManager.user != null) {
            this.cyvoDor.tripManager.delegate = this
            // Order matters here: the spinner first mirrors the current isUpdating flag, then an
            // update check starts, then the cached allTrips are shown at once so the list is
            // filled while the check runs. Later results arrive through onTripListChange.
            onUpdatingStateChange(this.cyvoDor.tripManager.isUpdating)
            this.cyvoDor.tripManager.checkForUpdates()
            onTripListChange(this.cyvoDor.tripManager.allTrips)
        }
        else {
            val spinnerLayout = findViewById<ConstraintLayout>(R.id.loadingTripsSpinnerLayout)
            spinnerLayout.visibility = View.GONE
        }
    }

    override fun onPause() {
        // Both delegates are cleared before super.onPause, so the managers stop reaching this
        // activity through these fields once it is paused.
        this.cyvoDor.tripManager.delegate = null
        this.cyvoDor.userManager.profilePhotoChangeDelegate = null
        super.onPause()
    }

    override fun onTripListChange(newTrips: List<TripData>) {
        runOnUiThread {
            // For an empty list, the empty-trips layout is shown. A recorder state other than
            // NoTrack is checked first, then an active cairn. Either case hides the record button
            // and picks its own label text.
            if (newTrips.count() == 0) {
                val refresh = this.cyvoDor.tripManager.hasEverGottenResults

                val trackRecordingView = findViewById<ConstraintLayout>(R.id.noTripsLayout)
                trackRecordingView.visibility = View.VISIBLE

                if (this.cyvoDor.trackRecorder.state != TrackRecorderState.NoTrack) {
                    val recordButton = findViewById<Button>(R.id.recordTrackButton)
                    recordButton.visibility = View.GONE
                    val label = findViewById<TextView>(R.id.noTripsLabel)
                    label.text = getString(R.string.soon_track)
                }
                else if (this.cyvoDor.activeCairn != null) {
                    val recordButton = findViewById<Button>(R.id.recordTrackButton)
                    recordButton.visibility = View.GONE
                    val label = findViewById<TextView>(R.id.noTripsLabel)
                    label.text = getString(R.string.soon_trip)
                }
            }
            else {
                val trackRecordingView = findViewById<ConstraintLayout>(R.id.noTripsLayout)
                trackRecordingView.visibility = View.GONE
            }

            // Runs for an empty list too, so the header row is still shown.
            populateTrips(newTrips)
        }
    }

    override fun onUpdatingStateChange(newState: Boolean) {
        runOnUiThread {
            val spinnerLayout =
                findViewById<ConstraintLayout>(R.id.loadingTripsSpinnerLayout)

            spinnerLayout.visibility = if (newState) View.VISIBLE else View.GONE
        }
    }

    fun onClickUserName(view: View) {
        if (this.cyvoDor.userManager.user != null) {
            val intent = Intent(this, MyProfileActivity::class.java)
            startActivity(intent)
        }
    }

    fun onClickRecord(view: View) {
        if (this.cyvoDor.userManager.user == null) {
            promptSignIn()
        }
        else {
            val intent = Intent(this, MainActivity::class.java)
            // The extra is passed as the string "true", not a boolean. The finish() call removes
            // this screen from the back stack.
            intent.putExtra("START_TRACKING", "true")
            startActivity(intent)
            finish()
        }
    }

    fun onClickStats(view: View) {
        val intent = Intent(this, StatsActivity::class.java)
        startActivity(intent)
    }

    fun onClickSettings(view: View) {
        val intent = Intent(this, MyProfileActivity::class.java)
        startActivity(intent)
    }

    /**
     * Forwarded to BoundTripListItemManager, which the first populateTrips call clears.
     */
    override fun onProfilePhotoChange(newValue: String) {
        BoundTripListItemManager.onProfilePhotoChange(newValue)
    }

    /**
     * The header sits at index 0, so trip i is at adapter position i + 1; for three trips the
     * adapter holds four rows.
     */
    private fun populateTrips(allTrips: List<TripData>) {
        val items = allTrips.map { TripSummaryItem(it) }.toList()
        val newItems: List<TripListItemBase> = listOf(TripListHeader(this)) + items

        if (firstTime) {
            BoundTripListItemManager.clear()
            val recyclerView = findViewById<RecyclerView>(R.id.tripsTracksRecyclerView)
            val layoutManager = LinearLayoutManager(this)
            recyclerView.layoutManager = layoutManager
            // A tap looks up the row at that position. Only a row whose theTrip() is non-null
            // opens details, and the trip is handed over through the static
            // TripDetailsActivity.trip field, not an intent extra.
            recyclerView.useNoSelectAdapter(newItems, { _, position ->
                val trip = (recyclerView.getItem(position) as? TripListItemBase)?.theTrip()
                trip?.let {
                    val intent = Intent(this, TripDetailsActivity::class.java)
                    TripDetailsActivity.trip = trip
                    startActivity(intent)
                }
            })
            firstTime = false
        }
        else {
            val recyclerView = findViewById<RecyclerView>(R.id.tripsTracksRecyclerView)
            recyclerView.updateDataSet(newItems, false)
        }

        val intent = intent
        if (intent != null) {
            // The SCROLL extra is read on every populate, so each list update scrolls back to that
            // trip.
            val scrollTo = intent.getStringExtra("SCROLL")
            if (scrollTo != null) {
                val index = allTrips.getIndexOfID(scrollTo)
                val scrollToPosition = index + 1  // Before Trips List Header
                // Only positions above 1 scroll. A trip at index 0 gives position 1, which is
                // already at the top, and any index below 0 also fails the test.
                if (scrollToPosition > 1) {
                    val recycler = findViewById<RecyclerView>(R.id.tripsTracksRecyclerView)
                    val layoutMan = recycler.layoutManager
                    if (layoutMan is LinearLayoutManager) {
                        layoutMan.scrollToPositionWithOffset(scrollToPosition, 0)
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to profilePhotoManager along with this activity; the manager matches
        // the request code itself.
        this.cyvoDor.userManager.profilePhotoManager.handleActivityResult(
                requestCode, resultCode, data, this
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray ) {
        when (requestCode) {
            ProfilePhotoManager.PERMISSION_CODE -> {
                // Only the first grant result is checked, and an empty array is ignored, so the
                // gallery opens only when that first permission was granted.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImageFromGallery()
                }
            }
        }
    }

    private fun pickImageFromGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, ProfilePhotoManager.IMAGE_PICK_CODE)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Reuses cairn_alert_layout with a title, a sign-in button and a cancel button. The message
     * and third button are hidden. Signing in sets MainActivity.promptTracking before it opens
     * account creation.
     */
    fun promptSignIn() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.cairn_alert_layout)
        val dialogTitle = dialog.findViewById(R.id.title) as TextView
        dialogTitle.setText(R.string.dialog_sign_in_tracking)
        val dialogMessage = dialog.findViewById(R.id.message) as TextView
        dialogMessage.visibility = View.GONE
        val button1 = dialog.findViewById(R.id.button1) as Button
        button1.setText(R.string.button_sign_in)
        button1.setOnClickListener({
            val intent = Intent(this, CreateAccountTypeActivity::class.java)
            MainActivity.promptTracking = true
            intent.putExtra("PROMPT", getString(R.string.settings_sign_in))
            startActivity(intent)
            dialog.dismiss()
        })

        val button2 = dialog.findViewById(R.id.button2) as Button
        button2.setText(R.string.dialog_cancel)
        button2.setOnClickListener({
            dialog.dismiss()
        })
        val button3 = dialog.findViewById(R.id.button3Layout) as LinearLayout
        button3.visibility = View.GONE

        dialog.show()
    }
}

/**
 * Null-safe equality: two nulls are equal, and null against a projection is not. Otherwise the
 * result is mp1.equals(mp2).
 */
fun projectionsEqual(mp1: StaticMapProjection?, mp2: StaticMapProjection?): Boolean {
    return when {
        mp1 == null -> mp2 == null
        else -> mp1.equals(mp2)
    }
}
