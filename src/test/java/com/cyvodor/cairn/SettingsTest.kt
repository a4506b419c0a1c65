/*
 * Exercises the settings screens end to end under Robolectric. Each test makes an account on the
 * fake server through UserManager, or runs as a guest, then clicks through screens opened by the
 * shared Screens helpers. It checks started intents, dialog texts, stored preferences and server
 * records. Helpers find views by id or by exact visible text, pause and resume a live activity
 * through its own controller, cut or restore the active network, and inject billing purchases. The
 * location service is bound before each test so the map can start, and the billing fake is reset
 * after each one.
 */
package com.cyvodor.cairn

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.cyvodor.cairn.api.ApiHelper
import com.cyvodor.cairn.database.model.Waypoint
import com.cyvodor.cairn.locationutil.MyLog
import com.cyvodor.cairn.models.NotificationCairn
import com.cyvodor.cairn.models.SafetyContact
import com.cyvodor.cairn.util.LocationUpdatesService
import com.cyvodor.cairn.util.boolPref
import com.cyvodor.cairn.util.stringPref
import com.google.android.material.textfield.TextInputLayout
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/** The settings hub, profile, subscription, admin tools and help. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app get() = Screens.app
    private val server get() = TestCairnApplication.server
    private val pw = "trail-pass1"
    /**
     * Expected subscription-management link, asserted from the profile, the admin tools and a
     * signed-out subscriber's settings.
     */
    private val PLAY_URL = "https://play.google.com/store/account/subscriptions?sku=cairn_premium_yearly&package=com.cyvodor.cairn"

    /** The map binds the location service, as Android would start it. */
    @Before
    fun bindLocationService() {
        // Created but not started; only its binder is registered, so the map's bindService gets
        // this instance.
        val service = Robolectric.buildService(LocationUpdatesService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationUpdatesService::class.java), service.onBind(Intent()))
    }

    @After
    fun resetBilling() = BillingClient.testReset()

    /** Runs a UserManager account call and waits for its answer, which must not be an error. */
    private fun account(what: String, start: ((LoginError?, User?) -> Unit) -> Unit) {
        // Holds the outcome across the callback: null while waiting, "ok" on success, otherwise
        // the error's user message. A failed call therefore shows that message as the mismatch,
        // labelled with the step name.
        val result = AtomicReference<Any>()
        start { e, _ -> result.set(e?.userMessage ?: "ok") }
        Screens.waitFor(what) { result.get() != null }
        assertEquals(what, "ok", result.get())
    }

    /** A new account made through UserManager; admins and trial days are set on the server, then the app signs in again. */
    private fun signUp(admin: Boolean = false, trialMs: Long = 0): String {
        // A random UUID address gives each test a fresh account.
        val email = "settings-${UUID.randomUUID()}@example.com"
        account("sign-up") { app.userManager.create2(email, pw, "Ann", "Lee", it) }
        // Admin group and trial changes are made on the server behind the app's back, so the app
        // logs in again to see them, but only when one was made.
        if (admin || trialMs > 0) {
            if (admin) server.user(email).groups.add("Admin")
            if (trialMs > 0) server.setFreeUntil(email, System.currentTimeMillis() + trialMs)
            account("log-in") { app.userManager.login2(email, pw, it) }
        }
        return email
    }

    private fun openSettings(): Pair<MainActivity, SettingsActivity> {
        // Launches the map and taps the menu button; Screens.follow opens the SettingsActivity it
        // started. The map is returned too, so tests can come back to it.
        val main = Screens.launch() as MainActivity
        main.v(R.id.hamburger).performClick()
        return main to Screens.follow(SettingsActivity::class.java)
    }

    private fun byText(a: Activity, text: String): View {
        // Depth-first search of the view tree for a TextView whose text equals exactly; the first
        // match in child order wins. A missing text fails with a description of the screen.
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
            else if (v is ViewGroup) (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull() else null
        return find(a.window.decorView) ?: throw AssertionError("no '$text' on ${Screens.describe(a)}")
    }

    /**
     * Clicks and returns the next started intent, failing if nothing started; with cls it also
     * checks the target class.
     */
    private fun opens(view: View, cls: Class<*>? = null): Intent {
        view.performClick()
        val next = Screens.nextIntent() ?: throw AssertionError("nothing started")
        if (cls != null) assertEquals(cls.name, next.component?.className)
        return next
    }

    /**
     * Text of a view in the latest dialog, the title by default, or null when there is no dialog
     * or no such view.
     */
    private fun dialogText(id: Int = R.id.title) = ShadowDialog.getLatestDialog()?.findViewById<TextView>(id)?.text?.toString()
    private fun Activity.v(id: Int) = findViewById<View>(id)
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * The network saved on going offline is restored on going online; every test here goes offline
     * before online. No broadcast is sent, so screens see the change only when they next check
     * connectivity.
     */
    private var network: NetworkInfo? = null
    private fun online(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        if (!on) network = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(if (on) network else null)
    }

    /**
     * Injects an unacknowledged yearly subscription with a unique order ID and token. state goes
     * into the purchase JSON as given; the wall test passes 4 for a pending purchase.
     */
    private fun buy(state: Int = 0): Purchase {
        val id = UUID.randomUUID().toString()
        val p = Purchase("""{"productId":"cairn_premium_yearly","orderId":"GPA.$id","purchaseToken":"tok-$id",""" +
                """"purchaseTime":${System.currentTimeMillis()},"purchaseState":$state,"acknowledged":false}""", "sig")
        BillingClient.testPurchase(p)
        return p
    }

    /** The user leaves [a] for another screen and comes back to it. */
    private fun comeBack(a: Activity, stopped: Boolean = false) {
        // Robolectric's activity shadow keeps the controller that built the activity in a private
        // field named controller. Reading it by reflection lets an activity that is already
        // running be paused and resumed.
        val controller = ReflectionHelpers.getField<ActivityController<*>>(shadowOf(a), "controller").pause()
        // With stopped set, the activity also goes through stop and restart, so work done on start
        // runs again as well as on resume.
        if (stopped) controller.stop().restart()
        controller.resume()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun settingsHubOpensEachPartAndAppliesDisplayChoices() {
        signUp()
        val (main, settings) = openSettings()
        assertFalse(settings.v(R.id.signUpLogin).isShown)
        assertFalse(settings.v(R.id.adminTools).isShown)
        assertTrue(settings.v(R.id.safetyCircle).isShown)
        // The subscribe button passes ATTEMPT "subscribe" to the wall; that value later decides
        // where a finished purchase returns.
        assertEquals("subscribe", opens(settings.v(R.id.subscribeButton), SubscriptionWallActivity::class.java).getStringExtra("ATTEMPT"))
        // The coverage filter opens from the row that holds the label, that is, the label's parent
        // view.
        val filter = Screens.open<CellCoverageFilterActivity>(opens(settings.v(R.id.coverageFilterType).parent as View, CellCoverageFilterActivity::class.java))
        byText(filter, app.getString(R.string.cell_coverage_filter_hide_coverage_dots)).performClick()
        // Settings reads the filter choice again on resume, which is why coming back is needed
        // before checking the label.
        comeBack(settings)
        assertEquals(app.getString(R.string.settings_cell_coverage_filtering), (settings.v(R.id.coverageFilterType) as TextView).text.toString())
        assertEquals("true", opens(settings.v(R.id.safetyCircle), SafetyCircleActivity::class.java).getStringExtra("HIDE_OK_BUTTON"))
        opens(byText(settings, "Map downloads"), MapDownloadsActivity::class.java)
        opens(byText(settings, "Help and feedback"), HelpFeedbackActivity::class.java)
        // My profile is reached through My Trips, whose settings button opens the profile screen.
        settings.v(R.id.myProfileRow).performClick()
        Screens.follow(MyTripsActivity::class.java).v(R.id.settingsButton).performClick()
        Screens.follow(MyProfileActivity::class.java)

        // units and map style are toggled, stored, and the map uses them when it comes back
        val wasMiles = app.stringPref["UNITS_PREF"] == "miles"
        settings.v(R.id.displayPreferences).performClick()
        settings.v(R.id.UnitsRow).performClick()
        val units = if (wasMiles) "km" else "miles"
        assertEquals(units, app.stringPref["UNITS_PREF"])
        assertEquals(app.getString(if (wasMiles) R.string.unit_of_measurement_km else R.string.unit_of_measurement_miles),
                (settings.v(R.id.unitType) as TextView).text.toString())
        settings.v(R.id.MapTypeRow).performClick()
        assertEquals("satellite", app.stringPref["MAP_STYLE_PREF"])
        assertEquals(app.getString(R.string.settings_map_style_satellite), (settings.v(R.id.mapType) as TextView).text.toString())
        // The clock is advanced a second; by then the settings screen has finished after the style
        // change.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(settings.isFinishing)
        // Resuming the map makes it apply the stored style and units; the style loads later, so
        // its URI is polled.
        comeBack(main)
        val satellite = app.getString(R.string.mapbox_style_url_production_satellite_v2)
        Screens.waitFor("satellite style") { main.mapboxMap?.style?.uri == satellite }
        assertEquals(units, main.userSettings.units)

        // record track (signed in) hands over to the map
        val settings2 = openSettings().second
        // Recording a track from settings hands over to the map with START_TRACKING set to "true".
        assertEquals("true", opens(settings2.findViewById(R.id.recordTrack), MainActivity::class.java).getStringExtra("START_TRACKING"))
    }

    @Test
    fun settingsForGuestAsksToSignIn() {
        // The GUEST preference makes the app treat the user as signed out, which hides the profile
        // and subscribe rows.
        app.boolPref["GUEST"] = true
        val settings = openSettings().second
        assertTrue(settings.v(R.id.signUpLogin).isShown)
        assertFalse(settings.v(R.id.myProfileRow).isShown)
        assertFalse(settings.v(R.id.subscribeRow).isShown)
        settings.v(R.id.recordTrack).performClick()
        assertEquals(app.getString(R.string.dialog_sign_in_tracking), dialogText())
        val signIn = opens(ShadowDialog.getLatestDialog().findViewById(R.id.button1), CreateAccountTypeActivity::class.java)
        assertEquals(app.getString(R.string.settings_sign_in), signIn.getStringExtra("PROMPT"))
        // promptTracking is a class-level flag, so the test clears it to keep it from leaking into
        // later tests in the same process.
        assertTrue(MainActivity.promptTracking)
        MainActivity.promptTracking = false
        opens(settings.findViewById(R.id.signUpLogin), CreateAccountTypeActivity::class.java)
    }

    @Test
    fun profileShowsTheAccountAndEditsNameEmailPassword() {
        // 5.5 days is 475,200,000 ms. The profile shows "5 days left", so the part day is not
        // rounded up.
        val email = signUp(trialMs = (5.5 * 86_400_000).toLong())
        val settings = openSettings().second
        settings.v(R.id.myProfileRow).performClick()
        Screens.follow(MyTripsActivity::class.java).v(R.id.settingsButton).performClick()
        val profile = Screens.follow(MyProfileActivity::class.java)
        fun text(id: Int) = profile.findViewById<TextView>(id).text.toString()
        assertTrue(text(R.id.profileName), text(R.id.profileName).endsWith("Ann Lee"))
        assertTrue(text(R.id.profileEmail).endsWith(email))
        assertEquals("Free trial: 5 days left", text(R.id.freeTrial))
        assertFalse(profile.v(R.id.profileSubscribe).isShown)

        profile.v(R.id.profileName).performClick()
        val edit = Screens.follow(EditProfileActivity::class.java)
        // A first name of only spaces counts as missing and is refused at once, without waiting
        // for the server.
        edit.type(R.id.firstName, "  ")
        edit.v(R.id.saveChangesButton).performClick()
        assertEquals(app.getString(R.string.error_name_missing_title), dialogText())
        edit.type(R.id.firstName, "Bea")
        edit.type(R.id.lastName, "Stone")
        edit.v(R.id.saveChangesButton).performClick()
        Screens.waitFor("name saved") { dialogText() == app.getString(R.string.profile_updated) }
        assertEquals("Bea" to "Stone", server.user(email).givenName to server.user(email).surname)

        profile.v(R.id.profileEmail).performClick()
        val editEmail = Screens.follow(EditEmailActivity::class.java)
        val newEmail = "moved-$email"
        editEmail.type(R.id.email, newEmail)
        editEmail.v(R.id.saveNewEmailButton).performClick()
        // A missing password is shown as the field's error on its layout, not as a dialog.
        assertEquals(app.getString(R.string.error_enter_password), (editEmail.v(R.id.passwordLayout) as TextInputLayout).error)
        editEmail.type(R.id.password, "wrong-pass")
        editEmail.v(R.id.saveNewEmailButton).performClick()
        // A wrong password is refused by the server, and the app shows it in the dialog's message
        // view rather than its title.
        Screens.waitFor("wrong password") { dialogText(R.id.message) == app.getString(R.string.error_password_incorrect) }
        editEmail.type(R.id.password, pw)
        editEmail.v(R.id.saveNewEmailButton).performClick()
        Screens.waitFor("email changed") { dialogText() == app.getString(R.string.email_updated) }
        // Both the server account and the app's current user now carry the new address.
        assertEquals(newEmail, server.user(newEmail).email)
        assertEquals(newEmail, app.userManager.user?.email)

        profile.v(R.id.profilePassword).performClick()
        val change = Screens.follow(ChangePasswordActivity::class.java)
        fun setPasswords(old: String, new: String) {
            change.type(R.id.currentPassword, old)
            change.type(R.id.newPassword, new)
            change.v(R.id.saveNewPasswordButton).performClick()
        }
        // The same old and new password is refused with its own dialog title.
        setPasswords(pw, pw)
        assertEquals(app.getString(R.string.same_password_title), dialogText())
        setPasswords("not-it", "new-pass-2")
        Screens.waitFor("old password checked") { dialogText(R.id.message) == app.getString(R.string.error_password_incorrect) }
        setPasswords(pw, "new-pass-2")
        Screens.waitFor("password changed") { dialogText() == app.getString(R.string.password_updated) }
        // Logging in afresh with the new address and password confirms the change on the server.
        account("log-in with the new password") { app.userManager.login2(newEmail, "new-pass-2", it) }

        // Stop and restart make the profile reload, and it then shows the saved name.
        comeBack(profile, stopped = true)
        assertTrue(text(R.id.profileName).endsWith("Bea Stone"))
        val share = opens(byText(profile, "Tell friends about Cairn"))
        assertEquals(Intent.ACTION_SEND, share.action)
    }

    /** Decodes the picture as Android's MediaStore does (Robolectric's own shadow hands back a blank 100×100 bitmap). */
    @Implements(MediaStore.Images.Media::class)
    class DecodingImagesMedia {
        /**
         * The shadow's method is static, so Robolectric calls it in place of
         * MediaStore.Images.Media.getBitmap. It returns null when the stream can't be opened or
         * when BitmapFactory can't decode the bytes.
         */
        companion object {
            @JvmStatic @Implementation
            fun getBitmap(cr: ContentResolver, url: Uri): Bitmap? = cr.openInputStream(url)?.use { BitmapFactory.decodeStream(it) }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [DecodingImagesMedia::class])
    fun profilePhotoFromGalleryIsCroppedUploadedAndShown() {
        val email = signUp()
        // Gallery picking needs read permission on external storage.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val profile = Screens.open<MyProfileActivity>(Intent(app, MyProfileActivity::class.java))
        // Taps the photo and chooses "select from gallery" in the popup, then answers the picker
        // with the file's Uri. The cropper activity is really run on the intent the profile
        // started, and its own result code and data are handed back, so success or error comes
        // from real decoding.
        fun pick(file: File) {
            profile.v(R.id.profilePhoto).performClick()
            val menu = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.action_select_from_gallery))
            val picker = shadowOf(profile).nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK, picker.intent.action)
            shadowOf(profile).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            val crop = shadowOf(profile).nextStartedActivityForResult
            assertEquals(CropImageActivity::class.java.name, crop.intent.component?.className)
            val cropper = Robolectric.buildActivity(CropImageActivity::class.java, crop.intent).create().get()
            shadowOf(profile).receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        }
        // not an image: the cropper's error is shown, nothing is uploaded
        pick(File(app.cacheDir, "notes.jpg").apply { writeText("not a picture") })
        assertEquals(app.getString(R.string.dialog_image_error), dialogText())
        // A failed crop leaves the server's photo unset.
        assertNull(server.user(email).photo)

        val photo = File(app.cacheDir, "photo.jpg")
        // A solid-colour 800×600 JPEG gives the cropper a real image to work on.
        val bmp = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
        photo.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        pick(photo)
        Screens.waitFor("photo uploaded") { app.userManager.profilePhotoUrl != "" }
        val uploaded = BitmapFactory.decodeByteArray(server.user(email).photo, 0, server.user(email).photo.size)
        // From an 800×600 source, the uploaded picture is 500×500.
        assertEquals(500 to 500, uploaded.width to uploaded.height)
        // the trip list's header opens the photo full size
        val trips = Screens.open<MyTripsActivity>(Intent(app, MyTripsActivity::class.java))
        // The header is built after the trip list loads, so its view is polled.
        Screens.waitFor("trip list header") { trips.v(R.id.profilePhoto) != null }
        trips.v(R.id.profilePhoto).performClick()
        val full = Screens.follow(profilePhotoActivity::class.java)
        // The full-size screen loads the picture later, so the check waits for a decoded bitmap
        // drawable.
        Screens.waitFor("photo shown") { full.findViewById<ImageView>(R.id.profilePhoto).drawable is BitmapDrawable }

        // offline, the photo menu isn't offered
        online(false)
        profile.v(R.id.profilePhoto).performClick()
        assertEquals(app.getString(R.string.error_no_internet_title), dialogText())
        online(true)
    }

    @Test
    fun subscribingThroughTheWallFlipsPremiumAndReturns() {
        val email = signUp()
        val settings = openSettings().second
        settings.v(R.id.subscribeButton).performClick()
        val wall = Screens.follow(SubscriptionWallActivity::class.java)
        // A signed-in user isn't offered the wall's login button.
        assertFalse(wall.v(R.id.loginButton).isShown)
        byText(wall, "Start free trial").performClick()
        val options = Screens.follow(SubscriptionOptionsActivity::class.java)
        // Before any purchase, the billing fake makes the options screen show the billing error,
        // and the plan list stays hidden.
        Screens.waitFor("billing unavailable") { dialogText() == app.getString(R.string.subscribe_billing_error_title) }
        assertFalse(options.v(R.id.subscription_options_scrollview).isShown)

        // A purchase injected while the options screen is open leads to premium, a purchase record
        // and a premium report on the server, an acknowledgment, and an analytics purchase hit
        // with the order ID and product.
        val p = buy()
        Screens.waitFor("premium") { app.hasActiveSubscription() }
        Screens.waitFor("purchase logged") { server.purchases().any { it["transactionId"].asString == p.orderId && it["account"].asString == email } }
        Screens.waitFor("server told") { server.premiumReports().any { it["email"].asString == email && it["value"].asInt == 1 } }
        Screens.waitFor("acknowledged") { app.billingManager.billingClient.queryPurchases(BillingClient.SkuType.SUBS).purchasesList.single { it.orderId == p.orderId }.isAcknowledged }
        assertTrue(app.tracker.sent.any { it["&pa"] == "purchase" && it["&ti"] == p.orderId && it["&pr1id"] == "cairn_premium_yearly" })
        // With the purchase done, resuming the options screen sends a user who came from settings
        // back to the map.
        comeBack(options)
        assertEquals(MainActivity::class.java.name, Screens.nextIntent()?.component?.className)

        // the profile now shows premium and manages it in the Play Store
        val profile = Screens.open<MyProfileActivity>(Intent(app, MyProfileActivity::class.java))
        assertTrue(profile.findViewById<TextView>(R.id.profileSubscribe).text.startsWith(app.getString(R.string.profile_cairn_premium)))
        // The premium row on the profile opens the store's subscription page.
        val manage = opens(profile.findViewById(R.id.profileSubscribe))
        assertEquals(PLAY_URL, manage.dataString)
    }

    @Test
    fun subscriptionWallRules() {
        app.boolPref["GUEST"] = true
        fun wall(attempt: String) = Screens.open<SubscriptionWallActivity>(Intent(app, SubscriptionWallActivity::class.java).putExtra("ATTEMPT", attempt))
        // a signed-out user trying a map download may sign in instead, and comes back to the download
        val maps = wall("download_map")
        opens(maps.findViewById(R.id.loginButton), CreateAccountTypeActivity::class.java)
        // Sign-in from a map-download attempt stores a flag to return to the download afterwards.
        assertEquals(true, app.boolPref["RETURN_TO_DOWNLOAD_MAP"])
        // offline, the wall says so and goes nowhere
        val cairn = wall("start_cairn")
        online(false)
        byText(cairn, "Start free trial").performClick()
        assertEquals(app.getString(R.string.error_no_internet_title), dialogText())
        // Offline, the trial button shows the no-internet dialog and starts nothing.
        assertNull(Screens.nextIntent())
        online(true)
        byText(cairn, "Start free trial").performClick()
        val options = Screens.follow(SubscriptionOptionsActivity::class.java)
        // a pending purchase is not premium
        buy(state = 4)
        // After the pending purchase, resuming the options screen neither grants premium nor
        // leaves the screen.
        comeBack(options)
        assertFalse(app.hasActiveSubscription())
        assertNull(Screens.nextIntent())
        val p = buy()
        Screens.waitFor("premium") { app.hasActiveSubscription() }
        // With the start_cairn attempt, a completed purchase returns to Start Cairn rather than
        // the map reached after the subscribe attempt.
        comeBack(options)
        assertEquals(StartCairnActivity::class.java.name, Screens.nextIntent()?.component?.className)
        Screens.waitFor("purchase logged") { server.purchases().any { it["transactionId"].asString == p.orderId } }
        // a signed-out subscriber manages the subscription from settings
        val settings = Screens.open<SettingsActivity>(Intent(app, SettingsActivity::class.java))
        // A subscriber, even signed out, sees no subscribe button; the subscription row opens the
        // store page instead.
        assertFalse(settings.v(R.id.subscribeButton).isShown)
        assertEquals(PLAY_URL, opens(settings.findViewById(R.id.subscribeRow)).dataString)
    }

    @Test
    fun adminToolsSwitchServerRefreshSubscriptionAndLogs() {
        signUp(admin = true)
        // Signing in as a member of the Admin group turns on debug logging.
        assertTrue(MyLog.DEBUG)
        val settings = openSettings().second
        settings.v(R.id.adminTools).performClick()
        val admin = Screens.follow(AdminToolsActivity::class.java)
        val logs = admin.findViewById<TextView>(R.id.logTextLabel)

        // the admin's own log lines are kept on the device, shown, shared and cleared
        Screens.waitFor("logs shown") { byText(admin, "Device logs").performClick(); logs.text.contains("MainActivity: onResume") }
        // Log lines carry the date as year.month.day with no zero padding; Calendar months count
        // from 0, hence the +1.
        val today = Calendar.getInstance().run { "${get(Calendar.YEAR)}.${get(Calendar.MONTH) + 1}.${get(Calendar.DAY_OF_MONTH)} " }
        assertTrue(logs.text.toString(), logs.text.contains(today))
        val share = opens(byText(admin, "Share"))
        // Share starts a chooser whose wrapped send intent carries exactly the shown log text.
        assertEquals(logs.text.toString(), share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT))
        byText(admin, "Clear").performClick()
        assertEquals("Logs are empty", logs.text.toString())
        Screens.waitFor("logs cleared") { byText(admin, "Device logs").performClick(); !logs.text.contains("MainActivity: onResume") }
        // Navigating up leaves the log view and returns to the admin tool buttons.
        admin.onSupportNavigateUp()

        // no store here: subscribing says so; a purchase shows after a refresh and is managed in the Play Store
        byText(admin, "Subscribe").performClick()
        Screens.waitFor("store missing") { dialogText() == "Oops" }
        buy()
        byText(admin, "Refresh Subscription Status").performClick()
        // After the refresh, the subscription button changes to manage, and it opens the store
        // page.
        Screens.waitFor("refreshed") { admin.changeSubscriptionButton?.text == "Manage Subscription" }
        assertEquals(PLAY_URL, opens(admin.changeSubscriptionButton!!).dataString)

        // switching the API server is stored and used at once
        byText(admin, "Staging").performClick()
        assertEquals("Staging", ApiHelper.getApiServer(app).name)
        assertEquals("https://api.staging.trailmark.example:9080/", app.api2.apiBaseUrl)
        // Points the stored API setting and the base URL back at the fake server, so later tests
        // keep talking to it.
        app.getSharedPreferences("ApiSettings", 0).edit().putString("ApiServerType", server.baseUrl()).commit()
        app.setApiBaseUrl(server.baseUrl())
    }

    @Test
    fun activeCairnHidesSafetyCircleAndLocksTheServer() {
        signUp(admin = true, trialMs = 86_400_000)
        val cairn = NotificationCairn(Waypoint(lat = 46.19132, lng = -122.19511, name = "Mount Saint Helens"),
                listOf(SafetyContact("Kim", "kim@example.com")), System.currentTimeMillis() + 3 * 3_600_000, "in 3 hours")
        // The cairn is started directly on the application, skipping the Start Cairn screens.
        app.startCairn(cairn)
        Screens.waitFor("cairn active") { app.activeCairnState == CairnState.Active }
        val settings = openSettings().second
        assertFalse(settings.v(R.id.safetyCircle).isShown)
        settings.v(R.id.adminTools).performClick()
        val admin = Screens.follow(AdminToolsActivity::class.java)
        // While a cairn is active, the server label says so and both server buttons are disabled.
        assertEquals("Active Cairn — can't change this", admin.findViewById<TextView>(R.id.serverLabel).text.toString())
        assertFalse(byText(admin, "Staging").isEnabled)
        assertFalse(byText(admin, "Production").isEnabled)
    }

    @Test
    fun helpShowsFaqTermsPrivacyAndContactsSupport() {
        app.boolPref["GUEST"] = true
        val settings = openSettings().second
        byText(settings, "Help and feedback").performClick()
        val help = Screens.follow(HelpFeedbackActivity::class.java)
        // Opens a help row's screen and checks the URL its web view last loaded.
        fun page(row: String, cls: Class<out Activity>, url: String) {
            byText(help, row).performClick()
            val screen = Screens.follow(cls)
            assertEquals(url, shadowOf(screen.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        }
        page("FAQ", FaqActivity::class.java, "https://faq-site.example/faqmobile")
        page("Terms of service", TermsOfServiceActivity::class.java, "https://terms-site.example/termsmobile")
        page("Privacy policy", PrivacyPolicyActivity::class.java, "https://policy-site.example/privacymobile")
        // Contact support starts a chooser whose wrapped send intent has a mailto selector,
        // limiting the choice to email apps.
        val mail = opens(byText(help, "Contact support")).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("mailto:", mail.selector?.dataString)
        assertEquals(listOf("support@helpdesk.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)?.toList())
        // The subject joins the app version, the kernel's os.version, the SDK level and the device
        // model, separated by " / ".
        assertEquals("1.3.1 / ${System.getProperty("os.version")} / ${Build.VERSION.SDK_INT} / ${Build.MODEL}", mail.getStringExtra(Intent.EXTRA_SUBJECT))

        // offline, the page says so instead of loading
        online(false)
        byText(help, "FAQ").performClick()
        val faq = Screens.follow(FaqActivity::class.java)
        // Offline, the FAQ screen shows its no-internet message and its web view loads nothing.
        assertTrue(faq.v(R.id.noInternetMessage).isShown)
        assertNull(shadowOf(faq.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        online(true)
    }
}
