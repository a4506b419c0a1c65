/*
 * When the inherited mobile-data check fails, passes the mobile-data-off prompt texts,
 * mobileDataNotificationID and the callback to fireNotification; cancelNotification clears that
 * same ID through NotificationManager.
 */
package com.cyvodor.cairn

import android.app.NotificationManager
import android.content.Context

class MobileDataOnForCairn : MobileDataEnabled() {

    /**
     * Because this is a var, changing it after firing makes cancelNotification target the new ID.
     */
    var mobileDataNotificationID = 1005

    override fun takeActionWhenNotEnabled(context: Context, callback: (DeviceState) -> Unit) {
        fireNotification(context.getString(R.string.prompt_mobile_data_is_off),
                context.getString(R.string.prompt_no_location_updates_while_off),
                mobileDataNotificationID, context, callback)
    }

    override fun cancelNotification(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(mobileDataNotificationID)
    }

}
