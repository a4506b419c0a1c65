/*
 * Builds the alert that fires 15 minutes before the active cairn's check-in time, naming the
 * destination when it has one, with a tap that opens MainActivity. It posts on the trail alerts
 * channel under ID 1000.
 */
package com.cyvodor.cairn

import android.annotation.TargetApi
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import com.cyvodor.cairn.util.CairnNotificationManager
import com.cyvodor.cairn.util.cyvoDor

class NotificationDueSoonReceiver() : NotificationBroadcastReceiverBase() {

    override fun getNotificationChannelId(): String {
        return CairnNotificationManager.trailAlertsChannelID
    }

    override fun getNotificationId() = 1000

    @TargetApi(Build.VERSION_CODES.O)
    override fun createNotification(context: Context): Notification {
        val destination = context.cyvoDor.activeCairn?.destination;
        // With no active cairn, no destination or a blank name, the text stays empty and only the
        // title shows. A destination named Summit gives "from Summit".
        var destinationString = ""
        if(!destination?.name.isNullOrEmpty()) {
            destinationString = "from ${destination?.name}"
        }
        val title = "You're due back in 15 minutes"
        val text = destinationString
        val notificationIntent = Intent(context, MainActivity::class.java)
        // Request code and flags are both 0 and the intent carries no extras, so a tap just brings
        // up MainActivity.
        val pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0)

        val builder = getNotificationBuilder(
            context,
            getNotificationChannelId()
        )
        builder.setContentIntent(pendingIntent)
            .setWhen(System.currentTimeMillis())
            .setContentTitle(title)
            .setContentText(text)
            .setShowWhen(true)
        return builder.build()
    }

}
