/*
 * Robolectric tests that drive the account screens by clicking real views. They check the intents
 * those screens start, the dialogs they show, the stored preferences and the records kept by
 * TestCairnApplication.server. Acct holds the shared steps: device runs before every test, account
 * and signUp create users, settle waits out network calls, and tap, dialog and fill find views by
 * text or id. After any click that starts a request, call settle or a waitFor before looking up a
 * dialog, because the result reaches the main looper only when the call ends.
 */
package com.cyvodor.cairn

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import com.cyvodor.cairn.api2.TokenAndUser
import com.cyvodor.cairn.models.NotificationCairn
import com.cyvodor.cairn.models.PreStartCairnManager
import com.cyvodor.cairn.models.SafetyContact
import com.cyvodor.cairn.util.LocationUpdatesService
import com.cyvodor.cairn.util.boolPref
import com.cyvodor.cairn.util.objectPref
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Helpers shared by the Account tests. */
object Acct {
    val app get() = Screens.app
    val server get() = TestCairnApplication.server
    /**
     * Every account made by account() uses this one password, so the log-in tests can type it
     * back.
     */
    const val PW = "trail-pass"

    /** The device owner's profile holds [email], and the app may read contacts. */
    fun owner(email: String) {
        // The profile is read through the contacts provider, so read permission is granted first.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // CairnAddressBook answers under the real contacts authority. The row uses the email data
        // kind's mimetype, puts the address in data1 and marks it primary.
        Robolectric.setupContentProvider(CairnAddressBook::class.java, ContactsContract.AUTHORITY).insert(ContactsContract.Profile.CONTENT_URI,
            ContentValues().apply { put("mimetype", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE); put("data1", email); put("is_primary", 1) })
    }

    /** Waits until the email field of [screen] suggests [email]. */
    fun suggests(screen: Activity, email: String) =
        Screens.waitFor("suggestion") { screen.findViewById<AutoCompleteTextView>(R.id.email).adapter?.takeIf { it.count > 0 }?.getItem(0) == email }

    /** What a device gives the app: location permission and its bound location service. */
    fun device() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The service is created through Robolectric and never really bound. Its binder is
        // registered for that component, so the app's bindService call connects to this instance.
        val service = Robolectric.buildService(LocationUpdatesService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationUpdatesService::class.java), service.onBind(Intent()))
    }

    /**
     * nanoTime keeps each address unique, so tests that use the same server never collide on an
     * existing account.
     */
    fun mail() = "acct${System.nanoTime()}@example.com"
    fun str(id: Int) = app.getString(id)

    /** An account made on the server only; the app stays signed out. */
    fun account(): String = mail().also { assertTrue(app.api2.service.createAccount(it, PW, "Lou", "Hiker", "test", false).execute().isSuccessful) }

    /** A user signed in through the app's UserManager, with the calls that follow settled. */
    fun signUp(): String = mail().also { m ->
        app.userManager.create2(m, PW, "Sam", "Walker") { _, _ -> }
        // create2's callback is ignored; waitFor judges success by the email of the signed-in
        // user.
        Screens.waitFor("sign-up") { app.userManager.user?.email == m }
        // The follow-up calls made after sign-up finish here, so they do not land in the middle of
        // the test.
        settle()
    }

    fun settle() {
        // Only the api2 OkHttp client is watched, and its dispatcher must have no running and no
        // queued calls. The main looper is drained afterwards, so the callbacks those calls posted
        // have already run.
        Screens.waitFor("calls done") { app.api2.httpClient.dispatcher().let { it.runningCallsCount() + it.queuedCallsCount() == 0 } }
        ShadowLooper.idleMainLooper()
    }

    /**
     * Reads the token-and-user record saved under "LoggedInTokenAndUser"; it is null when nothing
     * is saved.
     */
    fun storedToken(): TokenAndUser? = app.objectPref.get<TokenAndUser>("LoggedInTokenAndUser")

    /** Clicks the shown view whose text is [label]. */
    fun tap(a: Activity, label: String) {
        // Searches depth-first from the window's decor view for a shown TextView, buttons
        // included, whose text equals the label ignoring case. The first match in child order
        // wins.
        fun find(v: View): View? = if (v is TextView && v.isShown && v.text.toString().equals(label, true)) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        (find(a.window.decorView) ?: throw AssertionError("no '$label' on\n" + Screens.describe(a))).performClick()
        // The looper is drained so the click's posted work, such as a started activity or a
        // dialog, has happened before the caller checks.
        ShadowLooper.idleMainLooper()
    }

    fun text(v: View?) = (v as? TextView)?.text?.toString()

    /** The showing dialog titled [title]. */
    fun dialog(title: String): Dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && text(it.findViewById(R.id.title)) == title }
        ?: throw AssertionError("no dialog '$title'; shown: " + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { text(it.findViewById(R.id.title)) })

    /**
     * Returns the text of the dialog's message view, or null if the dialog has none.
     */
    fun message(d: Dialog) = text(d.findViewById(R.id.message))

    /** Starts the app again as after a restart: only what it stored survives. */
    fun restart() {
        // The in-memory pre-start cairn is replaced with a new one. Only a copy saved to disk can
        // come back when onCreate runs start-up again on the same application object.
        PreStartCairnManager.preStartCairn = NotificationCairn()
        app.onCreate()
    }

    /** The account chooser as "Log in" opens it. */
    fun chooser(prompt: Int = R.string.settings_log_in): CreateAccountTypeActivity =
        Screens.open(Intent(app, CreateAccountTypeActivity::class.java).putExtra("PROMPT", str(prompt)))

    fun fill(a: Activity, vararg fields: Pair<Int, String>) = fields.forEach { (id, s) -> a.findViewById<EditText>(id).setText(s) }
}

