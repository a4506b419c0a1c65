/*
 * Robolectric tests of application start-up that use the same Acct helpers and test server.
 * Acct.restart reruns onCreate, so a test can check which saved state comes back. buy injects
 * BillingClient purchases, which are cleared after each test, and notesFrom reads the note
 * requests the server received. Server notes are queued per account, and the next start-up applies
 * them in queue order.
 */
package com.cyvodor.cairn

import android.content.Intent
import android.graphics.Bitmap
import android.os.Process
import android.view.View
import android.widget.EditText
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.cyvodor.cairn.database.model.Waypoint
import com.cyvodor.cairn.models.NotificationCairn
import com.cyvodor.cairn.models.PreStartCairnManager
import com.cyvodor.cairn.models.SafetyContact
import com.cyvodor.cairn.util.objectPref
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowProcess

/** Start-up, launch routing, token refresh and server notes. */
@RunWith(RobolectricTestRunner::class)
class AccountStartTest {
    private val app = Acct.app
    private val server = Acct.server

    @Before
    fun device() = Acct.device()

    /**
     * testReset drops the purchases injected by buy, so a subscription never carries into the next
     * test.
     */
    @After
    fun unbuy() = BillingClient.testReset()

    /**
     * The orderId is built from the token, and callers pass a nanoTime-based token so each
     * purchase is new. The purchase starts unacknowledged, so the app's acknowledgement can be
     * observed.
     */
    private fun buy(token: String) = Purchase("""{"productId":"cairn_premium_monthly","orderId":"GPA.$token","purchaseToken":"$token",
        "purchaseTime":${System.currentTimeMillis()},"purchaseState":0,"acknowledged":false}""", "sig").also { BillingClient.testPurchase(it) }

    /**
     * Keeps the note requests this device sent for one account. A null account matches requests
     * sent with no account field, which is what a signed-out start sends.
     */
    private fun notesFrom(account: String?) = server.noteRequests().filter { it["did"].asString == app.deviceId && it["account"]?.asString == account }

