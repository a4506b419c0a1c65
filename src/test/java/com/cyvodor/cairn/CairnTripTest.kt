package com.cyvodor.cairn

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.PowerManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.cyvodor.cairn.Cairn.click
import com.cyvodor.cairn.models.NotificationCairn
import com.cyvodor.cairn.util.boolPref
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Jobs 14–21: sending a Cairn, pending starts and ends, check-in, clean-up, the status button, device checks and sharing. */
@RunWith(RobolectricTestRunner::class)
class CairnTripTest {
    private val app = Cairn.app
    private val server = Cairn.server

    @Before
    fun device() {
        Cairn.device()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    @After
    fun unbuy() = BillingClient.testReset()

    /** Receiver name → trigger time of the alarms now set. */
    private fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .associate { shadowOf(it.operation).savedIntent.component!!.className.substringAfterLast('.') to it.triggerAtTime }

    private fun notifyButton(main: MainActivity) = main.findViewById<Button>(R.id.notifyButton).text.toString()

    private fun send(start: StartCairnActivity) { start.findViewById<View>(R.id.sendButton).performClick(); Cairn.idle() }

    /** A signed-in, paying user's Cairn, sent and started; returns the map it lands on and the SMS the map opened. */
    private fun started(): Triple<MainActivity, NotificationCairn, Intent> {
        Cairn.signUp()
        Cairn.buy()
        val start = Cairn.plan()
        send(start)
        Cairn.press(Cairn.dialog(R.string.download_map_prompt), R.id.button2)
        Screens.waitFor("start") { app.activeCairnState == CairnState.Active }
        val main = Screens.follow(MainActivity::class.java)
        return Triple(main, app.activeCairn!!, Screens.nextIntent()!!)
    }

    /** A Cairn sent while offline, started as pending from the prompt. */
    private fun pendingStart(): Pair<MainActivity, NotificationCairn> {
        Cairn.signUp()
        Cairn.buy()
        val start = Cairn.plan()
        Cairn.online(false)
        send(start)
        Cairn.press(Cairn.dialog(R.string.pending_start_prompt_no_internet_title), R.id.button1)
        return Screens.follow(MainActivity::class.java) to app.activeCairn!!
    }

    @Test
    fun sendStartsTheCairnOnceItIsPaidFor() {
        val email = Cairn.signUp()
        val start = Cairn.plan()
        val id = Cairn.draft.cairnID
        send(start)
        val wall = Screens.nextIntent()!!
        assertEquals(SubscriptionWallActivity::class.java.name to "start_cairn", wall.component?.className to wall.getStringExtra("ATTEMPT"))
        assertNull(server.trip(id))

        Cairn.buy()
        send(start)
        Cairn.press(Cairn.dialog(R.string.download_map_prompt), R.id.button2)
        Screens.waitFor("start") { server.trip(id)?.state == "active" }
        val trip = server.trip(id)
        assertEquals(email, trip.owner.email)
        assertEquals("Ape Cave", trip.data["w"].asString)
        assertEquals("sms:+12065432100", trip.data["r2"].asJsonArray[0].asJsonObject["email"].asString)
        assertEquals(Cairn.tomorrowAt(10), trip.dueAt)
        val main = Screens.follow(MainActivity::class.java)
        assertEquals(Cairn.tomorrowAt(10) - 15 * 60_000, alarms()["NotificationDueSoonReceiver"])
        assertTrue(alarms().containsKey("NotificationSunsetReceiver"))

        val sms = Screens.nextIntent()!!
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertTrue(sms.dataString!!.startsWith("smsto:+1 206 543 2100"))
        assertTrue(sms.getStringExtra("sms_body")!!.contains("/?c=" + id.substring(0, 8)))
        assertTrue(notifyButton(main).startsWith(Cairn.str(R.string.button_end_trip)))
        assertEquals(NotificationCairn().message, Cairn.draft.message)
    }

    @Test
    fun sendStopsAtEachFailingCheckInTurn() {
        app.boolPref["GUEST"] = true
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        Cairn.buy()
        val start = Cairn.plan()
        send(start)
        Cairn.press(Cairn.dialog(R.string.dialog_error_sign_in_title), R.id.button1)
        assertEquals(CreateAccountTypeActivity::class.java.name, Screens.nextIntent()!!.component?.className)

        Cairn.signUp()
        send(start)
        Cairn.press(Cairn.dialog(R.string.location_permission_rationale), R.id.button1)
        assertTrue(shadowOf(start).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        start.onRequestPermissionsResult(shadowOf(start).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), intArrayOf(0, 0))
        Cairn.idle()
        Cairn.press(Cairn.dialog(R.string.download_map_prompt), R.id.button1)
        Screens.waitFor("start") { app.activeCairnState == CairnState.Active }
        assertEquals("now", Screens.nextIntent()!!.getStringExtra("DOWNLOAD_MAP"))
    }

    @Test
    fun offlineSendBecomesAPendingStartSentWhenTheNetworkReturns() {
        val (main, cairn) = pendingStart()
        assertEquals(CairnState.PendingStart, app.activeCairnState)
        assertEquals(cairn.checkInDateMs, alarms()["NotificationPendingStartOverdueReceiver"])
        assertTrue(notifyButton(main).startsWith(Cairn.str(R.string.pending_start_trip_button)))
        assertNull(server.trip(cairn.cairnID))

        Cairn.online(true)
        Screens.waitFor("retried start") { app.activeCairnState == CairnState.Active }
        assertEquals(true, server.trip(cairn.cairnID).data["sendsms"].asBoolean)
        Cairn.dialog(R.string.pending_start_confirmed_trip)
        assertEquals(null, alarms()["NotificationPendingStartOverdueReceiver"])
        assertEquals(cairn.checkInDateMs - 15 * 60_000, alarms()["NotificationDueSoonReceiver"])
        assertTrue(notifyButton(main).startsWith(Cairn.str(R.string.button_end_trip)))
    }

    @Test
    fun pendingStartIsRetriedWhenTheMapResumesAfterARestart() {
        val (_, cairn) = pendingStart()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        Cairn.restart()
        Cairn.online(true)
        Screens.launch()
        Screens.waitFor("retried start") { server.trip(cairn.cairnID)?.state == "active" }
    }

    @Test
    fun cancellingAPendingStartEndsItHere() {
        val (main, cairn) = pendingStart()
        main.findViewById<View>(R.id.notifyButton).performClick()
        Cairn.press(Cairn.dialog(R.string.cancel_trip), R.id.button1)
        Cairn.dialog(R.string.pending_start_cancel_success)
        assertNull(app.activeCairn)
        assertEquals(null, alarms()["NotificationPendingStartOverdueReceiver"])
        Cairn.online(true)
        assertNull(server.trip(cairn.cairnID))
        assertEquals(Cairn.str(R.string.notify_my_safety_circle2), notifyButton(main))
    }

    @Test
    fun endTripChecksInAndOpensTheEndMessage() {
        val (main, cairn) = started()
        main.findViewById<View>(R.id.notifyButton).performClick()
        Cairn.press(Cairn.dialog(R.string.end_cairn_confirmation_title), R.id.button1)
        Screens.waitFor("check-in") { app.activeCairn == null }
        assertEquals("checked_in", server.trip(cairn.cairnID).state)
        Cairn.dialog(R.string.dialog_congrats_title)
        val sms = Screens.nextIntent()!!
        assertEquals("smsto:+1 206 543 2100,", sms.dataString)
        assertTrue(sms.getStringExtra("sms_body")!!.contains(cairn.getLocateUrl(app)))
        assertEquals(null, alarms()["NotificationDueSoonReceiver"])
        assertEquals(null, alarms()["NotificationSunsetReceiver"])
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(12345678))
        assertEquals(Cairn.str(R.string.notify_my_safety_circle2), notifyButton(main))
    }

