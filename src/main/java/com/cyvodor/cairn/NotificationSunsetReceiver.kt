/*
 * Builds the sunset warning posted two hours before sunset, giving the sunset time at the active
 * cairn's destination. The shown time is recomputed when the alarm fires, for the current date in
 * the device time zone, rather than taken from the scheduled value. It uses the trail alerts
 * channel and ID 2000, and a tap opens MainActivity.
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
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator
import com.luckycatlabs.sunrisesunset.dto.Location

import java.text.DateFormat
import java.util.Calendar
import java.util.Locale

class NotificationSunsetReceiver() : NotificationBroadcastReceiverBase() {

    override fun getNotificationChannelId(): String {
        return CairnNotificationManager.trailAlertsChannelID
    }

    override fun getNotificationId() = 2000

    @TargetApi(Build.VERSION_CODES.O)
    override fun createNotification(context: Context): Notification {
        val destinationLatLng = context.cyvoDor.activeCairn?.destination?.latLng
        val destinationString: String
        if (destinationLatLng != null) {
            val location =
                Location(destinationLatLng.latitude, destinationLatLng.longitude)

            val timeZone = Calendar.getInstance().timeZone
            val calculator = SunriseSunsetCalculator(location, timeZone)

            val currentDateCalendar = Calendar.getInstance()

            // currentDateCalendar is now, so the sunset shown is for the day the alarm fires,
            // which can differ from the check-in date the scheduler used.
            val officialSunset: Calendar = calculator.getOfficialSunsetCalendarForDate(currentDateCalendar)
            // Uses the short time style of the default locale, lowercased, so a 7:30 PM sunset
            // reads "at 7:30 pm" in a US English locale.
            destinationString = "at ${DateFormat.getTimeInstance(DateFormat.SHORT).format(officialSunset.time).toLowerCase(
                Locale.getDefault()
            )}"
        } else {
            // Without a destination the text is a single space, leaving only the title to carry
            // the message.
            destinationString = " "
        }

        val title = "Sunset is in two hours"
        val text = destinationString
        val notificationIntent = Intent(context, MainActivity::class.java)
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
