/*
 * Posts a notification warning that airplane mode is on, with a button to change the setting, and
 * cancels it later. Both steps use airplaneModeNotificationID, so changing that field between the
 * two calls leaves the first notification showing.
 */
package com.cyvodor.cairn

import android.app.NotificationManager
import android.content.Context

class AirplaneModeOffForCairn : AirplaneModeOff() {
    var airplaneModeNotificationID = 1004

    override fun takeActionWhenNotEnabled(context: Context, callback: (newState: DeviceState) -> Unit) {
        val notificationText = context.getString(R.string.notification_airplane_mode_on)
        val notificationButtonText = context.getString(R.string.notification_turn_setting_on)
        fireNotification(notificationText, notificationButtonText, airplaneModeNotificationID, context, callback)
    }

    override fun cancelNotification(context: Context) {
        (context.getSystemService(
            Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(airplaneModeNotificationID
        )
    }
}
