package com.cyvodor.cairn

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.cyvodor.cairn.models.NotificationCairn
import com.cyvodor.cairn.models.SafetyContact
import com.cyvodor.cairn.util.CairnDotsManager
import com.cyvodor.cairn.util.CairnNotificationManager
import com.cyvodor.cairn.util.airplaneModeOn
import com.cyvodor.cairn.util.cyvoDor
import com.cyvodor.cairn.util.hasInternet
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.plugins.offline.offline.OfflineDownloadChangeListener
import com.squareup.phrase.Phrase

/**
 * Screen that starts, ends and cancels a Cairn. It gets end and pending-start results through the
 * delegate callbacks and shows the matching dialogs.
 */
class MainActivity : AppCompatActivity(), OfflineDownloadChangeListener, PermissionsListener,
    RouteChangeListener,
    WaypointFragmentDelegate,
    CellCoverageFragmentDelegate,
    SavePinFragmentDelegate,
    CairnStateChangeDelegate
{
    var endCairnResponseHandler: EndCairnResponseHandlerManager? = null

    private var showEndTripSpinner = false

    fun onCLickCancelElevationDetails(view: View) {
        val layout = findViewById<ConstraintLayout>(R.id.elevationDetails)
        layout.visibility = View.GONE
    }

    // A Cairn already pending end gets its own options dialog. Without internet the end can only
    // be queued as pending, and only an online device gets the normal confirmation.
    fun promptEndCairn() {
        whatsNewFragment?.hide()
        // Checked before connectivity, so a pending-end trip never re-enters the offline prompt.
        if (cyvoDor.getActiveCairnState() == CairnState.PendingEnd) {
            showPendingEndTripOptionsDialog()
        }
        else if (!this.hasInternet) {
            promptPendingEndTrip()
        }
        else {
            showConfirmationDialog(R.string.end_cairn_confirmation_title, this)
        }
    }

    // User is trying to cancel an active Cairn that is pending start
    fun promptCancelPendingStart() {
        whatsNewFragment?.hide()
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.cairn_alert_layout)
        dialog.findViewById<TextView>(R.id.title).setText(R.string.cancel_trip)
        val message = dialog.findViewById<TextView>(R.id.message)
        message.visibility = View.GONE
        dialog.findViewById<Button>(R.id.button1).setText(R.string.cancel_trip_button)
        dialog.findViewById<Button>(R.id.button1).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    // End the Cairn and cancel the overdue alert
                    val cairn = cyvoDor.getActiveCairn()
                    // If no Cairn is active any more, nothing is ended, but the success alert
                    // still shows.
                    if (cairn != null) {
                        cyvoDor.endCairn(null)
                        CairnNotificationManager.cancelPendingStartOverdueNotification(this@MainActivity)
                        resetAfterEndTrip(cairn)
                        cyvoDor.logEvent(
                            "Cairn Activity",
                            "Cancel Cairn",
                            "Pending"
                        )
                    }
                    dialog.dismiss()
                    // An empty message makes showAlert hide the message view.
                    showAlert(
                        getString(R.string.pending_start_cancel_success),
                        "",
                        this@MainActivity
                    )
                }
            }
        )
        dialog.findViewById<Button>(R.id.button2).setText(R.string.button_no)
        dialog.findViewById<Button>(R.id.button2).setOnClickListener {
            dialog.dismiss()
        }
        val layout = dialog.findViewById<LinearLayout>(R.id.button3Layout)
        layout.visibility = View.GONE
        dialog.show()
    }

    // With an active Cairn this button cancels a pending start or ends the trip. Without one it
    // opens a fresh search.
    fun onClickNotifyButton(view: View) {
        whatsNewFragment?.hide()
        if (cyvoDor.getActiveCairn() != null) {
            if (cyvoDor.getActiveCairnState() == CairnState.PendingStart) {
                promptCancelPendingStart()
            }
            else {
                promptEndCairn()
            }
        }
        else {
            clearSearchText()
            deselectWaypoint()
            onClickSearchView(view)
        }
    }

    // Shows the airplane-mode wording only when airplane mode is on and there is no connection.
    // The return value is the connectivity alone, not whether an alert was shown.
    private fun hasInternetConnection() : Boolean {
        if (this.airplaneModeOn && !this.hasInternet) {
            showAlert(R.string.error_airplane_mode_title,
                R.string.error_no_internet, this)
        }
        else if (!this.hasInternet) {
            showAlert(R.string.error_no_internet_title,
                R.string.error_no_internet, this)
        }
        return this.hasInternet
    }

    private fun showAlert(errorTitle: Int, errorMessage: Int, context: Context) {
        val title = context.getString(errorTitle)
        val message = context.getString(errorMessage)
        showAlert(title, message, context)
    }

    private fun showAlert(title: String, message: String, context: Context) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.cairn_alert_layout)
        dialog.findViewById<TextView>(R.id.title).text = title
        // An empty message hides the view instead of leaving a blank gap.
        if (message == "") {
            val message = dialog.findViewById<TextView>(R.id.message)
            message.visibility = View.GONE
        }
        else{
            dialog.findViewById<TextView>(R.id.message).text = message
        }
        dialog.findViewById<Button>(R.id.button1).setText(R.string.dialog_OK)
        dialog.findViewById<Button>(R.id.button1).setOnClickListener {
            dialog.dismiss()
        }
        val button2Layout = dialog.findViewById<LinearLayout>(R.id.button2Layout)
        button2Layout.visibility = View.GONE
        val button3Layout = dialog.findViewById<LinearLayout>(R.id.button3Layout)
        button3Layout.visibility = View.GONE
        dialog.show()
    }

    // Without internet the user is offered to end the trip as pending
    private fun promptPendingEndTrip() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.cairn_alert_layout)
        dialog.findViewById<TextView>(R.id.title).setText(R.string.pending_end_trip_title)
        dialog.findViewById<TextView>(R.id.message).text = getString(R.string.pending_end_trip_message)
        dialog.findViewById<Button>(R.id.button1).setText(R.string.pending_end_trip_start_pending_button)
        dialog.findViewById<Button>(R.id.button1).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    dialog.dismiss()
                    cyvoDor.endCairn(null)
                    cancelNotificationsRefreshUI()
                }
            }
        )
        dialog.findViewById<Button>(R.id.button2).setText(R.string.dialog_cancel)
        dialog.findViewById<Button>(R.id.button2).setOnClickListener {
            dialog.dismiss()
        }
        val layout = dialog.findViewById<LinearLayout>(R.id.button3Layout)
        layout.visibility = View.GONE
        dialog.show()
    }

    // Sends the end request and keeps the returned handler in endCairnResponseHandler. The
    // callback reads the active Cairn again on success, so it runs before that Cairn is cleared.
    private fun endCairn() {
        DebugLogger.logWithCairnIds("clicked end cairn", this)
        endCairnResponseHandler = cyvoDor.endCairn { success, message ->
            if (success) {
                val cairn = cyvoDor.getActiveCairn()
                if (cairn != null) {
                    showCongratsDialog(R.string.dialog_congrats_title, R.string.dialog_congrats, this)
                    launchSMS(cairn)
                    resetAfterEndTrip(cairn)
                }
            } else {
                // The timeout alert appears only while the end-trip spinner is flagged as showing.
                // Failures with no spinner just refresh the UI.
                if (showEndTripSpinner) {
                    showAlert(R.string.end_trip_timeout, R.string.end_trip_timeout_message, this)
                }
                cancelNotificationsRefreshUI()
            }
            // Runs on success and failure alike, so the spinner never stays up after a response.
            stopEndTripSpinner()
        }
    }

    // Shown when a pending start goes through. It returns without a dialog if there is no active
    // Cairn, and the dialog cannot be dismissed by back or outside touch, only by OK.
    private fun pendingCairnStarted() {
        cyvoDor.getActiveCairn()?.let { cairn ->
            val pendingCairnAlert = Dialog(this)
            pendingCairnAlert.setContentView(R.layout.cairn_alert_layout)
            pendingCairnAlert.setCancelable(false)
            pendingCairnAlert.findViewById<TextView>(R.id.title).text =
                getString(R.string.pending_start_confirmed_trip)
            if (!cairn.overdueOnly) {
                // With more than one contact the message names the safety circle. Otherwise it
                // uses the first contact, so this branch expects at least one contact; with an
                // empty list the [0] index throws.
                if (cairn.safetyContacts.size > 1) {
                    val formattedString = Phrase.from(resources, R.string.pending_start_confirmed)
                        .put("contact", getString(R.string.your_safety_circle))
                        .format()
                        .toString()
                    pendingCairnAlert.findViewById<TextView>(R.id.message).text =
                        formattedString
                } else {
                    val formattedString = Phrase.from(resources, R.string.pending_start_confirmed)
                        .put("contact", cairn.safetyContacts[0].displayName)
                        .format()
                        .toString()
                    pendingCairnAlert.findViewById<TextView>(R.id.message).text =
                        formattedString
                }
            } else {
                pendingCairnAlert.findViewById<TextView>(R.id.message).visibility =
                    View.GONE
            }
            pendingCairnAlert.findViewById<Button>(R.id.button1).setText(R.string.dialog_OK)
            pendingCairnAlert.findViewById<Button>(R.id.button1).setOnClickListener {
                pendingCairnAlert.dismiss()
            }
            val layout = pendingCairnAlert.findViewById<LinearLayout>(R.id.button2Layout)
            layout.visibility = View.GONE
            val button3Layout =
                pendingCairnAlert.findViewById<LinearLayout>(R.id.button3Layout)
            button3Layout.visibility = View.GONE
            pendingCairnAlert.show()
        }
    }

    // Runs once a delayed end succeeds. The active Cairn is captured here because
    // resetAfterEndTrip needs it after the user taps OK.
    private fun pendingCairnEnded() {
        cyvoDor.getActiveCairn()?.let { cairn ->
            val pendingCairnAlert = Dialog(this)
            pendingCairnAlert.setContentView(R.layout.cairn_alert_layout)
            pendingCairnAlert.setCancelable(false)
            pendingCairnAlert.findViewById<TextView>(R.id.title).text =
                getString(R.string.pending_end_trip_trip_ended)
            // An overdue-only Cairn tells contacts only if it went overdue. Otherwise the message
            // is hidden and just the title shows.
            if (cairn.overdueOnly) {
                if (cairn.isOverdue) {
                    if (cairn.safetyContacts.size > 1) {
                        pendingCairnAlert.findViewById<TextView>(R.id.message).text =
                            getString(R.string.pending_end_trip_trip_ended_message_multiple)
                    } else {
                        // Single-contact path: reads safetyContacts[0], which throws if the list
                        // is empty.
                        val formattedString = Phrase.from(
                            resources, R.string.pending_end_trip_trip_ended_message
                        )
                            .put("contact", cairn.safetyContacts[0].displayName)
                            .format()
                            .toString()
                        pendingCairnAlert.findViewById<TextView>(R.id.message).text =
                            formattedString
                    }
                } else {
                    // If not overdue, we simply inform the user that the trip has ended
                    pendingCairnAlert.findViewById<TextView>(R.id.message).visibility =
                        View.GONE
                }
            } else if (cairn.safetyContacts.size > 1) {
                pendingCairnAlert.findViewById<TextView>(R.id.message).text =
                    getString(R.string.pending_end_trip_trip_ended_message_multiple)
            } else {
                // Same single-contact lookup for a Cairn that is not overdue-only, with the same
                // need for at least one contact.
                val formattedString = Phrase.from(
                    resources, R.string.pending_end_trip_trip_ended_message
                )
                    .put("contact", cairn.safetyContacts[0].displayName)
                    .format()
                    .toString()
                pendingCairnAlert.findViewById<TextView>(R.id.message).text =
                    formattedString
            }
            pendingCairnAlert.findViewById<Button>(R.id.button1).setText(R.string.dialog_OK)
            pendingCairnAlert.findViewById<Button>(R.id.button1).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Reset waits for the user to acknowledge, so the map and notify button
                        // stay in trip mode until then.
                        pendingCairnAlert.cancel()
                        resetAfterEndTrip(cairn)
                    }
                }
            )
            val layout = pendingCairnAlert.findViewById<LinearLayout>(R.id.button2Layout)
            layout.visibility = View.GONE
            val button3Layout =
                pendingCairnAlert.findViewById<LinearLayout>(R.id.button3Layout)
            button3Layout.visibility = View.GONE
            pendingCairnAlert.show()
        }
    }

    // Only contacts with a non-empty phone number are kept; the result may be empty.
    private fun getSMSSafetyContacts(cairn: NotificationCairn) : List<SafetyContact> {
        val smsContacts = mutableListOf<SafetyContact>()

        for (contact in cairn.safetyContacts) {
            if (contact.phoneNumber != "")
                smsContacts.add(contact)
        }
        return smsContacts
    }

    // May be called off the main thread, so the UI work is posted to it. The true return is the
    // only value this method ever gives back.
    override fun onDelayedEndCairnSuccess() : Boolean {
        // Update UI
        runOnUiThread(object : Runnable {
            override fun run() {
                stopEndTripSpinner()
                pendingCairnEnded()
            }
        })
        return true
    }

    // Posted to the UI thread for the same reason as the delayed end callback. It always returns
    // true.
    override fun onPendingStartCairnSuccess() : Boolean {
        runOnUiThread(object : Runnable {
            override fun run() {
                pendingCairnStarted()
            }
        })
        return true
    }

    // Shared cleanup after a trip ends or an end fails: refreshes waypoint options, cancels trip
    // and device-service notifications, then refreshes buttons.
    fun cancelNotificationsRefreshUI() {
        refreshWaypointOptionsView()
        cancelTripNotifications()
        cancelDeviceServiceNotifications()
        refreshButtonStates()
    }

    // The SMS is skipped only for an overdue-only Cairn that never went overdue, because its
    // contacts were not told of the trip.
    private fun launchSMS(completedCairn: NotificationCairn) {
        if (!completedCairn.overdueOnly || completedCairn.isOverdue) {
            val smsMessage = constructEndCairnSMSMessage(completedCairn)
            launchEndCairnSMSApp(smsMessage, completedCairn)
        }
    }

    // Also logs the check-in, which is why the completed Cairn is passed in.
    private fun resetAfterEndTrip(completedCairn: NotificationCairn) {
        setNotifyButtonToDefault()
        cancelNotificationsRefreshUI()
        CairnDotsManager.hideCairnDots(findViewById<MapView>(R.id.mapView))
        refreshWaypointOptionsView()
        DebugLogger.logWithCairnIds("Checked in", this)
        // With no destination the event label stays empty. With a destination named "Peak" it
        // becomes "Peak, Peak".
        var waypointName = ""
        if (completedCairn.destination != null) {
            val name = completedCairn.destination?.name
            waypointName = "$name, $name"
        }
        cyvoDor.logEvent(
            "Cairn Activity",
            "Check-in Cairn",
            waypointName
        )
    }
}