    @Test
    fun endTripOfflineIsSentWhenTheNetworkReturns() {
        val (main, cairn) = started()
        Cairn.online(false)
        main.findViewById<View>(R.id.notifyButton).performClick()
        Cairn.press(Cairn.dialog(R.string.pending_end_trip_title), R.id.button1)
        assertEquals(CairnState.PendingEnd, app.activeCairnState)
        assertTrue(notifyButton(main).startsWith(Cairn.str(R.string.pending_end_trip_button)))
        assertEquals("active", server.trip(cairn.cairnID).state)

        Cairn.online(true)
        Screens.waitFor("delayed check-in") { server.trip(cairn.cairnID).state == "checked_in" }
        assertTrue(server.trip(cairn.cairnID).delayedCheckIn)
        Screens.waitFor("ended") { app.activeCairn == null }
        Cairn.press(Cairn.dialog(R.string.pending_end_trip_trip_ended), R.id.button1)
        assertEquals(Cairn.str(R.string.notify_my_safety_circle2), notifyButton(main))
    }

    @Test
    fun endTripOfACairnTheServerNoLongerHasCountsAsDone() {
        val (main, cairn) = started()
        assertTrue(app.api2.service.deactivateCairn(cairn.cairnID).execute().isSuccessful)
        main.findViewById<View>(R.id.notifyButton).performClick()
        Cairn.press(Cairn.dialog(R.string.end_cairn_confirmation_title), R.id.button1)
        Screens.waitFor("check-in") { app.activeCairn == null }
        Cairn.dialog(R.string.dialog_congrats_title)
    }

