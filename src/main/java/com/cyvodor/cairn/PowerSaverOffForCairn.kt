/*
 * A DevicePowerSaverOff subclass whose takeActionWhenNotEnabled posts a notification with
 * resource-string title and body under a fixed id, and whose cancelNotification removes that id
 * through NotificationManager.
 */
package com.cyvodor.cairn

import android.app.NotificationManager
import android.content.Context

class PowerSaverOffForCairn : DevicePowerSaverOff() {
    /**
     * Used for both posting and cancelling, so cancel removes exactly the notification this class
     * fired.
     */
    val powerSaverNotificationID = 1001

    override fun takeActionWhenNotEnabled(context: Context, callback: (DeviceState) -> Unit) {
        val powerSaverTitle = context.getString(R.string.notification_power_saver)
        val powerSaverBody = context.getString(R.string.prompt_few_location_updates)
        fireNotification(powerSaverTitle, powerSaverBody, powerSaverNotificationID, context, callback)
    }

    override fun cancelNotification(context: Context) {
        val manager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(powerSaverNotificationID)
    }
}
