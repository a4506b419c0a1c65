package com.cyvodor.cairn

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.cyvodor.cairn.util.CairnNotificationManager
import com.cyvodor.cairn.util.cyvoDor
import com.cyvodor.cairn.util.setFinishListener
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.plugins.offline.offline.OfflineDownloadChangeListener
import kotlin.math.abs

/**
 * Main map screen. Handles the pause, resume and finish flow for tracking, and moves the bottom
 * map controls to match the current state.
 */
class MainActivity: AppCompatActivity(), OfflineDownloadChangeListener, PermissionsListener, RouteChangeListener,
        WaypointFragmentDelegate, CellCoverageFragmentDelegate, SavePinFragmentDelegate, CairnStateChangeDelegate {

    private var isTracking = false

    private var mapboxMap: MapboxMap? = null

    var waypointSystem: WaypointSystem? = null
    private val filterBarHeight: Int = 0
    private val MIN_TRACK_METERS = 0.0

    private fun showTrackingPausedUI(animate: Boolean) {

        val pauseButton = findViewById<ImageButton>(R.id.pauseButton)
        pauseButton.visibility = View.INVISIBLE
        val resumeButton = findViewById<Button>(R.id.resumeButton)
        resumeButton.visibility = View.VISIBLE

        if (animate) {

            fadeIn(findViewById<TextView>(R.id.stoppedLabel))
        } else {
            findViewById<TextView>(R.id.stoppedLabel).visibility = View.VISIBLE
            findViewById<Button>(R.id.finishButton).visibility = View.VISIBLE
            findViewById<Button>(R.id.resumeButton).setText(R.string.button_resume_tracking)
            val pauseButtonWidth = (findViewById<ImageButton>(R.id.pauseButton).layoutParams as ConstraintLayout.LayoutParams).width
            // Without animation, the button is placed where the slide would leave it. The width
            // comes from the layout params because the view may not be measured yet.
            findViewById<Button>(R.id.finishButton).translationX = -(pauseButtonWidth + 12).toFloat()
        }
    }

    private class FadeInListener internal constructor(private val view: View): Animator.AnimatorListener {

        override fun onAnimationRepeat(animation: Animator) { }

        override fun onAnimationEnd(animation: Animator) { }

        override fun onAnimationCancel(animation: Animator) { }

        /**
         * Visibility is set at the start so the alpha change can be seen.
         */
        override fun onAnimationStart(animation: Animator) {
            view.visibility = View.VISIBLE
        }

    }

    private class FadeOutListener internal constructor(private val view: View): Animator.AnimatorListener {

        override fun onAnimationStart(animation: Animator) { }

        override fun onAnimationCancel(animation: Animator) { }

        /**
         * Hiding at the end keeps the view faded and out of touch handling.
         */
        override fun onAnimationEnd(animation: Animator) {
            view.visibility = View.INVISIBLE
        }

        override fun onAnimationRepeat(animation: Animator) { }

    }

    fun fadeIn(view: View) {
        view.visibility = View.VISIBLE
        view.alpha = 0.0f
        view.visibility = View.VISIBLE
        view.animate()?.setDuration(400)?.alpha(1.0f)?.setListener(FadeInListener(view))
    }

    fun fadeOut(view: View) {
        view.alpha = 1.0f
        view.animate()?.setDuration(400)?.alpha(0f)?.setListener(FadeOutListener(view))
    }


    fun onClickPauseTracking(view: View) {

        animateFinishButton(true)

        this.cyvoDor.trackRecorder.pauseTracking()

        this.stopTrackingTimer()

        this.showTrackingPausedUI(true)

        // The location notification is rebuilt after the recorder pauses, so it is built from the
        // paused state.
        CairnNotificationManager.notify(CairnNotificationManager.LOCATION_NOTIFICATION_ID, CairnNotificationManager.createLocationNotification(this),this)
    }


    fun onClickResumeTracking(view: View) {

        fadeOut(findViewById<TextView>(R.id.stoppedLabel))
        // The resume label is cleared during the slide back and set again in animateFinishButton's
        // finish listener.
        findViewById<Button>(R.id.resumeButton).text = ""
        animateFinishButton(false)

        this.cyvoDor.trackRecorder.resumeTracking()
        this.startTrackingTimer()
    }

    fun onClickFinishTracking(view: View) {

        fadeOut(findViewById<LinearLayout>(R.id.trackingStatsLayout))
        fadeOut(findViewById<ConstraintLayout>(R.id.trackingControlsLayout))

        isTracking = false
        this.cyvoDor.trackRecorder.pauseTracking()
        this.stopTrackingTimer()

        // Long enough tracks go to the save dialog. Shorter ones are discarded and the user is
        // asked for a rating instead.
        if (!trackIsTooShort()) {
            // ADJUST_RESIZE makes the window resize when the keyboard opens for the trip name
            // field.
            this@MainActivity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            val track = this.cyvoDor.trackRecorder.activeTrack
            if (track != null) {
                val tripName = suggestedTripName(track.data.name)
                saveTrackDialog?.showSave(this, tripName, onClickFinishTrackingCallback(this, track))
            }
        } else {
            // Once the discard completes, the map route, filter bar and controls are refreshed.
            this.cyvoDor.trackRecorder.discardActiveTrack {
                this.onTrackStatusChange()
            }
            promptForRating()
        }

        cancelTrackingNotifications()
        updateActiveTrackingRoute()
        this.updateLocationComponentOptions(false)

        this.resetToNorth(null)
    }

    /**
     * Suggested starting text for the trip name field when finishing a track.
     *
     * Preference order:
     *  1. Name of the currently selected waypoint
     *  2. Name of the active Cairn destination
     *  3. The given track name
     */
    private fun suggestedTripName(autoGeneratedName: String): String {

        // The first non-null name wins.
        waypointSystem?.selected?.name?.let { return it }

        cyvoDor.activeCairn?.destination?.name?.let { return it }

        return autoGeneratedName
    }

    /**
     * Refreshes the active track on the map, the filtering bar and the bottom controls.
     */
    internal fun onTrackStatusChange() {
        updateActiveTrackingRoute()
        refreshFilteringBarVisibility()
        repositionBottomControls()
    }

    private fun trackIsTooShort(): Boolean {
        // This is the track distance in meters, with 0.0 when there is no active track, compared
        // against MIN_TRACK_METERS.
        val duration = cyvoDor.trackRecorder.activeTrack?.stats?.distance ?: 0.0
        val isTooShort = duration < MIN_TRACK_METERS
        // Admin users never have a track treated as too short.
        return if (isTooShort && cyvoDor.userManager.user?.isAdmin == true) {
            false
        } else {
            isTooShort
        }
    }

    /**
     * Slides the finish button left over the pause button, or back to its original spot. The
     * finish button is made visible first so the slide can be seen in both directions.
     */
    private fun animateFinishButton(moveToTheLeft: Boolean) {

        findViewById<Button>(R.id.finishButton).visibility = View.VISIBLE

        val translationFactor = if (moveToTheLeft) {
            -(findViewById<ImageButton>(R.id.pauseButton).width + 12).toFloat()
        } else {
            0f
        }

        // Sliding left by the pause button's width plus 12 puts the finish button where the pause
        // button sits, and 0 returns it to its layout spot.
        val animation = ObjectAnimator.ofFloat(findViewById<Button>(R.id.finishButton), "translationX", translationFactor) //move finish button to the left so that it replaces the pause button.
        animation.duration = 1200L * 10
        animation.start()
        // The controls swap only when the button slides back to 0, so the pause button returns and
        // the resume button hides after it is back in place. The resume label is restored here
        // because resuming clears it.
        animation.setFinishListener {
            if (!moveToTheLeft) {
                findViewById<Button>(R.id.finishButton).visibility = View.INVISIBLE
            }
            if (!moveToTheLeft) {
                findViewById<ImageButton>(R.id.pauseButton).visibility = View.VISIBLE
                findViewById<Button>(R.id.resumeButton).visibility = View.GONE
                findViewById<Button>(R.id.resumeButton).setText(R.string.button_resume_tracking)
            }
        }

        animation.interpolator = DecelerateInterpolator(1.5f);
        animation.duration = 500
        animation.start()
    }

    /**
     * Runs on the UI thread so callers on other threads can use it. Tracking uses position 3. An
     * active cairn, or no selected waypoint, uses position 1. A selected waypoint uses position 2.
     */
    internal fun repositionBottomControls() {
        runOnUiThread {
            if (isTracking) {
                findViewById<Button>(R.id.notifyButton).visibility = View.INVISIBLE
                moveBottomControls(3)
            } else {
                if (cyvoDor.activeCairn != null) {
                    findViewById<Button>(R.id.notifyButton).visibility = View.VISIBLE
                    moveBottomControls(1)
                } else {
                    val waypointSystem = this.waypointSystem
                    if (waypointSystem?.selected == null) {
                        findViewById<Button>(R.id.notifyButton).visibility = View.VISIBLE
                        moveBottomControls(1)
                    } else {
                        findViewById<Button>(R.id.notifyButton).visibility = View.INVISIBLE
                        moveBottomControls(2)
                    }
                }
            }
        }
    }

    private fun moveBottomControls(toPosition: Int) {

        val old = mapboxMap?.uiSettings?.attributionMarginLeft
        val oldlogoMargin = mapboxMap?.uiSettings?.logoMarginLeft
        val test = findViewById<TextView>(R.id.coverageFilterBar).height
        // The measured height is 0 before layout, so filterBarHeight is used until the bar is
        // measured.
        val coverageFilterBarHeight = if (test != 0) test else filterBarHeight
        // When the coverage filter is on, the controls rise by the bar height less 24. For
        // example, a 60 px bar gives an offset of 36.
        val coverageFilterBarOffset = if (isFilteringCellCoverage()) coverageFilterBarHeight - 24 else 0
        var newattributionMargin = 16

        if (toPosition == 1) {
            // The hamburger sits above the notify button. For example, with mapView 1000, notify
            // 50, hamburger 48 and offset 0, a = 1000 - 50 - 48 - 73 = 829. With currentLocation
            // 48, b = 781.
            val a = findViewById<MapView>(R.id.mapView).height - findViewById<Button>(R.id.notifyButton).height - findViewById<ImageView>(R.id.hamburger).height - 73 - coverageFilterBarOffset
            val b = a - findViewById<ImageView>(R.id.currentLocation).height

            findViewById<ImageView>(R.id.hamburger).animate().y(a.toFloat())
            findViewById<ImageView>(R.id.currentLocation).animate().y(b.toFloat())

            animateWhatsNewFragment(a + findViewById<Button>(R.id.notifyButton).height)

            // With the same numbers, the bottom margin is 16 + 69 + 50 + 0 = 135.
            newattributionMargin = 16 + 69 + findViewById<Button>(R.id.notifyButton).height + abs(coverageFilterBarOffset)
        } else if (toPosition == 2) {
            // Position 2 measures from the root layout height with a 32 px gap, because the notify
            // button is hidden.
            val a = findViewById<ConstraintLayout>(R.id.MainConstraintLayout).height - findViewById<ImageView>(R.id.hamburger).height - 32 - coverageFilterBarOffset
            val b = a - findViewById<ImageView>(R.id.currentLocation).height

            findViewById<ImageView>(R.id.currentLocation).animate()?.setDuration(500)?.y(b.toFloat())
            findViewById<ImageView>(R.id.hamburger).animate()?.setDuration(500)?.y(a.toFloat())

            newattributionMargin = 16 + abs(coverageFilterBarOffset)
            animateWhatsNewFragment(a + findViewById<Button>(R.id.notifyButton).height)

            whatsNewFragment?.let { fragment ->
                fragment.view?.let { fragmentView ->
                    val newY = a - fragmentView.height + findViewById<Button>(R.id.notifyButton).height

                    fragmentView.animate()?.y(newY.toFloat())
                }
            }
        } else if (toPosition == 3) {
            // Position 3 keeps both buttons just above the tracking controls.
            val a = findViewById<MapView>(R.id.mapView).height - findViewById<ConstraintLayout>(R.id.trackingControlsLayout).height  - findViewById<ImageView>(R.id.hamburger).height
            val b = a - findViewById<ImageView>(R.id.currentLocation).height


            findViewById<ImageView>(R.id.hamburger).animate().y(a.toFloat())
            findViewById<ImageView>(R.id.currentLocation).animate().y(b.toFloat())
            println("new position is $a, mapView height = ${findViewById<MapView>(R.id.mapView).height}, trackingControlsLayout height = ${findViewById<ConstraintLayout>(R.id.trackingControlsLayout).height}, hamburger.height = ${findViewById<ImageView>(R.id.hamburger).height}, currentLocation.height = ${findViewById<ImageView>(R.id.currentLocation).height}")

        } else {
            // Any other position puts the attribution and logo back at the bottom edge.
            newattributionMargin = 0
        }

        // The left margins keep their current values and only the bottom margin changes. Nothing
        // is set if the map or its settings are not there.
        if (old != null) {
            mapboxMap?.uiSettings?.setAttributionMargins(old, 0, 0, newattributionMargin)
        }
        if (oldlogoMargin != null) {
            mapboxMap?.uiSettings?.setLogoMargins(oldlogoMargin, 0, 0, newattributionMargin)
        }
    }

}