/** Onboarding, the account chooser, sign-up, log-in, forgotten password and logout. */
@RunWith(RobolectricTestRunner::class)
class AccountSignInTest {
    private val app = Acct.app
    private val server = Acct.server

    @Before
    fun device() = Acct.device()

    @Test
    fun onboardingTourLeadsToTheAccountChooser() {
        ShadowChoreographer.setPaused(true) // the coverage screen's fade loops for ever; frames advance no clock here
        // A signed-out first start opens onboarding, and the cast fails the test if any other
        // screen opens.
        val start = Screens.launch() as OnboardingStartActivity
        Acct.tap(start, "Get started")
        Acct.tap(Screens.follow(OnboardingCellCoverageActivity::class.java), "Next")
        val circle = Screens.follow(OnboardingSafetyCircle::class.java)
        // The safety-circle screen's text must include the SMS link string.
        assertTrue(Acct.text(circle.findViewById(R.id.smsStartCairn))!!.contains(Acct.str(R.string.onboarding_sms_link)))
        Acct.tap(circle, "Set up my safety circle")
        // Only the started intent is checked here; the test stays on the circle screen and taps
        // Skip next.
        val setUp = Screens.nextIntent()!!
        assertEquals(AddContactActivity::class.java.name, setUp.component!!.className)
        assertEquals("onboarding", setUp.getStringExtra("FLOW"))
        Acct.tap(circle, "Skip for now")
        val chooser = Screens.follow(CreateAccountTypeActivity::class.java)
        assertEquals(Acct.str(R.string.onboarding_prompt), Acct.text(chooser.findViewById(R.id.prompt)))
        assertTrue(chooser.findViewById<View>(R.id.guestLink).isShown)
        assertTrue(chooser.findViewById<View>(R.id.emailButtonSignUp).isShown)

        // When the chooser is reached from the start screen's log-in button, it shows the log-in
        // prompt and only email log-in, hiding sign-up and the guest link.
        start.findViewById<View>(R.id.loginButton).performClick()
        val login = Screens.follow(CreateAccountTypeActivity::class.java)
        assertEquals(Acct.str(R.string.settings_log_in), Acct.text(login.findViewById(R.id.prompt)))
        assertTrue(login.findViewById<View>(R.id.emailButtonLogIn).isShown)
        assertFalse(login.findViewById<View>(R.id.emailButtonSignUp).isShown)
        assertFalse(login.findViewById<View>(R.id.guestLink).isShown)
    }

