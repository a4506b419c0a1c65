package com.cyvodor.cairn

import android.app.AlarmManager
import android.app.Dialog
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat

import com.cyvodor.cairn.models.NotificationCairn
import com.cyvodor.cairn.util.CairnNotificationManager
import com.cyvodor.cairn.util.CustomTypefaceSpan
import com.cyvodor.cairn.util.getCyvoDor
import com.cyvodor.cairn.util.getHasInternet
import com.cyvodor.cairn.util.getAsLatLng
import com.cyvodor.cairn.util.dueBackString
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.mapboxsdk.plugins.offline.offline.OfflineDownloadChangeListener
import com.squareup.phrase.Phrase

class MainActivity : AppCompatActivity(), OfflineDownloadChangeListener, PermissionsListener,
    RouteChangeListener, WaypointFragmentDelegate, CellCoverageFragmentDelegate, SavePinFragmentDelegate,
    CairnStateChangeDelegate {

    companion object {
        /**
         * Kept in the companion, so it is shared across MainActivity instances and survives the
         * activity being recreated.
         */
        private var routeSystem: RouteSystem? = null
    }

    private var waypointSystem: WaypointSystem? = null
    private var showEndTripSpinner: Boolean = false
    private lateinit var notifyButtonText: CharSequence
    private var userLocation: Location? = null

    /**
     * Uses one shared alert layout; unused second and third buttons are hidden in every dialog in
     * this class.
     */
    private fun launchEndCairnSMSApp(smsMessage: String?, cairn: NotificationCairn) {
        val smsIntent = Intent(Intent.ACTION_SENDTO)

        var contactPhoneNumbers = ""
        // Builds a comma-separated recipient list for the smsto: URI, e.g. "111,222,"; contacts
        // with an empty number are skipped and the trailing comma is left in place.
        for (contact in cairn.safetyContacts) {
            if (contact.phoneNumber != "") {
                contactPhoneNumbers += contact.phoneNumber + ","
            }
        }

        // With no contact holding a phone number there is no recipient, so no SMS app is opened
        // and no alert is shown.
        if (contactPhoneNumbers == "") return

        smsIntent.data = Uri.parse("smsto:$contactPhoneNumbers")
        smsIntent.putExtra("sms_body", smsMessage)
        // Asks the SMS app to close after sending so the user comes back here.
        smsIntent.putExtra("exit_on_sent", true)

        // ACTION_SENDTO throws when no installed app handles smsto:, so the failure is shown as an
        // alert instead of crashing.
        try {
            startActivity(smsIntent)
        } catch (e: ActivityNotFoundException) {
            // Show an alert if no app is available to send a message.
            val dialog = Dialog(this)
            dialog.setContentView(R.layout.cairn_alert_layout)
            val title = dialog.findViewById<View>(R.id.title) as TextView
            title.text = getString(R.string.no_sms_app_title)
            val message = dialog.findViewById<View>(R.id.message) as TextView
            message.text = getString(R.string.no_sms_app_cairn_ended)
            dialog.findViewById<View>(R.id.button1).setOnClickListener {
                dialog.dismiss()
            }
            (dialog.findViewById<View>(R.id.button1) as Button).setText(R.string.button_got_it)
            val dialogButton2Layout = dialog.findViewById<View>(R.id.button2Layout) as LinearLayout
            dialogButton2Layout.visibility = View.GONE

            val dialogButton3Layout = dialog.findViewById<View>(R.id.button3Layout) as LinearLayout
            dialogButton3Layout.visibility = View.GONE

            dialog.show()
        }

    }

    private fun constructEndCairnSMSMessage(cairn: NotificationCairn): String {
        return Phrase.from(this.resources, R.string.smsEndCairnMessage)
            .put("destination", cairn.destination?.name)
            .put("locate_url", cairn.getLocateUrl(this))
            .format()
            .toString()
    }

    private fun cancelDeviceServiceNotifications() {
        val deviceServicesGroup = DeviceServiceGroups.getCairnServices()
        DeviceServiceGroups.cancelNotifications(deviceServicesGroup, this)
    }

    // Cancels notifications at trip-end.
    private fun cancelTripNotifications() {
        cancelDueSoonNotification()
        // If there's no track being recorded, then the sunset notification can be cancelled.
        if (getCyvoDor(this).trackRecorder.state == TrackRecorderState.NoTrack) {
            cancelSunsetNotification()
        }
    }

    private fun cancelDueSoonNotification() {
        val dueSoonIntent = Intent(this, NotificationDueSoonReceiver().javaClass)
        cancelScheduledNotfication(dueSoonIntent)
    }

    private fun cancelSunsetNotification() {
        val sunsetIntent = Intent(this, NotificationSunsetReceiver().javaClass)
        cancelScheduledNotfication(sunsetIntent)
    }

    private fun cancelTrackingNotifications() {
        // While a cairn is active the sunset notification still belongs to the trip, so only
        // tracking that runs without one cancels it.
        if (getCyvoDor(this).activeCairn == null) {
            cancelSunsetNotification()
        }
        CairnNotificationManager.endDistanceNotifications(this)
    }

    private fun cancelScheduledNotfication(notificationIntent: Intent) {
        val cancelAlarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Request code 0 with the same receiver class rebuilds a PendingIntent that matches the
        // one used when the alarm was scheduled, which is what AlarmManager.cancel needs in order
        // to find it.
        val cancelPendingIntent = PendingIntent.getBroadcast(this,
            0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        cancelAlarmManager.cancel(cancelPendingIntent)
    }

    private fun toggleSpinnerVisibility(showSpinner: Boolean) {
        findViewById<Button>(R.id.notifyButton).isEnabled = !showSpinner

        if (showSpinner) {
            findViewById<ProgressBar>(R.id.endCairnSpinner).visibility = View.VISIBLE
            // Saves the current label so hiding the spinner can put it back; the button is blanked
            // so the spinner drawn over it is not hidden behind text.
            notifyButtonText = findViewById<Button>(R.id.notifyButton).text
            findViewById<Button>(R.id.notifyButton).text = ""
        } else {
            findViewById<Button>(R.id.notifyButton).text = notifyButtonText
            findViewById<ProgressBar>(R.id.endCairnSpinner).visibility = View.GONE
        }
    }

    private fun showCongratsDialog(dialogTitle: Int, dialogMessage: Int, context: Context) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.cairn_alert_layout)

        val title = dialog.findViewById<View>(R.id.title) as TextView
        title.setText(dialogTitle)

        val message = dialog.findViewById<View>(R.id.message) as TextView
        message.setText(dialogMessage)

        (dialog.findViewById<View>(R.id.button1) as Button).setText(R.string.dialog_OK)
        dialog.findViewById<View>(R.id.button1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.dismiss()
                // The rating prompt only comes after the user dismisses the congratulations
                // dialog.
                promptForRating()
            }
        })
        val dialogButton2Layout = dialog.findViewById<View>(R.id.button2Layout) as LinearLayout
        dialogButton2Layout.visibility = View.GONE

        val dialogButton3Layout = dialog.findViewById<View>(R.id.button3Layout) as LinearLayout
        dialogButton3Layout.visibility = View.GONE

        dialog.show()
    }

    private fun showPendingEndTripOptionsDialog() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.cairn_alert_layout)

        val title = dialog.findViewById<View>(R.id.title) as TextView
        title.setText(R.string.still_pending_end_trip_title)

        val message = dialog.findViewById<View>(R.id.message) as TextView
        message.text = getString(R.string.still_pending_end_trip_message)

        (dialog.findViewById<View>(R.id.button1) as Button).setText(R.string.dialog_OK)
        dialog.findViewById<View>(R.id.button1).setOnClickListener { dialog.dismiss() }
        // The "try now" button is only offered when there is internet, since retrying offline
        // would just leave the end pending again.
        if (getHasInternet(this)) {
            (dialog.findViewById<View>(R.id.button2) as Button).setText(
                R.string.still_pending_end_trip_try_now_button
            )
            dialog.findViewById<View>(R.id.button2).setOnClickListener {
                startEndTripSpinner()
                endCairn()
                dialog.dismiss()
            }
        } else {
            val dialogButton2Layout = dialog.findViewById<View>(R.id.button2Layout) as LinearLayout
            dialogButton2Layout.visibility = View.GONE
        }

        val dialogButton3Layout = dialog.findViewById<View>(R.id.button3Layout) as LinearLayout
        dialogButton3Layout.visibility = View.GONE

        dialog.show()
    }

    private fun showConfirmationDialog(dialogTitle: Int, context: Context) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.cairn_alert_layout)

        val title = dialog.findViewById<View>(R.id.title) as TextView
        title.setText(dialogTitle)

        val message = dialog.findViewById<View>(R.id.message) as TextView
        message.visibility = View.GONE

        (dialog.findViewById<View>(R.id.button1) as Button).setText(R.string.yep_end_trip)
        dialog.findViewById<View>(R.id.button1).setOnClickListener {
            // Without internet the end is queued as pending instead of being sent; in both cases
            // the spinner starts right after.
            if (!getHasInternet(this@MainActivity)) {
                promptPendingEndTrip()
            } else {
                endCairn()
            }
            startEndTripSpinner()
            dialog.dismiss()
        }

        (dialog.findViewById<View>(R.id.button2) as Button).setText(R.string.dialog_cancel)
        dialog.findViewById<View>(R.id.button2).setOnClickListener { dialog.dismiss() }

        val dialogButton3Layout = dialog.findViewById<View>(R.id.button3Layout) as LinearLayout
        dialogButton3Layout.visibility = View.GONE

        dialog.show()
    }

    private fun startEndTripSpinner() {
        showEndTripSpinner = true
        refreshButtonStates()
    }

    private fun stopEndTripSpinner() {
        showEndTripSpinner = false
        refreshButtonStates()
    }

    private fun refreshWaypointOptionsView() {
        // Nothing to refresh unless a waypoint is selected.
        if (waypointSystem?.selected == null) {
            return
        }
        // While the download-bounds controls are on screen the waypoint details are not refreshed,
        // so they do not cover that mode.
        if (!isSettingDownloadingMapBounds()) {
            val cairn = getCyvoDor(this).activeCairn
            waypointDetailsFragment?.updateAndShow(cairn, waypointSystem, routeSystem, userSettings.units,
                if (userLocation != null) userLocation!!.getAsLatLng() else null)
        }
    }

    internal fun isSettingDownloadingMapBounds(): Boolean {
        return findViewById<ConstraintLayout>(R.id.downloadMapControls).visibility == View.VISIBLE
    }

    private fun refreshButtonStates() {
        val activeCairn = getCyvoDor(this).activeCairn
        // Copied into a local before the button is rebuilt so the spinner state used below is the
        // one in effect when this refresh began.
        val showEndTripSpinner = showEndTripSpinner

        if (activeCairn != null) {
            // PendingStart and AwaitingStartResponse both show the pending-start button; every
            // other state with an active cairn is checked for PendingEnd first, then overdue, then
            // normal.
            if (getCyvoDor(this).activeCairnState != CairnState.PendingStart &&
                    getCyvoDor(this).activeCairnState != CairnState.AwaitingStartResponse) {
                // PendingEnd takes priority over overdue here; the overdue case for a pending end
                // is handled inside setNotifyButtonToPendingEnd.
                if (getCyvoDor(this).activeCairnState == CairnState.PendingEnd) {
                    setNotifyButtonToPendingEnd()
                } else if (activeCairn.isOverdue) {
                    setNotifyButtonToOverdue()
                } else {
                    setNotifyButtonToActiveCairn(activeCairn)
                }
            } else {
                setNotifyButtonToPendingStart()
            }
        } else {
            setNotifyButtonToDefault()
        }
        // Captures the freshly built label before toggleSpinnerVisibility runs, because showing
        // the spinner blanks the button text and hiding it restores whatever was saved here.
        notifyButtonText = findViewById<Button>(R.id.notifyButton).text
        toggleSpinnerVisibility(showEndTripSpinner)
    }

    private fun setNotifyButtonToDefault() {
        findViewById<Button>(R.id.notifyButton).text = getString(R.string.notify_my_safety_circle2)
        findViewById<Button>(R.id.notifyButton).setBackgroundResource(R.drawable.button_white)
    }

    private fun setNotifyButtonToActiveCairn(activeCairn: NotificationCairn) {
        repositionBottomControls()
        findViewById<Button>(R.id.notifyButton).text = styleButtonText(getString(R.string.button_end_trip),
            activeCairn.dueBackString(this))
        findViewById<Button>(R.id.notifyButton).setBackgroundResource(R.drawable.button_green_best)
    }

    private fun setNotifyButtonToOverdue() {
        repositionBottomControls()
        findViewById<Button>(R.id.notifyButton).text = styleButtonText(getString(R.string.button_end_trip),
            getString(R.string.button_overdue))
        findViewById<Button>(R.id.notifyButton).setBackgroundResource(R.drawable.button_red)
    }

    private fun setNotifyButtonToPendingStart() {
        repositionBottomControls()
        val activeCairn = getCyvoDor(this).activeCairn
        if (activeCairn != null && activeCairn.isOverdue) {
            findViewById<Button>(R.id.notifyButton).setBackgroundResource(R.drawable.button_red)
            findViewById<Button>(R.id.notifyButton).text = styleButtonText(
                getString(R.string.pending_start_trip_button),
                getString(R.string.pending_start_notification_overdue_title))
        } else {
            findViewById<Button>(R.id.notifyButton).setBackgroundResource(R.drawable.button_green_best)
            findViewById<Button>(R.id.notifyButton).text = styleButtonText(
                getString(R.string.pending_start_trip_button),
                getString(R.string.pending_start_trip_button_subtext))
        }
    }

    private fun setNotifyButtonToPendingEnd() {
        repositionBottomControls()
        val activeCairn = getCyvoDor(this).activeCairn
        if (activeCairn != null && activeCairn.isOverdue) {
            findViewById<Button>(R.id.notifyButton).setBackgroundResource(R.drawable.button_red)
            findViewById<Button>(R.id.notifyButton).text = styleButtonText(
                getString(R.string.button_overdue),
                getString(R.string.pending_end_trip_button_subtext))
        } else {
            findViewById<Button>(R.id.notifyButton).setBackgroundResource(R.drawable.button_green_best)
            findViewById<Button>(R.id.notifyButton).text = styleButtonText(
                getString(R.string.pending_end_trip_button),
                getString(R.string.pending_end_trip_button_subtext))
        }
    }

    /**
     * The two lines are joined by a newline, and the second line with its leading newline is drawn
     * in the light font at 90% size; e.g. "End trip" + "Due 5pm" gives a span from 8 to 16.
     */
    private fun styleButtonText(firstLine: String, secondLine: String): SpannableStringBuilder {
        val buttonText = SpannableStringBuilder("""$firstLine
$secondLine""")
        val nexaLightFont = ResourcesCompat.getFont(this, R.font.nexa_light)
        buttonText.setSpan(
            CustomTypefaceSpan(nexaLightFont),
            firstLine.length,
            buttonText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        buttonText.setSpan(
            RelativeSizeSpan(0.9f),
            firstLine.length,
            buttonText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return buttonText
    }
}
