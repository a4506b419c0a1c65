/*
 * Base for device conditions that the app checks, such as location or power settings. Subclasses
 * report isEnabled and decide what happens when the condition is off. verifyEnabledState reports
 * Enabled at once when the check passes; otherwise it hands off to takeActionWhenNotEnabled.
 * Subclasses can answer through the shared helpers. fireNotification posts an alert and reports
 * Disabled. promptToEnableWithGoToSettingsButton shows a dialog and reports later, when the user
 * chooses. Either way, the outcome reaches the same status callback.
 */
package com.cyvodor.cairn

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.cyvodor.cairn.util.CairnNotificationManager
import com.google.android.material.snackbar.Snackbar

abstract class DeviceService {

    abstract fun getName(): String

    /**
     * Defaults to false unless a subclass overrides it.
     */
    open val isRequired: Boolean get() = false

    abstract fun isEnabled(context: Context): Boolean
    abstract fun enable(context: Context)

    /**
     * The callback may run right away or later, for example from a dialog button click.
     */
    fun verifyEnabledState(context: Context, statusCallback: (DeviceState) -> Unit) {

        if (isEnabled(context)) {

            statusCallback(DeviceState.Enabled)

        } else {

            takeActionWhenNotEnabled(context, statusCallback)
        }
    }

    /**
     * Runs the block only on an Enabled result. Disabled, UserSentAway and any other state are
     * ignored, so sending the user to settings does not trigger it.
     */
    fun doIfEnabledAfterPrompt(context: Context, enabledCallback: () -> Unit) {

        verifyEnabledState(context) {

            when (it) {

                DeviceState.Enabled -> enabledCallback()
                else -> {}
            }
        }
    }

    protected abstract fun takeActionWhenNotEnabled(context: Context, callback: (DeviceState) -> Unit)

    /**
     * The default of null leaves the notification with no tap action.
     */
    open fun getIntentToEnableIfThereIsOne(context: Context): Intent? = null

    protected fun fireNotification(title: String,
                                   message: String,
                                   notificationId: Int,
                                   context: Context,
                                   callback: (DeviceState) -> Unit) {

        val intentToEnable = getIntentToEnableIfThereIsOne(context)

        // The channel has to exist before notify on Android versions that use notification
        // channels, or the alert is not shown.
        CairnNotificationManager.createDeviceServicesAlertsChannel(context)

        val notificationBuilder = NotificationCompat.Builder(
                context, CairnNotificationManager.deviceServicesAlertsChannelID)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.cairn_logo_icon)
                .setColorized(false)
                .setColor(ContextCompat.getColor(context, R.color.cairnGreen))
                .setOnlyAlertOnce(true)
                .setStyle(NotificationCompat.BigTextStyle())

        notificationBuilder.apply {

            intentToEnable?.run {

                // filling the TaskStackBuilder for Back button navigation
                val resultPendingIntent = TaskStackBuilder.create(context).run {

                    addNextIntentWithParentStack(intentToEnable)

                    // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and
                    // replaces its extras with the latest ones.
                    getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
                }

                setContentIntent(resultPendingIntent)
            }
        }

        val notification = notificationBuilder.build()

        val notManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Posting again with the same notificationId replaces the earlier alert. Together with
        // setOnlyAlertOnce, the replacement does not alert again.
        notManager.notify(notificationId, notification)

        // Reports Disabled right after posting, without waiting for the user to act on the
        // notification.
        callback(DeviceState.Disabled)
    }

    protected fun promptToEnableWithGoToSettingsButton(
            title: String,
            message: String,
            context: Context,
            callback: (DeviceState) -> Unit) {

        // The dialog needs a context that has a window, such as an Activity.
        val dialog = Dialog(context)

        dialog.setContentView(R.layout.cairn_alert_layout)

        dialog.findViewById<TextView>(R.id.title).text = title

        dialog.findViewById<TextView>(R.id.message).text = message

        dialog.findViewById<Button>(R.id.button1).setText(R.string.button_go_to_settings)

        dialog.findViewById<Button>(R.id.button1).setOnClickListener {

            dialog.dismiss()

            // The callback learns that the user is leaving before enable opens the settings
            // screen.
            callback(DeviceState.UserSentAway)

            enable(context)
        }

        dialog.findViewById<Button>(R.id.button2).setText(R.string.dialog_cancel)

        dialog.findViewById<Button>(R.id.button2).setOnClickListener {

            dialog.dismiss()

            callback(DeviceState.Disabled)
        }

        // Covers back presses and outside touches. The buttons call dismiss, which does not fire
        // this listener, so each path reports only once.
        dialog.setOnCancelListener {

            callback(DeviceState.Disabled)
        }

        // Hides the third button, so the dialog offers only two choices.
        dialog.findViewById<LinearLayout>(R.id.button3Layout).visibility = View.GONE

        dialog.show()
    }

    protected fun yesNowShowSnackbar(message: String, context: Context) {

        // The context must be an Activity, or the cast throws.
        Snackbar.make((context as Activity).findViewById(android.R.id.content),
                      message,
                      Snackbar.LENGTH_LONG).show()
    }

    abstract fun cancelNotification(context: Context)
}
