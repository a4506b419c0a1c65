/*
 * Handles GPS being off by posting a notification instead of prompting. The notification uses
 * string-resource title and text, and cancelNotification removes it again.
 */
package com.cyvodor.cairn

import android.app.NotificationManager
import android.content.Context

//Fires a notification when GPS is disabled while Cairn needs it
class GPSOnForCairn : DeviceLocation()
{
    override fun takeActionWhenNotEnabled(context: Context, callback : (DeviceState) -> Unit)
    {
        val title = context.getString(R.string.notification_gps_is_disabled)
        val description = context.getString(R.string.notification_gps_description)
        fireNotification(title, description, locationServicesNotificationID, context, callback)
    }

    override fun cancelNotification(context: Context)
    {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(locationServicesNotificationID)
    }

    /**
     * Posting and cancelling must use the same ID, otherwise the cancel misses the posted
     * notification.
     */
    var locationServicesNotificationID = 1002
}
