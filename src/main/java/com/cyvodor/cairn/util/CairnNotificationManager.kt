/*
 * Builds and posts the app's notifications: it registers channels, composes the ongoing status
 * notification for an active cairn or a track recording, posts one alert per whole kilometer or
 * mile travelled, and cancels a scheduled overdue alarm. All members sit in a companion object, so
 * callers use them statically with a Context. The distance alerts share state through the int
 * prefs MILES_NOTIFIED and KM_NOTIFIED: fireDistanceNotification writes the latest count,
 * doNotFireDistanceNotification reads it to skip repeats, and endDistanceNotifications resets it
 * to zero. On API 26+ a channel must exist before posting to it, so createActiveCairnChannel has
 * to run before the status notification is shown.
 */
package com.cyvodor.cairn.util

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.NotificationManager.IMPORTANCE_DEFAULT
import android.app.NotificationManager.IMPORTANCE_LOW
import android.app.PendingIntent
import android.content.Context
import android.content.Context.NOTIFICATION_SERVICE
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.cyvodor.cairn.CairnState
import com.cyvodor.cairn.MainActivity
import com.cyvodor.cairn.NotificationPendingStartOverdueReceiver
import com.cyvodor.cairn.R
import com.cyvodor.cairn.TrackRecorderState
import com.squareup.phrase.Phrase
import kotlin.jvm.JvmStatic

/**
 * Holds no instance state; the class is only a namespace for its companion object.
 */
class CairnNotificationManager {