    @Test
    fun accountChooserOffersEachWayIn() {
        // The chooser is opened with the onboarding prompt and ALLOW_SKIP, then each of its
        // buttons is tried in turn.
        val chooser = Screens.open<CreateAccountTypeActivity>(Intent(app, CreateAccountTypeActivity::class.java)
            .putExtra("PROMPT", Acct.str(R.string.onboarding_prompt)).putExtra("ALLOW_SKIP", true))
        chooser.findViewById<View>(R.id.emailButtonSignUp).performClick()
        assertEquals(EmailSignUpActivity::class.java.name, Screens.nextIntent()!!.component!!.className)
        chooser.findViewById<View>(R.id.termsPrivacyLink).performClick()
        assertEquals(TermsOfServiceActivity::class.java.name, Screens.nextIntent()!!.component!!.className)

        chooser.findViewById<View>(R.id.facebookButton).performClick()
        // The sign-in failure is reported through the main looper, so the looper is drained before
        // the dialog is looked up.
        ShadowLooper.idleMainLooper()
        assertEquals("Facebook sign-in is unavailable", Acct.message(Acct.dialog(Acct.str(R.string.facebook_login_exception))))
        assertTrue(chooser.findViewById<View>(R.id.facebookButton).isEnabled)
        assertNull(app.userManager.user)

        // Guest mode starts MainActivity in a cleared task and records GUEST in preferences.
        chooser.findViewById<View>(R.id.guestLink).performClick()
        val main = Screens.nextIntent()!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals(true, app.boolPref["GUEST"])
    }

    /** After log-in the chooser's flow returns where the user came from. */
    @Test
    fun signInRoutesBackByTheReturnFlags() {
        // The account exists only on the server; each logIn below types its email and the shared
        // password.
        val m = Acct.account()
        fun logIn(): Intent {
            Acct.chooser().findViewById<View>(R.id.emailButtonLogIn).performClick()
            val login = Screens.follow(LoginActivity::class.java)
            Acct.fill(login, R.id.email to m, R.id.password to Acct.PW)
            login.findViewById<View>(R.id.signInButton).performClick()
            // Sign-in completes asynchronously, so the next started activity, whichever it is,
            // marks it done.
            Screens.waitFor("signed in") { shadowOf(app).peekNextStartedActivity() != null }
            return Screens.nextIntent()!!
        }
        // RETURN_TO_START_CAIRN sends the user to StartCairnActivity, and the test clears this
        // flag itself afterwards.
        app.boolPref["RETURN_TO_START_CAIRN"] = true
        assertEquals(StartCairnActivity::class.java.name, logIn().component!!.className)
        app.boolPref["RETURN_TO_START_CAIRN"] = false

        // RETURN_TO_DOWNLOAD_MAP returns to MainActivity with CLEAR_TOP, and the app clears this
        // flag on its own.
        app.boolPref["RETURN_TO_DOWNLOAD_MAP"] = true
        val back = logIn()
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertEquals(false, app.boolPref["RETURN_TO_DOWNLOAD_MAP"])

        // With promptTracking set, the MainActivity opened from the log-in result asks to start
        // recording and resets the flag.
        MainActivity.promptTracking = true
        Screens.open<MainActivity>(logIn())
        Acct.dialog(Acct.str(R.string.dialog_start_recording))
        assertFalse(MainActivity.promptTracking)
    }

    @Test
    fun emailSignUpMakesAnAccountAndSignsIn() {
        val m = Acct.mail()
        // The owner's profile email lets the sign-up email field suggest it before anything is
        // typed.
        Acct.owner(m)
        Acct.chooser(R.string.onboarding_prompt).findViewById<View>(R.id.emailButtonSignUp).performClick()
        val signUp = Screens.follow(EmailSignUpActivity::class.java)
        Acct.suggests(signUp, m)
        // Only the first name is given, so the server receives the placeholder surname string.
        Acct.fill(signUp, R.id.firstName to "Ada")
        // The form moves through three pages, name, email and password, each with its own next
        // button.
        signUp.findViewById<View>(R.id.nameNextButton).performClick()
        Acct.fill(signUp, R.id.email to m)
        signUp.findViewById<View>(R.id.emailNextButton).performClick()
        Acct.fill(signUp, R.id.password to "summit-22")
        signUp.findViewById<View>(R.id.createAccountButton).performClick()
        Screens.waitFor("signed up") { app.userManager.user?.email == m }
        val main = Screens.nextIntent()!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        val account = server.user(m)
        assertEquals("Ada", account.givenName)
        assertEquals(Acct.str(R.string.placeholder_surName), account.surname)
        // deviceInfo is sent with the new account and starts with "Android version".
        assertTrue(account.deviceInfo.startsWith("Android version"))
        // The saved token must match the one the UserManager holds in memory.
        assertEquals(app.userManager.bearerToken, Acct.storedToken()!!.access_token)
    }