    @Test
    fun aStartLeftInFlightIsDeactivatedOnTheServer() {
        Cairn.signUp()
        Cairn.buy()
        val intent = Cairn.plan().intent
        val ctl = org.robolectric.Robolectric.buildActivity(StartCairnActivity::class.java, intent).setup()
        val id = Cairn.draft.cairnID
        send(ctl.get())
        Cairn.dialog(R.string.download_map_prompt).findViewById<View>(R.id.button2).performClick()
        repeat(250) { if (server.trip(id) == null) Thread.sleep(20) }
        ctl.pause().stop().restart().start().resume()
        Cairn.idle()
        assertEquals(CairnState.NoCairn, app.activeCairnState)
        assertTrue(app.openFileInput("cairnsToCancel.json").reader().readText().contains(id))

        Screens.open<MainActivity>(Intent(app, MainActivity::class.java))
        Screens.waitFor("deactivated") { server.trip(id)?.state == "deactivated" }
        Screens.waitFor("list emptied") { !app.openFileInput("cairnsToCancel.json").reader().readText().contains(id) }
    }

    @Test
    fun statusButtonTurnsOverdueWhenTheCheckInTimePasses() {
        val (main, cairn) = started()
        assertTrue(notifyButton(main).contains(Cairn.str(R.string.button_end_trip)))
        ShadowLooper.idleMainLooper(cairn.checkInDateMs - System.currentTimeMillis() + 1000, TimeUnit.MILLISECONDS)
        assertEquals(Cairn.str(R.string.button_end_trip) + "\n" + Cairn.str(R.string.button_overdue), notifyButton(main))
    }

    @Test
    fun deviceChecksAtStartCurrentLocationAndTracking() {
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimState(TelephonyManager.SIM_STATE_ABSENT)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        val (main, _) = started()
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
        for (id in listOf(1001, 1002, 1004, 1005)) assertTrue("notification $id", notes.getNotification(id) != null)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(notes.getNotification(1002).contentIntent).savedIntent.action)

        main.findViewById<View>(R.id.currentLocation).performClick()
        Cairn.press(Cairn.dialog(R.string.prompt_gps_is_disabled), R.id.button1)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Screens.nextIntent()!!.action)

        Screens.open<MainActivity>(Intent(app, MainActivity::class.java).putExtra("START_TRACKING", "now"))
        val d = Cairn.dialog(R.string.prompt_gps_is_disabled)
        assertEquals(Cairn.str(R.string.prompt_enable_gps_tracking), d.findViewById<TextView>(R.id.message).text.toString())
    }

    @Test
    fun shareSendsTheLocateLink() {
        val (main, cairn) = started()
        main.findViewById<View>(R.id.hamburger).performClick()
        Screens.follow(SettingsActivity::class.java).findViewById<View>(R.id.myProfileRow).performClick()
        val trips = Screens.follow(MyTripsActivity::class.java)
        val list = trips.findViewById<RecyclerView>(R.id.tripsTracksRecyclerView)
        Screens.waitFor("trip list") { (list.adapter?.itemCount ?: 0) > 1 }
        list.click(1)
        val details = Screens.follow(TripDetailsActivity::class.java)
        details.onClickMenuButton(details.window.decorView)
        Cairn.popupItem("Share")
        val share = Screens.nextIntent()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(Regex("http://[^/]+/\\?c=" + cairn.cairnID.substring(0, 8))))
    }

    @Test
    fun probeClock() {
        val a = System.currentTimeMillis(); val c = java.util.Calendar.getInstance().timeInMillis
        ShadowLooper.idleMainLooper(2, TimeUnit.HOURS)
        println("PROBE sys=$a cal=$c after sys=${System.currentTimeMillis()} cal=${java.util.Calendar.getInstance().timeInMillis}")
    }
}
