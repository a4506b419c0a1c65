/*
 * Arms exact wake-up alarms that later broadcast to the three notification receivers, and takes
 * every time from the active cairn. Each schedule method derives a fire time and passes it to
 * scheduleNotification, which drops times already past. The boot handler in the receiver base
 * calls all three again after a restart.
 */
package com.cyvodor.cairn

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.cyvodor.cairn.models.PreStartCairnManager
import com.cyvodor.cairn.util.cyvoDor
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator
import com.luckycatlabs.sunrisesunset.dto.Location

import java.util.Calendar

class NotificationScheduler{
    companion object {
        fun scheduleDueSoonNotification(context: Context) {
            val notificationIntent = Intent(context, NotificationDueSoonReceiver::class.java)

            // Fifteen minutes is 900,000 ms, so a check-in at 18:00 gives an alarm at 17:45. With
            // no active cairn no alarm is set.
            val fifteenMinutesInMillis = (1000 * 60 * 15).toLong()
            val fifteenMinutesBeforeTrailStartTimeInMillis = context.cyvoDor.activeCairn?.checkInDateMs?.minus(
                fifteenMinutesInMillis
            );
            if (fifteenMinutesBeforeTrailStartTimeInMillis != null) {
                scheduleNotification(
                    notificationIntent,
                    fifteenMinutesBeforeTrailStartTimeInMillis,
                    context
                )
            }
        }

        fun schedulePendingStartOverdueNotification(context: Context) {
            val notificationIntent = Intent(context, NotificationPendingStartOverdueReceiver::class.java)
            // Fires at the check-in time itself, with no offset.
            val alertTimeInMillis = context.cyvoDor.activeCairn?.checkInDateMs
            if (alertTimeInMillis != null) {
                scheduleNotification(
                        notificationIntent,
                        alertTimeInMillis,
                        context
                )
            }
        }

        fun scheduleSunsetNotification(context: Context) {
            val notificationIntent = Intent(context, NotificationSunsetReceiver::class.java)
            val destinationLatLng = context.cyvoDor.activeCairn?.destination?.latLng;
            if (destinationLatLng != null) {
                val location =
                    Location(destinationLatLng.latitude, destinationLatLng.longitude)

                val timeZone = Calendar.getInstance().timeZone
                val calculator = SunriseSunsetCalculator(location, timeZone)

                // Only the check-in date is read from here. The location comes from the active
                // cairn, so this branch runs only when one exists.
                val preStartCairn = context.cyvoDor.activeCairn ?: PreStartCairnManager.preStartCairn;

                // Sunset is computed at the destination for the cairn's check-in date, in the
                // device's time zone (the draft is already cleared when a start schedules this).
                val officialSunset: Calendar = calculator.getOfficialSunsetCalendarForDate(preStartCairn.checkInDate)
                // Two hours is 7,200,000 ms, so a sunset at 19:30 gives an alarm at 17:30.
                val twoHoursBeforeSunsetInMillis = (officialSunset.timeInMillis - (1000 * 60 * 60 * 2).toLong());
                scheduleNotification(notificationIntent, twoHoursBeforeSunsetInMillis, context)
            }
        }

        fun scheduleNotification(notificationIntent: Intent, notificationFireTime: Long, context: Context) {

            val alarmManager =
                context.getSystemService(Context.ALARM_SERVICE) as AlarmManager;
            // Request code 0 is shared, but each receiver class gives a different intent, so the
            // three alarms stay separate. Scheduling the same receiver again updates its existing
            // PendingIntent, and setExact replaces that alarm.
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT
            )
            val calendar = Calendar.getInstance()
            // A time at or before now is skipped, not fired at once, so a boot after the moment
            // has passed schedules nothing for it.
            if(notificationFireTime > calendar.timeInMillis) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, notificationFireTime, pendingIntent);
            }
        }
    }
}