    @Test
    fun signUpRefusesBadFieldsAndATakenEmail() {
        val taken = Acct.account()
        val s = Screens.open<EmailSignUpActivity>(Intent(app, EmailSignUpActivity::class.java))
        fun error(id: Int) = s.findViewById<TextInputLayout>(id).error?.toString()
        // With the name empty, the error appears on firstNameLayout and the name page stays
        // visible.
        s.findViewById<View>(R.id.nameNextButton).performClick()
        assertEquals(Acct.str(R.string.error_name_missing), error(R.id.firstNameLayout))
        assertTrue(s.findViewById<View>(R.id.signup_form_name).isShown)

        Acct.fill(s, R.id.firstName to "Ada")
        s.findViewById<View>(R.id.nameNextButton).performClick()
        // A malformed address fails the email check, so the password page stays hidden.
        Acct.fill(s, R.id.email to "ada-at-example")
        s.findViewById<View>(R.id.emailNextButton).performClick()
        assertEquals(Acct.str(R.string.error_invalid_email), error(R.id.emailLayout))
        assertFalse(s.findViewById<View>(R.id.signup_form_password).isShown)

        // The taken address passes the email page; it is refused only when the account is created.
        Acct.fill(s, R.id.email to taken)
        s.findViewById<View>(R.id.emailNextButton).performClick()
        s.findViewById<View>(R.id.createAccountButton).performClick()
        assertEquals(Acct.str(R.string.error_enter_password), error(R.id.passwordLayout))
        // A three-character password gets the invalid-password error instead of the enter-password
        // one.
        Acct.fill(s, R.id.password to "abc")
        s.findViewById<View>(R.id.createAccountButton).performClick()
        assertEquals(Acct.str(R.string.error_invalid_password), error(R.id.passwordLayout))

        // Now every field passes and the server refuses the address; the dialog offers to sign in
        // instead.
        Acct.fill(s, R.id.password to "another-pass")
        s.findViewById<View>(R.id.createAccountButton).performClick()
        Acct.settle()
        val d = Acct.dialog(Acct.str(R.string.try_signing_in))
        assertEquals(Acct.str(R.string.account_already_exists), Acct.message(d))
        assertNull(app.userManager.user)
        // button1 on that dialog starts LoginActivity with the address in EMAIL.
        d.findViewById<View>(R.id.button1).performClick()
        val login = Screens.nextIntent()!!
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals(taken, login.getStringExtra("EMAIL"))
    }

    @Test
    fun emailLogInSignsInOrShowsTheError() {
        val m = Acct.account()
        Acct.owner(m)
        Acct.chooser().findViewById<View>(R.id.emailButtonLogIn).performClick()
        val login = Screens.follow(LoginActivity::class.java)
        Acct.suggests(login, m)
        login.findViewById<View>(R.id.signInButton).performClick()
        Acct.dialog(Acct.str(R.string.error_field_required_title))

        Acct.fill(login, R.id.email to m, R.id.password to "wrong-pass")
        login.findViewById<View>(R.id.signInButton).performClick()
        // settle comes before the dialog because the wrong-password reply arrives from the server.
        Acct.settle()
        assertEquals("The email or password is incorrect.", Acct.message(Acct.dialog(Acct.str(R.string.error_password_wrong_title))))
        assertNull(app.userManager.user)

        // The forgot-password screen receives the email typed so far.
        login.findViewById<View>(R.id.forgotPasswordButton).performClick()
        val forgot = Screens.nextIntent()!!
        assertEquals(ForgotPasswordActivity::class.java.name, forgot.component!!.className)
        assertEquals(m, forgot.getStringExtra("EMAIL"))

        Acct.fill(login, R.id.password to Acct.PW)
        login.findViewById<View>(R.id.signInButton).performClick()
        Screens.waitFor("signed in") { app.userManager.user?.email == m }
        assertEquals(MainActivity::class.java.name, Screens.nextIntent()!!.component!!.className)
        val stored = Acct.storedToken()!!
        assertEquals(m, stored.user.email)
        assertEquals(app.userManager.bearerToken, stored.access_token)
        assertTrue(app.userManager.refreshToken.isNotBlank())
    }

