/*
 * Builds the alert posted when the active cairn's check-in time arrives, with the title and
 * message taken from string resources and a tap that opens MainActivity. It uses the trip alerts
 * channel and ID 3000, which differs from the 1000 and 2000 of the other alerts, so none replaces
 * another.
 */
package com.cyvodor.cairn

import android.annotation.TargetApi
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import com.cyvodor.cairn.util.CairnNotificationManager

class NotificationPendingStartOverdueReceiver: NotificationBroadcastReceiverBase() {

    override fun getNotificationChannelId(): String {
        return CairnNotificationManager.tripAlertsChannelID
    }

    override fun getNotificationId() = 3000

    @TargetApi(Build.VERSION_CODES.O)
    override fun createNotification(context: Context): Notification {
        val title = context.getString(R.string.pending_start_notification_overdue_title)
        val text = context.getString(R.string.pending_start_notification_overdue_message)
        val notificationIntent = Intent(context, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0)

        val builder = getNotificationBuilder(
            context,
            getNotificationChannelId()
        )
        // setWhen stamps the build time, which is when the alarm fired, and setShowWhen makes that
        // time visible.
        builder.setContentIntent(pendingIntent)
            .setWhen(System.currentTimeMillis())
            .setContentTitle(title)
            .setContentText(text)
            .setShowWhen(true)
        return builder.build()
    }



}
