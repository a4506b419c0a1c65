/*
 * Posts one notification when an alarm broadcast arrives, and leaves each subclass to build the
 * content and pick the channel and ID. onReceive treats intents in two ways. An intent with any
 * action is handled only as a boot event, which re-arms the scheduler's alarms. An action-less
 * intent, which is what the scheduler's explicit broadcasts carry, creates both channels, builds
 * the notification and posts it. The shared builder gives every subclass the same small icon and
 * accent color.
 */
package com.cyvodor.cairn

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.content.ContextCompat

import com.cyvodor.cairn.util.CairnNotificationManager
import com.cyvodor.cairn.util.cyvoDor

abstract class NotificationBroadcastReceiverBase : BroadcastReceiver() {
    /**
     * Both fields are assigned in onReceive; notification is set only on the posting path, never
     * on the boot path.
     */
    lateinit var notificationManager: NotificationManager
    lateinit var notification: Notification

    override fun onReceive(context: Context, intent: Intent) {
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager;

        // An intent with any action returns before anything is posted. Only the boot action does
        // work, and only while an active cairn exists, since every scheduled time is read from it.
        if (intent.action != null) {
            if (Intent.ACTION_BOOT_COMPLETED == intent.action) {
                if(context.cyvoDor.activeCairn != null) {
                    NotificationScheduler.scheduleSunsetNotification(context)
                    NotificationScheduler.scheduleDueSoonNotification(context)
                    NotificationScheduler.schedulePendingStartOverdueNotification(context)
                }
            }
            return
        }

        // Both channels are created before notify on every receipt, whichever one the subclass
        // posts to.
        CairnNotificationManager.createTrailAlertsChannel(context)
        CairnNotificationManager.createTripAlertsChannel(context)

        notification = createNotification(context)

        // The ID is fixed per subclass, so a new alert of the same kind replaces the earlier one
        // instead of stacking.
        val notificationId = getNotificationId()
        notificationManager.notify(notificationId, notification)
    }

    abstract fun createNotification(context: Context):Notification

    abstract fun getNotificationChannelId(): String

    abstract fun getNotificationId(): Int

    @TargetApi(Build.VERSION_CODES.O)
    fun getNotificationBuilder(context: Context, channelId: String):
            Notification.Builder {
        // Before API 26 the channel ID is dropped, because the two-argument builder constructor
        // exists only from that level.
        val builder = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, channelId).setColorized(false) else Notification.Builder(context)


        return builder.setSmallIcon(R.drawable.cairn_logo_icon)
            .setColor(ContextCompat.getColor(context, R.color.cairnGreen))
    }
}