    @Test
    fun forgotPasswordAsksTheServerToReset() {
        val m = Acct.account()
        val forgot = Screens.open<ForgotPasswordActivity>(Intent(app, ForgotPasswordActivity::class.java).putExtra("EMAIL", m))
        forgot.findViewById<View>(R.id.resetPasswordButton).performClick()
        // The server records each reset request by address, so waiting for it shows the call was
        // made.
        Screens.waitFor("reset sent") { server.forgotRequests().contains(m) }
        Acct.settle()
        // Confirming the success dialog finishes the activity.
        Acct.dialog(Acct.str(R.string.password_reset_title)).findViewById<View>(R.id.button1).performClick()
        assertTrue(forgot.isFinishing)

        // Each failure shows the dialog with the given title and leaves the activity open.
        fun tryWith(email: String, title: Int) {
            val f = Screens.open<ForgotPasswordActivity>(Intent(app, ForgotPasswordActivity::class.java).putExtra("EMAIL", email))
            f.findViewById<View>(R.id.resetPasswordButton).performClick()
            Acct.settle()
            Acct.dialog(Acct.str(title))
            assertFalse(f.isFinishing)
        }
        // These are an empty, a malformed and an unknown address, in that order. None of them adds
        // a request for m, which was asked for exactly once.
        tryWith("", R.string.error_field_required_title)
        tryWith("not-an-email", R.string.error_invalid_email_title)
        tryWith("nobody${System.nanoTime()}@example.com", R.string.error_reset_password_title)
        assertEquals(1, server.forgotRequests().count { it == m })

        // A signed-in user reaches the same screen through profile, email editing and then the
        // reset-password link, with their email already filled in.
        Acct.signUp()
        val profile = Screens.open<MyProfileActivity>(Intent(app, MyProfileActivity::class.java))
        profile.findViewById<View>(R.id.profileEmail).performClick()
        Acct.tap(Screens.follow(EditEmailActivity::class.java), Acct.str(R.string.resetPassword))
        val link = Screens.follow(ForgotPasswordActivity::class.java)
        assertEquals(app.userManager.user!!.email, Acct.text(link.findViewById(R.id.forgotPasswordEmail)))
    }

    @Test
    fun signOutClearsTheUserButNotWhileRecording() {
        val m = Acct.signUp()
        // This builds the state that sign-out has to wipe: a safety contact, a saved pre-start
        // message and a seen-tip flag.
        SafetyCircle.addUnique(SafetyContact("Ann", "ann@example.com"), app)
        PreStartCairnManager.preStartCairn.message = "Back by six"
        PreStartCairnManager.saveToDisk(app)
        app.boolPref["SEEN_TIP_MAIN_MAP"] = true
        val profile = Screens.open<MyProfileActivity>(Intent(app, MyProfileActivity::class.java))

        // Sign-out is refused while a track is recording, and confirming that dialog keeps the
        // user signed in.
        app.trackRecorder.startTracking("Evening walk")
        Screens.waitFor("recording") { app.trackRecorder.state == TrackRecorderState.Active }
        profile.findViewById<View>(R.id.signOut2).performClick()
        Acct.dialog(Acct.str(R.string.no_logout_tracking_title)).findViewById<View>(R.id.button1).performClick()
        assertEquals(m, app.userManager.user?.email)
        // The track is discarded, and its state must reach NoTrack before sign-out is tried again.
        app.trackRecorder.discardActiveTrack { }
        Screens.waitFor("discarded") { app.trackRecorder.state == TrackRecorderState.NoTrack }

        profile.findViewById<View>(R.id.signOut2).performClick()
        Acct.dialog(Acct.str(R.string.sign_out_title)).findViewById<View>(R.id.button1).performClick()
        val start = Screens.nextIntent()!!
        // a new task, so Back can't return to the signed-in screens
        assertTrue(start.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        Screens.open<OnboardingStartActivity>(start)
        // Sign-out finishes asynchronously, so the test waits until both the in-memory user and
        // the stored token are gone.
        Screens.waitFor("signed out") { app.userManager.user == null && Acct.storedToken() == null }
        assertEquals("", app.userManager.bearerToken)
        assertTrue(SafetyCircle.getSavedContacts(app).isEmpty())
        // Reloading from disk shows the saved pre-start cairn was cleared, not only the copy in
        // memory.
        PreStartCairnManager.loadFromDisk(app)
        assertEquals("", PreStartCairnManager.preStartCairn.message)
        assertTrue(PreStartCairnManager.preStartCairn.safetyContacts.isEmpty())
        assertEquals(false, app.boolPref["SEEN_TIP_MAIN_MAP"])
        assertEquals(false, app.boolPref["GUEST"])
    }
}