    @Test
    fun startUpRunsItsStepsAndKeepsTheirResults() {
        // Start-up alone connects billing and sends a signed-out note, before any sign-in.
        Screens.waitFor("billing and notes") { app.billingManager.isConnected && notesFrom(null).isNotEmpty() }
        assertEquals(server.baseUrl(), app.api2.apiBaseUrl)
        assertEquals(server.baseUrl(), app.api.apiBaseUrl)
        // Analytics hits are checked by their parameter keys, the custom dimension and the event
        // category.
        assertTrue(app.tracker.sent.any { it["&cd1"] == "Android Beta" })
        assertTrue(app.tracker.sent.any { it["&ec"] == "CarrierName" })
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is NetworkStateChangeBroadcastReceiver })
        val deviceId = app.deviceId
        assertTrue(deviceId.isNotBlank())

        // Everything built here must come back after the restart: the user, the uploaded photo,
        // the saved message, the pending cairn and the subscription.
        val m = Acct.signUp()
        app.userManager.installProfileBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        Screens.waitFor("photo") { server.user(m).photo != null }
        PreStartCairnManager.preStartCairn.message = "Back by six"
        PreStartCairnManager.saveToDisk(app)
        val pending = NotificationCairn()
        app.startPendingCairn(pending)
        val purchase = buy("start-${System.nanoTime()}")
        Screens.waitFor("subscription") { app.hasActiveSubscription() }
        Acct.settle()

        // Only stored state survives the restart, and deviceId must keep its earlier value.
        Acct.restart()
        assertEquals(purchase.orderId, app.activeSubscriptions.single().orderId)
        assertEquals(deviceId, app.deviceId)
        assertEquals(m, app.userManager.user?.email)
        assertEquals(m, FirebaseCrashlytics.getInstance().userId)
        assertEquals("Back by six", PreStartCairnManager.preStartCairn.message)
        assertEquals(CairnState.PendingStart, app.activeCairnState)
        assertEquals(pending.cairnID, app.activeCairn?.cairnID)
        // These arrive over the network after the restart: a signed-in note naming the pending
        // cairn, a profile photo URL ending in ".jpg" and the purchase's acknowledgement.
        Screens.waitFor("signed-in notes, photo, acknowledgement") {
            notesFrom(m).any { it["cid"]?.asString == pending.cairnID } && app.userManager.profilePhotoUrl.endsWith(".jpg") && purchase.isAcknowledged
        }
    }

    @Test
    fun startUpReportsABrokenStoredUser() {
        // commit is used instead of apply, so the record is on disk before restart reads it; the
        // stored user has no surname.
        app.objectPref.sharedPreferences.edit().putString("LoggedInTokenAndUser",
            """{"access_token":"a","token_type":"bearer","expires_in":60,"refresh_token":"r","user":{"givenName":"Kim","groupsArray":[],"username":"kim","email":"kim@example.com"}}""").commit()
        Acct.restart()
        assertEquals("kim@example.com", app.userManager.user?.email)
        // Start-up still signs this user in, but it reports the record to the server's testp
        // endpoint with null in the surname's place.
        Screens.waitFor("testp") { server.testpBodies().any { it.contains("initialize UserManager with code 2: Kim, null, kim@example.com") } }
    }

    @Test
    fun signedInUserLandsOnTheMap() {
        Acct.signUp()
        assertTrue(Screens.launch() is MainActivity)
    }

    @Test
    fun expiredTokenIsRefreshedOnceAndTheCallRetried() {
        val m = Acct.signUp()
        val old = app.userManager.bearerToken
        // Every access token the server has issued now counts as expired, so the next authorized
        // call needs a refresh.
        server.expireAccessTokens()
        Screens.open<MyProfileActivity>(Intent(app, MyProfileActivity::class.java)).findViewById<View>(R.id.profileName).performClick()
        val edit = Screens.follow(EditProfileActivity::class.java)
        edit.findViewById<EditText>(R.id.firstName).setText("Renewed")
        edit.findViewById<View>(R.id.saveChangesButton).performClick()
        // The name change reaches the server, and the token checked afterwards differs from the
        // old one.
        Screens.waitFor("name saved") { server.user(m).givenName == "Renewed" }
        Acct.settle()
        assertNotEquals(old, app.userManager.bearerToken)
        // The renewed token replaces the stored copy as well as the one in memory.
        assertEquals(app.userManager.bearerToken, Acct.storedToken()!!.access_token)
        assertEquals("Renewed", app.userManager.user?.givenName)
    }

    /** A refresh token used up elsewhere is refused; a cairn start then gets 401, which signs the user out. */
    @Test
    fun refusedRefreshSignsOutWhenACairnStarts() {
        val m = Acct.signUp()
        buy("refused-${System.nanoTime()}")
        Screens.waitFor("subscription") { app.hasAccessToPremiumFeatures() }
        PreStartCairnManager.preStartCairn.apply {
            destination = Waypoint(lat = 46.19132, lng = -122.19511, name = "Mount Saint Helens")
            safetyContacts = listOf(SafetyContact("Ann", "ann@example.com", selected = true))
            // 4 × 3,600,000 ms puts the check-in four hours ahead.
            checkInDateMs = System.currentTimeMillis() + 4 * 3600_000L
            message = "Summit and back"
        }
        Acct.settle()
        // The test spends the app's refresh token itself, so the app's later refresh is refused.
        assertTrue(app.api2.service.refreshToken(app.userManager.refreshToken).execute().isSuccessful)

        val start = Screens.open<StartCairnActivity>(Intent(app, StartCairnActivity::class.java))
        start.findViewById<View>(R.id.sendButton).performClick()
        // The start goes ahead once the map-download prompt is answered with button2.
        Acct.dialog(Acct.str(R.string.download_map_prompt)).findViewById<View>(R.id.button2).performClick()
        Screens.waitFor("signed out") { app.userManager.user == null }
        Acct.settle()
        assertEquals(Acct.str(R.string.please_sign_in_again), Acct.message(Acct.dialog(Acct.str(R.string.dialog_server_request_failed_title))))
        assertNull(Acct.storedToken())
        // No cairn was created for this user on the server.
        assertTrue(server.cairns().none { it.owner.email == m })
    }

    @Test
    fun serverNotesRunTheCommandsTheAppKnows() {
        val m = Acct.signUp()
        // 5 × 86,400,000 ms is five days from now.
        val until = System.currentTimeMillis() + 5 * 86_400_000L
        // The notes are queued in this order, and the restart fetches them and runs them one at a
        // time.
        server.queueNote(m, """{"type":"setFreeUntil","value":"$until"}""")
        server.queueNote(m, """{"type":"setGroups","groups":["Admin"]}""")
        server.queueNote(m, """{"type":"selfDestruct"}""")
        server.queueNote(m, """{"type":"alert","title":"Road closed","message":"Washout at mile 3"}""")
        server.queueNote(m, """{"type":"alert","title":"Trail closed","message":"Snow on the ridge","button":"Got it"}""")
        server.queueNote(m, """{"type":"terminate"}""")
        Acct.restart()
        Screens.waitFor("notes applied") { app.userManager.user?.let { it.freeUntil == until && it.isAdmin } == true }
        val stored = Acct.storedToken()!!.user
        assertEquals(until, stored.freeUntil)
        assertEquals(listOf("Admin"), stored.groups)
        // After selfDestruct has been applied, the process is still running.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))

        // The alerts need a screen to appear on.
        Screens.launch()
        // the back key closes an alert as its button does, and the next command runs
        Acct.dialog("Road closed").cancel()
        ShadowLooper.idleMainLooper()
        val alert = Acct.dialog("Trail closed")
        assertEquals("Snow on the ridge", Acct.message(alert))
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
        alert.findViewById<View>(R.id.button1).performClick()
        // The terminate command runs only after the last alert closes, and it kills the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))

        // A logout note signs the user out at the next start and removes the stored token.
        server.queueNote(m, """{"type":"logout"}""")
        Acct.restart()
        Screens.waitFor("logged out by the server") { app.userManager.user == null && Acct.storedToken() == null }
    }
}
