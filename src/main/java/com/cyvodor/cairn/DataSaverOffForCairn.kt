/*
 * Concrete Data Saver check that posts a notification when background data is restricted and
 * cancels it later using the same ID.
 */
package com.cyvodor.cairn

import android.app.NotificationManager
import android.content.Context

class DataSaverOffForCairn : DataSaverOff() {
    /**
     * Posting and cancelling both use this ID, so changing it between calls would leave the
     * earlier notification showing.
     */
    var dataSaverNotificationID = 1003
    /**
     * The callback is handed on to fireNotification unchanged.
     */
    protected override fun takeActionWhenNotEnabled(context: Context, callback: (state: DeviceState) -> Unit) {
        val title: String = context.getString(R.string.notification_data_saver_is_enabled)
        val message: String = context.getString(R.string.notification_turn_setting_on)
        fireNotification(title, message, dataSaverNotificationID, context, callback)
    }

    override fun cancelNotification(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(dataSaverNotificationID)
    }

}