    companion object {
        @JvmStatic
        val trailAlertsChannelID: String = "trail_alerts"
        @JvmStatic
        val tripAlertsChannelID: String = "trip_alerts"
        @JvmStatic
        val activeCarinAlertsChannelID: String = "active_cairn"
        @JvmStatic
        val deviceServicesAlertsChannelID: String = "device_services"
        val LOCATION_NOTIFICATION_ID = 12345678
        @JvmStatic
        val mapDownloadsChannelID: String = "offline_maps"

        /**
         * Registers the channel used by the per-distance trail alerts; on older APIs it does
         * nothing, since channels do not exist there.
         */
        @JvmStatic
        fun createTrailAlertsChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelName = context.getString(R.string.channel_trail_alerts_name)
                val channelDescription =
                    context.getString(R.string.channel_trail_alerts_description)
                val importance = IMPORTANCE_DEFAULT
                createNotificationChannel(
                    context,
                    channelName = channelName,
                    channelDescription = channelDescription,
                    channelID = trailAlertsChannelID,
                    importance = importance
                )
            }
        }

        /**
         * Registers the default-importance channel named for trip alerts; it is a no-op below API
         * 26.
         */
        @JvmStatic
        fun createTripAlertsChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelName = context.getString(R.string.channel_trip_alerts_name)
                val channelDescription = context.getString(R.string.channel_trip_alerts_description)
                val importance = IMPORTANCE_DEFAULT
                createNotificationChannel(
                    context,
                    channelName = channelName,
                    channelDescription = channelDescription,
                    channelID = tripAlertsChannelID,
                    importance = importance
                )
            }
        }

        /**
         * Uses low importance, so offline map download updates appear without sound.
         */
        @JvmStatic
        fun createMapDownloadsChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelName = context.getString(R.string.channel_offline_maps_name)
                val channelDescription =
                    context.getString(R.string.channel_offline_maps_description)
                val importance = IMPORTANCE_LOW
                createNotificationChannel(
                    context,
                    channelName = channelName,
                    channelDescription = channelDescription,
                    channelID = mapDownloadsChannelID,
                    importance = importance
                )
            }
        }

        /**
         * Same pattern as the other channel creators, with default importance for device service
         * alerts.
         */
        fun createDeviceServicesAlertsChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelName =
                    context.getString(R.string.channel_device_services_alerts_name)
                val channelDescription =
                    context.getString(R.string.channel_device_services_alerts_description)
                val importance = IMPORTANCE_DEFAULT
                createNotificationChannel(
                    context,
                    channelName = channelName,
                    channelDescription = channelDescription,
                    channelID = deviceServicesAlertsChannelID,
                    importance = importance
                )
            }
        }

        /**
         * Low importance keeps the ongoing status notification from createLocationNotification
         * quiet, since that notification is rebuilt and reposted while a cairn or track is active.
         */
        fun createActiveCairnChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelName =
                    context.getString(R.string.channel_active_cairn_name)
                val channelDescription =
                    context.getString(R.string.channel_active_cairn_description)
                val importance = IMPORTANCE_LOW
                createNotificationChannel(
                    context,
                    channelName = channelName,
                    channelDescription = channelDescription,
                    channelID = activeCarinAlertsChannelID,
                    importance = importance
                )
            }
        }

        /**
         * Builds an explicit intent for the receiver class so it matches the intent used when the
         * overdue alarm was scheduled.
         */
        fun cancelPendingStartOverdueNotification(context: Context) {
            val it = Intent(context, NotificationPendingStartOverdueReceiver()::class.java)
            cancelScheduledNotfication(it, context)
        }

        /**
         * AlarmManager.cancel only removes an alarm whose PendingIntent matches this one, meaning
         * the same component and intent data with request code 0. FLAG_UPDATE_CURRENT returns the
         * existing PendingIntent, or creates one if none exists.
         */
        private fun cancelScheduledNotfication(intent: Intent, context: Context) {
            val alarmManager =
                context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pendingIntent =
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            alarmManager.cancel(pendingIntent)
        }

        /**
         * Shared helper behind every create*Channel method. Calling it again with an existing ID
         * updates the name and description, but the system keeps the importance chosen on first
         * creation.
         */
        fun createNotificationChannel(
            context: Context,
            channelName: String,
            channelDescription: String,
            channelID: String,
            importance: Int
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel, but only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                val notificationManager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                val channel = NotificationChannel(channelID, channelName, importance).apply {
                    description = channelDescription
                    enableLights(true)
                    enableVibration(true)
                    // Badges are turned off for every channel this helper creates.
                    setShowBadge(false)
                }
                // Register the channel with the system
                notificationManager.createNotificationChannel(channel)
            }
        }

        /**
         * Chooses the status text by priority. An active cairn wins over a recording track, and
         * within a cairn the order is pending start, then overdue, then the normal due-back
         * message. If no cairn is active and the recorder state is NoTrack, the title stays empty
         * and the text null.
         */
        fun createLocationNotification(context: Context): Notification {
            val locationPermissionCheckIntent =
                Intent(context, LocationUpdatesService::class.java)
            var text: String? = null
            var title = ""

            val app = context.cyvoDor
            val res = context.resources
            // Every nested branch needs a non-null activeCairn.
            if (app.activeCairn != null) {
                if (app.activeCairnState == CairnState.PendingStart) {
                    title =
                        Phrase.from(res, R.string.notification_pending_start)
                            .put("place", app.activeCairn?.destination?.name)
                            .format().toString()
                    text = context.getString(R.string.pending_start_trip_button_subtext)
                } else if (app.activeCairn?.isOverdue == true) {
                    title =
                        Phrase.from(res, R.string.notification_active_cairn_overdue)
                            .put("place", app.activeCairn?.destination?.name)
                            .format().toString()
                    // A null contact list becomes empty. Exactly one contact picks the singular
                    // message; zero or several use the plural form, filled with the
                    // comma-separated names.
                    val safetyContacts = app.activeCairn?.safetyContacts ?: listOf()
                    if (safetyContacts.size == 1) {
                        text = Phrase.from(
                            res,
                            R.string.notification_overdue_messsage_one_contact
                        )
                            .put(
                                "safety_circle",
                                app?.listOutSafetyContactsCommaSeparated(
                                    app?.activeCairn?.safetyContacts ?: listOf()
                                )
                            )
                            .format().toString()
                    } else {
                        text = Phrase.from(res, R.string.notification_overdue_messsage)
                            .put(
                                "safety_circle",
                                app?.listOutSafetyContactsCommaSeparated(
                                    app?.activeCairn?.safetyContacts ?: listOf()
                                )
                            )
                            .format().toString()
                    }
                } else {
                    // Normal active state: the title combines the destination with the due-back
                    // time from dueBackString, and the text names the safety circle.
                    title = Phrase.from(res, R.string.notification_active_cairn)
                        .put("place", app.activeCairn?.destination?.name)
                        .put("time_day", app.activeCairn?.dueBackString(context))
                        .format().toString()
                    text = Phrase.from(res, R.string.notification_active_cairn_subtitle)
                        .put(
                            "safety_circle",
                            app?.listOutSafetyContactsCommaSeparated(
                                app?.activeCairn?.safetyContacts ?: listOf()
                            )
                        )
                        .format().toString()
                }
            } else if (app.trackRecorder.state != TrackRecorderState.NoTrack) {
                // Units come from userSettings here, while the distance alerts below read the
                // UNITS_PREF string pref instead.
                val activeTrack = app.trackRecorder.activeTrack
                val units =
                    GetUnitSystem(app.userSettings.units)

                // If the recorder is not NoTrack but activeTrack is null, both title and text stay
                // at their defaults.
                if (activeTrack != null) {
                    // Only a paused track gets subtext; a recording track shows the title alone
                    // with a null text.
                    if (app.trackRecorder.state == TrackRecorderState.Paused) {
                        text = context.getString(R.string.tracking_stopped)
                    }

                    // Packs elapsed time, distance, and elevation gain and loss into one title
                    // line, so all live stats stay visible in the collapsed notification.
                    title =
                        Phrase.from(res, R.string.notification_tracking)
                            .put("time", activeTrack.duration.formatAsElapsedTime())
                            .put("distance", units.formatDistance(activeTrack.stats.distance))
                            .put(
                                "gain",
                                units.formatElevationChange(activeTrack.stats.up)
                            )
                            .put(
                                "loss",
                                units.formatElevationChange(activeTrack.stats.down)
                            )
                            .format().toString()
                }
            }
            // Extra to help us figure out if we arrived in the foreground because the user
            // clicked on the notification.
            locationPermissionCheckIntent.putExtra(
                LocationUpdatesService.EXTRA_STARTED_FROM_NOTIFICATION,
                true
            )
            // Tapping the notification opens MainActivity; request code 0 means repeated calls
            // reuse one PendingIntent.
            val contentIntent =
                PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), 0)

            val builder: NotificationCompat.Builder =
                NotificationCompat.Builder(
                    context,
                    "cairn_background_tracking_notification_channel"
                )

            // Ongoing keeps the user from swiping the notification away, and setWhen stamps it
            // with the build time.
            builder.setOngoing(true)
                .setSmallIcon(R.drawable.cairn_logo_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker("notif ticker")
                .setColorized(false)
                .setColor(ContextCompat.getColor(context, R.color.cairnGreen))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent)

            // setChannelId replaces the channel ID passed to the builder, so on API 26+ the
            // notification posts to active_cairn.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(activeCarinAlertsChannelID)
            }
            val notification = builder.build()
            return notification
        }

        /**
         * Posting again with the same ID replaces the earlier notification instead of adding
         * another one.
         */
        fun notify(notificationID: Int, notification: Notification, context: Context) {
            val mNotificationManager =
                context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.notify(notificationID, notification)
        }

        /**
         * Posts one alert each time a new whole unit is reached. Example in km: at 3200 m the
         * count is 3, the ID is 4503 and KM_NOTIFIED becomes 3. A later call at 3900 m also gives
         * 3, so it is skipped.
         */
        fun fireDistanceNotification(context: Context) {
            val track = context.cyvoDor.trackRecorder.activeTrack
            val metersTraveledSinceStart = track?.stats?.distance
            // Nothing is posted when no track is active.
            if (metersTraveledSinceStart != null) {
                if (doNotFireDistanceNotification(context, metersTraveledSinceStart)) {
                    return
                }
                // Offsetting the base ID by the unit count gives each milestone its own
                // notification, so a new alert does not replace the earlier ones.
                var notificationID = 4500
                val useScreenPref = context.stringPref
                // Only the exact value "miles" selects miles; any other value, or a null pref,
                // falls through to kilometers.
                if (useScreenPref?.get("UNITS_PREF") == "miles") {
                    // Meters to feet to whole miles, truncated: 1700 m is about 5577 ft, which
                    // gives 1 mile.
                    val feet = (metersTraveledSinceStart * 3.28084)
                    val miles = (feet / 5280).toInt()
                    notificationID += miles
                    context.intPref?.set("MILES_NOTIFIED", miles)
                } else {
                    val km = (metersTraveledSinceStart / 1000).toInt()
                    notificationID += km
                    context.intPref?.set("KM_NOTIFIED", km)
                }
                val title = getNotificationTitle(metersTraveledSinceStart.toInt(), context)

                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                // Created before every post because channel creation is idempotent, and on API 26+
                // a post to a missing channel would not show.
                CairnNotificationManager.createTrailAlertsChannel(context)

                val intent = PendingIntent.getActivity(
                    context, 0, Intent(context, MainActivity::class.java), 0
                )

                val notification = getNotificationBuilder(context, trailAlertsChannelID).setContentIntent(intent)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(title).setShowWhen(true)
                    .build()
                notificationManager.notify(notificationID, notification)
            }
        }

        /**
         * Resets both counters at the end of a trip, so the next trip alerts again from its first
         * whole unit.
         */
        fun endDistanceNotifications(context: Context) {
            context.intPref?.set("MILES_NOTIFIED", 0)
            context.intPref?.set("KM_NOTIFIED", 0)
        }

        /**
         * Returns true to suppress an alert. It suppresses when the whole-unit count has not
         * passed the last notified count, or when less than one unit has been covered.
         */
        private fun doNotFireDistanceNotification(
            context: Context,
            metersTraveledSinceStart: Double
        ): Boolean {
            if (context.stringPref?.get("UNITS_PREF") == "miles") {
                val feet = (metersTraveledSinceStart * 3.28084)
                val milesTravelledSinceStart = (feet / 5280).toInt()
                val lastNotifiedMiles =
                    context.intPref?.get("MILES_NOTIFIED") as Int?
                if (lastNotifiedMiles != null && milesTravelledSinceStart <= lastNotifiedMiles) {
                    return true
                }
                if (milesTravelledSinceStart < 1) {
                    return true
                }
            } else {
                val lastNotifiedMiles = context.intPref?.get("KM_NOTIFIED") as Int?
                if (lastNotifiedMiles != null && (metersTraveledSinceStart / 1000).toInt() <= lastNotifiedMiles) {
                    return true
                }
                if (metersTraveledSinceStart < 1000) {
                    return true
                }
            }
            return false
        }

        /**
         * Works in integer meters. Example in miles: 2500 m is about 8202 ft, which truncates to 1
         * mile, so the first-marker string is used. In km, 2500 m gives 2, and the general string
         * gets count 2.
         */
        private fun getNotificationTitle(metersTraveledSinceStart: Int, context: Context): String {
            // Integer division truncates toward zero, so 1999 m counts as 1 km.
            var distance = metersTraveledSinceStart / 1000
            var unitsCount = ""

            val units = context.stringPref?.get("UNITS_PREF")

            if (units == "miles") {
                val feet = (metersTraveledSinceStart * 3.28084)
                val miles = (feet / 5280).toInt()
                distance = miles
                if (miles == 1) {
                    unitsCount = context.getString(R.string.mile_long)
                } else if (miles > 1) {
                    unitsCount = context.getString(R.string.miles_long)
                }
            } else {
                // A count of zero, or an unknown value, leaves unitsCount empty.
                if (distance == 1) {
                    unitsCount = context.getString(R.string.km_long)
                } else if (distance > 1) {
                    unitsCount = context.getString(R.string.km_short)
                }
            }
            // The first unit gets its own phrasing, with the unit word only; later units use the
            // count-plus-units template.
            if (distance == 1) {
                return Phrase.from(context.resources, R.string.mileMarkerNotifFirst)
                    .put("unit", unitsCount)
                    .format2().toString()
            }
            val notification = Phrase.from(context.resources, R.string.mileMarkerNotif)
                .put("count", distance)
                .put("units", unitsCount)

            return notification.format2().toString()
        }

        /**
         * Returns a platform builder preset with the app icon and color, leaving the content, time
         * and intent to the caller. Before API 26 the channel ID is ignored, because only the
         * channel-less constructor exists there.
         */
        private fun getNotificationBuilder(context: Context, channelId: String): Notification.Builder {
            val builder: Notification.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(context, channelId).setColorized(false)
            } else {
                Notification.Builder(context)
            }
            return builder
                .setSmallIcon(R.drawable.cairn_logo_icon)
                .setColor(ContextCompat.getColor(context, R.color.cairnGreen))
        }
    }
}
