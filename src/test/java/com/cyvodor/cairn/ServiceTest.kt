/*
 * Drives the location service through Robolectric shadows. Each test signs up against the fake
 * server, starts a cairn or a track recording, then feeds simulated GPS fixes, connectivity
 * broadcasts and alarm firings. It checks the posted notifications, scheduled alarms, stashed
 * points and server trip state that result. Before each test, any leftover active track is
 * discarded and one created service instance is registered for bindService, so the map binds to
 * the very service whose shadow the tests inspect. Tests call startCommand themselves to reach the
 * foreground state. Fix timestamps combine a per-test counter with one shared across tests, so
 * times keep rising in the shared trip database.
 */
package com.cyvodor.cairn

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.cyvodor.cairn.database.model.Waypoint
import com.cyvodor.cairn.locationutil.StashedPoint
import com.cyvodor.cairn.locationutil.StashedPointDB
import com.cyvodor.cairn.models.NotificationCairn
import com.cyvodor.cairn.models.PreStartCairnManager
import com.cyvodor.cairn.models.SafetyContact
import com.cyvodor.cairn.util.LocationUpdatesService
import com.cyvodor.cairn.util.stringPref
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import java.util.Calendar
import java.util.TimeZone

/** The location service, the ongoing notification, alarms, point logging and upload, other notifications, the network receiver. */
@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    /**
     * These are getters, so every access reads the current shared application and fake server
     * rather than a value captured when the test object was built.
     */
    private val app get() = Screens.app
    private val server get() = TestCairnApplication.server
    private val lm get() = app.getSystemService(LocationManager::class.java)
    /**
     * Shadows of the notification and alarm services, used to read posted notifications by id and
     * the list of scheduled alarms.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * The destination for every cairn here; its lat and lng also feed the expected sunset in the
     * pending-start test.
     */
    private val helens = Waypoint(1, 46.19132, -122.19511, 2549.0, "Mount Saint Helens")
    private lateinit var service: ServiceController<LocationUpdatesService>
    /**
     * Counts fixes in this test instance only. It steps latitude by 0.001° (about 111 m) and
     * elapsed realtime by two minutes per fix, so each test's first fix sits at the base position.
     */
    private var localFixes = 0

    @Before
    fun bindLocationService() {
        // Fine location permission and airplane mode off are set before the service is created, so
        // location requests and network checks see a usable device.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0)
        // tracks left in the shared trip database by earlier tests are discarded
        Screens.waitFor("track recorder") { app.trackRecorder.state != TrackRecorderState.Initializing }
        // Discarding finishes in a callback, so a flag is polled. Each test then begins with no
        // active track, which matters for the checks that the service stops once there is neither
        // a cairn nor a track.
        if (app.trackRecorder.activeTrack != null) {
            var discarded = false
            app.trackRecorder.discardActiveTrack { discarded = true }
            Screens.waitFor("discard") { discarded }
        }
        // The service is created but not started. Its binder is registered for bindService, so any
        // activity binding the service reaches this controller's instance.
        service = Robolectric.buildService(LocationUpdatesService::class.java, Intent(app, LocationUpdatesService::class.java)).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationUpdatesService::class.java), service.get().onBind(Intent()))
    }

    /**
     * Clears the billing fake after each test, so a purchase made in one test doesn't grant
     * premium in the next.
     */
    @After
    fun reset() = BillingClient.testReset()

    /**
     * Sets a connected mobile network, or none when on is false, then broadcasts
     * CONNECTIVITY_ACTION so the app's network receiver reacts. Idling the main looper delivers
     * the broadcast before returning.
     */
    private fun online(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(if (on) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) else null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        ShadowLooper.idleMainLooper()
    }

    /** Signs up, buys premium, fills the trip draft and taps Send on the Start Cairn screen; returns the map it opens. */
    private fun startCairn(checkIn: Long, connected: Boolean): ActivityController<MainActivity> {
        var done = false
        // The nanoTime in the address gives every call a new account on the shared fake server.
        app.userManager.create2("svc${System.nanoTime()}@example.com", "secret123", "Sam", "Vice") { _, _ -> done = true }
        Screens.waitFor("sign-up") { done && app.userManager.user != null }
        // A yearly premium purchase, already acknowledged, is injected. The wait that follows
        // proves the app counts it as premium access, which starting a cairn needs here.
        BillingClient.testPurchase(Purchase("""{"productId":"cairn_premium_yearly","orderId":"o-s","purchaseToken":"t-s",
            "purchaseTime":${System.currentTimeMillis()},"purchaseState":0,"acknowledged":true}""", "sig"))
        Screens.waitFor("purchase") { app.hasAccessToPremiumFeatures() }
        // The trip draft is placed straight into PreStartCairnManager, skipping the planning
        // screens; only the check-in time varies per caller.
        PreStartCairnManager.preStartCairn = NotificationCairn(helens, listOf(SafetyContact("Ann Lee", "ann@example.com")), checkIn, "", "", true)
        // Going offline before the screen opens makes Send offer the start-when-online dialog
        // instead of the map-download prompt.
        if (!connected) online(false)
        val start = Screens.open<StartCairnActivity>(Intent(app, StartCairnActivity::class.java))
        start.findViewById<View>(R.id.sendButton).performClick()
        // offline: "Start when online"; online: the map-download prompt's "Not now"
        ShadowDialog.getLatestDialog().findViewById<View>(if (connected) R.id.button2 else R.id.button1).performClick()
        // A connected send leaves the cairn Active; an offline one leaves it PendingStart until
        // the network returns.
        Screens.waitFor("start") { app.activeCairnState == if (connected) CairnState.Active else CairnState.PendingStart }
        // Send starts MainActivity. The queued intent is replayed through a fresh controller so
        // the map really runs and binds the service.
        val intent = Screens.nextIntent()!!
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** A GPS fix ~111 m north of the last and two minutes later (or [accuracy] m off). */
    private fun fix(accuracy: Float = 5f) {
        // i moves position and elapsed time; n, shared across tests, moves wall-clock time from
        // timeBase. Example: the third fix of a test after five fixes elsewhere has i = 2 and n =
        // 7, giving latitude 46.14654 + 0.002 and time timeBase + 7 × 120000.
        val i = localFixes++
        val n = allFixes++
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 46.14654 + i * 0.001; longitude = -122.18353; altitude = 1100.0; this.accuracy = accuracy
            // 120,000,000,000 ns is the same two minutes as the 120,000 ms wall-clock step.
            time = timeBase + n * 120_000L; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() + i * 120_000_000_000L
        })
        // Idling delivers the simulated location to listeners on the main looper before the caller
        // checks anything.
        ShadowLooper.idleMainLooper()
    }

    /**
     * True only when a GPS request has exactly this interval and minimum distance. It tells the
     * safety frequency (60 s, 10 m) from tracking (1 s, 1 m), and turns false once updates are
     * removed.
     */
    private fun requested(interval: Long, meters: Float) =
        shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).any { it.intervalMillis == interval && it.minUpdateDistanceMeters == meters }
    /**
     * Class name of the activity a notification's tap would start, read from its content
     * PendingIntent.
     */
    private fun tapOpens(n: Notification) = shadowOf(n.contentIntent).savedIntent.component?.className
    private fun stashed(cairnId: String): List<StashedPoint> {
        var points = listOf<StashedPoint>()
        // The stash query runs on a separate thread that is joined before returning. Filtering by
        // cairn ID ignores points left by other tests' cairns.
        Thread { points = StashedPointDB.getInstance(app)!!.stashedPointDao().getAll().filter { it.cairnId == cairnId } }.apply { start(); join() }
        return points
    }
    /**
     * First scheduled alarm whose PendingIntent targets the given receiver class, or null when
     * none is set.
     */
    private fun alarmFor(receiver: Class<*>) = alarms.scheduledAlarms.firstOrNull { shadowOf(it.operation).savedIntent.component?.className == receiver.name }
    /**
     * Fires that alarm's PendingIntent at once and idles so the receiver runs; the !! makes the
     * test fail if the alarm isn't scheduled.
     */
    private fun fire(receiver: Class<*>) { alarmFor(receiver)!!.operation!!.send(); ShadowLooper.idleMainLooper() }

    @Test
    fun activeCairnRunsTheServiceLogsAndUploadsPoints() {
        // Check-in three hours ahead puts the due-soon alarm, 15 minutes before check-in, safely
        // in the future.
        val checkIn = System.currentTimeMillis() + 3 * 3_600_000L
        // Battery saver is on, which is why the device-services notification 1001 is expected
        // below.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        val main = startCairn(checkIn, true)
        val cairnId = app.activeCairn!!.cairnID
        // bound from the map: started as a foreground service at the safety frequency (1 min, 10 m)
        assertEquals(LocationUpdatesService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertTrue(requested(60_000L, 10f))
        // startCommand moves the service into the foreground, and only then does its shadow hold
        // the ongoing notification.
        service.startCommand(0, 1)
        val ongoing = shadowOf(service.get()).lastForegroundNotification
        assertEquals(12345678, shadowOf(service.get()).lastForegroundNotificationId)
        assertEquals("active_cairn", ongoing.channelId)
        assertTrue(ongoing.extras.getString(Notification.EXTRA_TITLE)!!.startsWith("Trip to Mount Saint Helens: "))
        assertEquals("Your safety circle: Ann Lee", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(MainActivity::class.java.name, tapOpens(ongoing))
        assertTrue(nm.notificationChannels.map { it.id }.contains("active_cairn"))
        // due-soon alarm at check-in - 15 min; it posts its notification when it fires
        assertEquals(checkIn - 15 * 60_000L, alarmFor(NotificationDueSoonReceiver::class.java)!!.triggerAtTime)
        fire(NotificationDueSoonReceiver::class.java)
        val dueSoon = nm.getNotification(1000)
        assertEquals("You're due back in 15 minutes" to "from Mount Saint Helens",
            dueSoon.extras.getString(Notification.EXTRA_TITLE) to dueSoon.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("trail_alerts" to MainActivity::class.java.name, dueSoon.channelId to tapOpens(dueSoon))
        // a device service that is off (battery saver) is reported on its own channel
        assertEquals(app.getString(R.string.notification_power_saver) to "device_services",
            nm.getNotification(1001).let { it.extras.getString(Notification.EXTRA_TITLE) to it.channelId })

        // three good fixes and one 500 m off: three points stored (with battery and network flags) and uploaded
        // (each fix is logged before the next arrives, as minutes apart on a hike)
        for (k in 1..2) { fix(); Screens.waitFor("point $k") { stashed(cairnId).size == k } }
        fix(500f)
        fix()
        // Four fixes were sent and the 500 m one is dropped, so exactly three coverage points for
        // this cairn should reach the server.
        Screens.waitFor("upload") { server.coveragePoints().count { it["c"].asString == cairnId } == 3 }
        assertTrue(server.coveragePoints().filter { it["c"].asString == cairnId }.all { it["d"].asString == app.deviceId })
        val points = stashed(cairnId)
        assertEquals(3, points.size)
        assertTrue(points.all { it.batteryLevelPercent != null && it.wifi != null && it.network != null })

        // the user leaves the map and checks in without signal: the next fix's upload carries the delayed check-in
        main.pause()
        online(false)
        // The end callback is ignored; the PendingEnd state is asserted directly, because there is
        // no network to send the check-in.
        app.endCairn { _, _ -> }
        assertEquals(CairnState.PendingEnd, app.activeCairnState)
        fix()
        // The delayed check-in reaches the server only with the next fix's upload, after which
        // notification 9000 is posted.
        Screens.waitFor("delayed check-in") { server.trip(cairnId).state == "checked_in" && nm.getNotification(9000) != null }
        assertTrue(server.trip(cairnId).delayedCheckIn)
        val ended = nm.getNotification(9000)
        assertEquals("Your trip has ended" to "trip_alerts", ended.extras.getString(Notification.EXTRA_TITLE) to ended.channelId)
        // back on the map, the trip is over
        main.resume()
        Screens.waitFor("ended") { app.activeCairn == null }

        // no cairn and no track: the next fix makes the service flush its points and stop itself
        fix()
        Screens.waitFor("stopped") { shadowOf(service.get()).isStoppedBySelf }
        // The safety-frequency request is gone once the service has stopped itself.
        assertTrue(!requested(60_000L, 10f))
        // Stashed points are removed only after they are flushed, so the empty stash is polled.
        Screens.waitFor("stash cleared") { stashed(cairnId).isEmpty() }
    }

    @Test
    fun pendingStartAlarmsAndTheNetworkReceiver() {
        // check-in tomorrow evening: the sunset alarm is 2 h before sunset at the destination on that day
        val checkIn = System.currentTimeMillis() + 30 * 3_600_000L
        val main = startCairn(checkIn, false)
        val cairnId = app.activeCairn!!.cairnID
        // With the start pending offline, nothing has reached the server yet.
        assertTrue(server.trip(cairnId) == null)
        // The pending-start-overdue alarm is set exactly at check-in time.
        assertEquals(checkIn, alarmFor(NotificationPendingStartOverdueReceiver::class.java)!!.triggerAtTime)
        val day = Calendar.getInstance().apply { timeInMillis = checkIn }
        // The expected sunset comes from the same library, for the check-in date in the device's
        // default time zone.
        val sunset = SunriseSunsetCalculator(com.luckycatlabs.sunrisesunset.dto.Location(helens.lat, helens.lng), TimeZone.getDefault())
            .getOfficialSunsetCalendarForDate(day).timeInMillis
        assertEquals(sunset - 2 * 3_600_000L, alarmFor(NotificationSunsetReceiver::class.java)!!.triggerAtTime)
        // No due-soon alarm is set while the start is only pending.
        assertNull(alarmFor(NotificationDueSoonReceiver::class.java))
        // Foreground start while pending shows the waiting title instead of the trip summary.
        service.startCommand(0, 1)
        assertEquals("Trip to Mount Saint Helens will start when you are back online",
            shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        fire(NotificationPendingStartOverdueReceiver::class.java)
        assertEquals("Still waiting for signal" to "trip_alerts", nm.getNotification(3000).let { it.extras.getString(Notification.EXTRA_TITLE) to it.channelId })
        fire(NotificationSunsetReceiver::class.java)
        assertEquals("Sunset is in two hours", nm.getNotification(2000).extras.getString(Notification.EXTRA_TITLE))

        // after a reboot the alarms are set again while the cairn is active
        alarms.scheduledAlarms.forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
        assertEquals(3, alarms.scheduledAlarms.size)

        // a broadcast without service changes nothing; when service returns, the pending start is sent
        main.pause()
        // The network is still absent from startCairn's offline setup, so this broadcast leaves
        // the cairn pending.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        ShadowLooper.idleMainLooper()
        assertEquals(CairnState.PendingStart, app.activeCairnState)
        // Going online broadcasts a connected network, and the receiver sends the pending start to
        // the server.
        online(true)
        Screens.waitFor("delayed start") { app.activeCairnState == CairnState.Active && server.trip(cairnId)?.state == "active" }
        assertEquals(app.getString(R.string.pending_start_confirmed_trip), nm.getNotification(9000).extras.getString(Notification.EXTRA_TITLE))
        // Once the trip has started, the overdue alarm is cancelled.
        assertNull(alarmFor(NotificationPendingStartOverdueReceiver::class.java))
    }

    @Test
    fun trackingRunsTheServiceAtFullFidelity() {
        var done = false
        app.userManager.create2("trk${System.nanoTime()}@example.com", "secret123", "Tim", "Track") { _, _ -> done = true }
        Screens.waitFor("sign-up") { done && app.userManager.user != null }
        // Miles units make the distance marker a mile and put "mi" in the ongoing title.
        app.stringPref["UNITS_PREF"] = "miles"
        // "Record track" (My Trips, Settings) opens the map with START_TRACKING
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("START_TRACKING", "true")).setup().get()
        Screens.waitFor("recording") { app.trackRecorder.state == TrackRecorderState.Active }
        // Tracking asks for GPS updates every second and every metre, unlike the 60 s / 10 m
        // safety frequency.
        assertTrue(requested(1000L, 1f))
        service.startCommand(0, 1)
        // Sixteen fixes at 0.001° steps span 15 intervals of about 111 m, roughly 1.67 km, which
        // is more than one mile (1609.34 m).
        repeat(16) { fix() }
        // the marker is checked on each fix against the distance recorded so far
        Screens.waitFor("a mile recorded") { app.trackRecorder.activeTrack!!.stats.distance > 1609.34 }
        // One more fix makes the marker check run against a recorded distance already past a mile.
        fix()
        val marker = nm.getNotification(4501)
        assertEquals("You have gone your first mile" to "trail_alerts", marker.extras.getCharSequence(Notification.EXTRA_TITLE).toString().trim() to marker.channelId)
        // Only the first-mile marker is posted; the next marker's id stays empty.
        assertNull(nm.getNotification(4502))
        // the ongoing notification carries the track's stats
        val ongoing = nm.getNotification(12345678)
        assertTrue(ongoing.extras.getString(Notification.EXTRA_TITLE)!!.contains(" mi · up "))
        // paused: neither a track recording nor a cairn, so the service flushes and stops itself
        main.findViewById<View>(R.id.pauseButton).performClick()
        Screens.waitFor("stopped") { shadowOf(service.get()).isStoppedBySelf }
        // With the service stopped, the tracking request is removed.
        assertTrue(!requested(1000L, 1f))
    }

    @Test
    fun alarmRules() {
        // no cairn: a reboot schedules nothing
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // check-in in 10 minutes: "due in 15 minutes" is already past and is not set
        val checkIn = System.currentTimeMillis() + 10 * 60_000L
        startCairn(checkIn, true)
        assertNull(alarmFor(NotificationDueSoonReceiver::class.java))
    }

    companion object {
        /**
         * A day ahead of the current time, so every simulated fix is later than real time and
         * later than earlier tests' points.
         */
        private val timeBase = System.currentTimeMillis() + 86_400_000L
        /**
         * Lives in the companion object because JUnit builds a new instance per test; wall-clock
         * times therefore keep rising across tests.
         */
        private var allFixes = 0
    }
}
