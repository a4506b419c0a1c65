/*
 * Robolectric tests that drive the app through its own screens and check what it saves, schedules,
 * sends and shows. CairnSteps holds the shared steps: it clicks views, finds dialogs and popups,
 * follows each activity intent the app starts, switches the network on and off, and signs up or
 * buys premium through test hooks. plan() walks from the map to the start screen, and each
 * follow() takes the intent that the step before it queued, so the steps must run in that order.
 * The tests share state through Screens.app, the test server, the draft in PreStartCairnManager
 * and the app's private files. CairnAddressBook supplies contact rows, and the two test classes
 * cover planning and running a trip.
 */
package com.cyvodor.cairn

import android.Manifest.permission.*
import android.app.*
import android.content.*
import android.database.sqlite.SQLiteDatabase
import android.location.*
import android.net.*
import android.os.PowerManager
import android.provider.ContactsContract.CommonDataKinds.*
import android.provider.ContactsContract.Data
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.*
import com.cyvodor.cairn.CairnState.*
import com.cyvodor.cairn.models.*
import com.cyvodor.cairn.locationutil.AppPreferences
import com.cyvodor.cairn.locationutil.StashedPointDB
import com.cyvodor.cairn.util.CairnDotsManager
import com.cyvodor.cairn.util.LocationUpdatesService
import com.cyvodor.cairn.util.boolPref
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mapbox.geojson.LineString
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import java.util.Calendar
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

/** Steps the Cairn tests share: the app's own screens, clicked as a user clicks them. */
abstract class CairnSteps {
    val app get() = Screens.app
    val server get() = TestCairnApplication.server
    // A getter, not a stored value: when restart() replaces PreStartCairnManager.preStartCairn,
    // draft returns the new object.
    val draft get() = PreStartCairnManager.preStartCairn
    // Holds the first active NetworkInfo seen, so that online(true) can bring back the same
    // network after online(false) has set it to null.
    private var network: NetworkInfo? = null

    @Before
    fun device() {
        // Every test starts with airplane mode off; deviceChecks turns it on for its own run.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0)
        // Builds a real LocationUpdatesService and registers its binder on the shadow application,
        // so the app's bindService calls for that component connect to this instance.
        val service = Robolectric.buildService(LocationUpdatesService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationUpdatesService::class.java), service.onBind(Intent()))
        // Each test starts with no saved safety contacts, so counts such as ten in the circle
        // begin from zero.
        SafetyCircle.clearSafetyContacts(app)
    }

    @After
    fun unbuy() = BillingClient.testReset()

    fun str(id: Int) = app.getString(id)
    fun waitFor(what: String, done: () -> Boolean) = Screens.waitFor(what, done)
    // The reified type lets calls such as sys<AlarmManager>() look up a system service by class.
    inline fun <reified T> sys(): T = app.getSystemService(T::class.java)
    // Runs the tasks queued on the main looper. Most helpers call it after a click, so the app has
    // reacted before the next assertion.
    fun idle() = ShadowLooper.idleMainLooper()
    fun Activity.rv(id: Int): RecyclerView = findViewById(id)
    fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    fun Activity.press(id: Int) { findViewById<View>(id).performClick(); idle() }

    // Returns the row view at adapter position i, for the helpers and tests that click or search
    // rows.
    fun RecyclerView.item(i: Int): View {
        idle()
        // Forces a measure and layout pass at 4000 px square, which makes the list bind view
        // holders. The !! below fails for a position that does not fit in that area, or for -1.
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY).let { measure(it, it) }
        layout(0, 0, 4000, 4000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    fun RecyclerView.click(i: Int) { item(i).performClick(); idle() }

    // Searches depth-first: pick is tried on this view first, then on each child in order. The
    // first non-null result wins, or null if nothing matches.
    fun <T> View.find(pick: (View) -> T?): T? = pick(this) ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(pick) } }

    // The label is matched against any shown TextView, buttons included, ignoring case. The first
    // match in tree order is clicked, and an AssertionError names the label when none is found.
    fun tap(root: View, label: String) {
        (root.find { v -> v.takeIf { it is TextView && it.isShown && it.text.toString().equals(label, true) } } ?: throw AssertionError("no '$label'")).performClick()
        idle()
    }

    fun tap(a: Activity, label: String) = tap(a.window.decorView, label)

    // Picks the most recently shown dialog that is still showing and whose R.id.title text equals
    // the string. A dialog with no such view reads as "null" and never matches.
    fun dialog(title: Int): Dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<TextView>(R.id.title)?.text.toString() == str(title) }
        ?: throw AssertionError("no dialog '${str(title)}'")

    fun Dialog.press(button: Int) { findViewById<View>(button).performClick(); idle() }
    fun Dialog.message() = findViewById<TextView>(R.id.message).text.toString()
    // Builds an explicit intent with string extras. For example,
    // open<MainActivity>("START_TRACKING" to "now") starts the map with that extra.
    inline fun <reified T : Activity> open(vararg extras: Pair<String, String>): T = Screens.open(Intent(app, T::class.java).apply { extras.forEach { putExtra(it.first, it.second) } })

    // Popup menus sit in their own windows, out of reach of any activity's view tree.
    fun popupItem(title: String) {
        val wm = Class.forName("android.view.WindowManagerGlobal")
        // Calls WindowManagerGlobal.getInstance().getWindowViews() through reflection to list
        // every window's root view, keeps those holding a ListView, and takes the last, newest
        // popup. The click then goes to the first item whose text equals title, and first() throws
        // if there is none.
        val l = (wm.getMethod("getWindowViews").invoke(wm.getMethod("getInstance").invoke(null)) as List<*>).mapNotNull { (it as View).find { v -> v as? ListView } }.last()
        l.performItemClick(null, (0 until l.adapter.count).first { l.adapter.getItem(it).toString() == title }, 0)
        idle()
    }

    // The email is made unique with nanoTime, so repeated sign-ups never collide. The sign-up
    // callback is ignored, and the wait ends only once the signed-in user has this email.
    fun signUp(): String = "cairn${System.nanoTime()}@example.com".also { m ->
        app.userManager.create2(m, "trail-pass", "Ann", "Walker") { _, _ -> }
        waitFor("sign-up") { app.userManager.user?.email == m }
    }

    fun buy() {
        // The order id and purchase token come from nanoTime, so each call records a distinct
        // purchase. The wait below ends only when the app reports premium access.
        BillingClient.testPurchase(Purchase("""{"productId":"cairn_premium_monthly","orderId":"GPA.${System.nanoTime()}","purchaseToken":"t${System.nanoTime()}",
            "purchaseTime":${System.currentTimeMillis()},"purchaseState":0,"acknowledged":true}""", "sig"))
        waitFor("premium") { app.hasAccessToPremiumFeatures() }
    }

    // Use online(false) to drop the network and online(true) to restore the cached one. With tell
    // = false no CONNECTIVITY_ACTION broadcast is sent, so pendingStartRetriedOnAFix and
    // pendingStartRetriedOnResume can show that a retry comes from a location fix or from
    // launching, not from the broadcast.
    fun online(on: Boolean, tell: Boolean = true) {
        val cm = sys<ConnectivityManager>()
        if (network == null) network = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(if (on) network else null)
        if (tell) app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
    }

    // Searches the map for a place by name and moves on from the result.
    fun pickPlace(main: MainActivity, place: String) {
        main.press(R.id.searchBar)
        main.findViewById<SearchView>(R.id.searchView).setQuery(place, false)
        idle()
        // indexOfFirst gives -1 when no waypoint has this name, and item() then fails on the null
        // holder.
        main.rv(R.id.searchResultsRecyclerView).click(main.displayedWaypointItems.indexOfFirst { (it.searchResult as? WaypointSearchResult)?.waypoint?.name == place })
        // The screen shows one of two paths: the going-here button followed by the notify-contacts
        // button, or the single CTA button. The shown one is pressed.
        if (main.findViewById<View>(R.id.ImGoingHereButton).isShown) { main.press(R.id.ImGoingHereButton); main.press(R.id.notifyContactsButton) }
        else main.press(R.id.CTAButton)
    }

    // Fills the typed-entry fields and adds one contact. Repeated calls add several, as in
    // safetyCircleHoldsTen.
    fun typeContact(a: AddContactActivity, name: String, phoneOrEmail: String) {
        a.type(R.id.name1, name)
        a.type(R.id.emailOrPhone1, phoneOrEmail)
        a.press(R.id.add_button_text_entry)
    }

    // Reads started intents until none are left, skipping the permission-request intents that
    // requestPermissions starts. Returns null when no screen was opened, which the tests use to
    // prove that an error stopped the flow.
    fun next(): Intent? = generateSequence { Screens.nextIntent() }.firstOrNull { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }

    // Asserts that the next intent targets cls and then opens it. A step that skips a next()
    // leaves later follow() calls out of step.
    fun <T : Activity> follow(cls: Class<T>): T = next().let { assertEquals(cls.name, it?.component?.className); Screens.open(it!!) }

    // Reports READ_CONTACTS as denied (-1 is PERMISSION_DENIED), so the tests add contacts by
    // typing them.
    fun denyContacts(a: AddContactActivity) = a.onRequestPermissionsResult(AddContactActivity.PERMISSIONS_REQUEST_READ_CONTACTS, arrayOf(READ_CONTACTS), intArrayOf(-1))

    /** Ape Cave, tomorrow 10 am, one typed contact, a suggested message: planned from the map as a new user plans it. */
    val tomorrow10: (TimePickerActivity) -> Unit = { it.rv(R.id.dayRecyclerView).click(1); it.rv(R.id.timeRecyclerView).click(1) }
    // Each follow() consumes the intent opened by the step before it. The start screen is returned
    // without pressing send, so callers choose the network and premium state first.
    fun plan(pickTime: (TimePickerActivity) -> Unit = tomorrow10): StartCairnActivity {
        pickPlace(Screens.launch() as MainActivity, "Ape Cave")
        pickTime(follow(TimePickerActivity::class.java))
        tap(follow(SafetyCircleActivity::class.java), "Add contact")
        val add = follow(AddContactActivity::class.java)
        // The permission answer comes before typing, so the contact is added on the typed-entry
        // path.
        denyContacts(add)
        typeContact(add, "Ann Lee", "+1 206 543 2100")
        add.press(R.id.doneButtonCheckmark)
        val msg = follow(CairnMessageActivity::class.java)
        // Position 0 is the first suggested message; OK then moves on to the start screen.
        msg.rv(R.id.messageRecyclerView).click(0)
        tap(msg, str(R.string.dialog_OK))
        return follow(StartCairnActivity::class.java)
    }

    // dayAt(1, 10) is tomorrow at 10:00:00.000 local time, the exact value tomorrow10 should store
    // as checkInDateMs.
    fun dayAt(days: Int, hour: Int): Long = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, days); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    // The anonymous TypeToken subclass keeps the full generic type, such as List<SafetyContact>,
    // for Gson. That needs the reified T.
    inline fun <reified T> file(name: String): T = Gson().fromJson(app.openFileInput(name).reader().readText(), object : TypeToken<T>() {}.type)
    fun savedContacts() = file<List<SafetyContact>>(SafetyCircle.SAVED_CONTACTS_FILE)

    // Drops the in-memory draft and reruns onCreate, so whatever the app shows afterward must come
    // from what it saved.
    fun restart() {
        PreStartCairnManager.preStartCairn = NotificationCairn()
        app.onCreate()
    }
}

/** A small address book for the contacts picker and the owner's profile: rows in SQLite, queried with the picker's own selection. */
class CairnAddressBook : ContentProvider() {
    /**
     * An in-memory SQLite database with untyped columns named after the ContactsContract Data
     * columns the picker reads. It is created on first use.
     */
    private val db by lazy { SQLiteDatabase.create(null).apply { execSQL("create table data(mimetype, contact_id, display_name, data1, data2, data3, photo_thumb_uri, photo_uri, is_primary)") } }
    override fun onCreate() = true
    /**
     * The uri is ignored. Projection, selection, arguments and sort order go straight to the one
     * table, so any query under the authority reads the same rows.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = db.query("data", p, s, a, null, null, o)
    /**
     * Returns the uri it was given, not a row uri.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri { db.insert("data", null, values); return uri }
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** Plan, check-in time, message, safety circle, adding contacts. */
@RunWith(RobolectricTestRunner::class)
class CairnPlanTest : CairnSteps() {
    @Test
    fun planFromAPlaceKeepsTheDraft() {
        app.boolPref["GUEST"] = true
        val text = Screens.describe(plan())
        assertTrue(text, text.contains("Ape Cave") && text.contains("Ann Lee") && text.contains(draft.message))
        assertEquals(dayAt(1, 10), draft.checkInDateMs)

        // After the reload the draft still holds the place and the contact, and launching goes
        // straight back to the start screen.
        restart()
        assertEquals("Ape Cave" to listOf("Ann Lee"), draft.destination?.name to draft.safetyContacts.map { it.displayName })
        Screens.launch()
        follow(StartCairnActivity::class.java)

        // Choosing a second place from the map replaces the draft's destination.
        pickPlace(open(), "June Lake")
        follow(StartCairnActivity::class.java)
        assertEquals("June Lake", draft.destination?.name)
    }

    @Test
    fun checkInTimeIsInTheFuture() {
        app.boolPref["GUEST"] = true
        pickPlace(Screens.launch() as MainActivity, "Ape Cave")
        val time = follow(TimePickerActivity::class.java)
        time.rv(R.id.dayRecyclerView).click(0)
        // Day position 0 is today; every time it offers must still be in the future.
        assertTrue(time.availableTimes.all { it.calendar.after(Calendar.getInstance()) })
        // The last slot opens the custom time picker. Midnight today has already passed, so OK
        // shows an error and no screen follows.
        time.rv(R.id.timeRecyclerView).click(time.availableTimes.size - 1)
        time.findViewById<TimePicker>(R.id.timePicker).apply { hour = 0; minute = 0 }
        tap(time.findViewById<View>(R.id.timePickerWidget), str(R.string.dialog_OK))
        dialog(R.string.error_custom_time_passed_title)
        assertEquals(null, next())

        time.rv(R.id.dayRecyclerView).click(2)
        // Day position 2 offers 8 slots, and slot 3 is 15:00, as the next assertion shows.
        assertEquals(8, time.availableTimes.size)
        time.rv(R.id.timeRecyclerView).click(3)
        assertEquals(dayAt(2, 15), draft.checkInDateMs)
        // The chosen time is also written to the pending-cairn file, not only kept in memory.
        assertEquals(dayAt(2, 15), file<NotificationCairn>(PreStartCairnManager.PENDING_CAIRN_FILENAME).checkInDateMs)
        assertEquals("start_cairn", follow(SafetyCircleActivity::class.java).intent.getStringExtra("FLOW"))
    }

    @Test
    fun messageKeepsTwentyRecent() {
        val msg = open<CairnMessageActivity>()
        msg.rv(R.id.messageRecyclerView).click(1)
        assertEquals("Going backpacking", msg.findViewById<EditText>(R.id.textInputEdit).text.toString())
        // Twenty-one messages are sent; the saved list keeps the newest 20, newest first, from
        // trip 21 down to trip 2, so trip 1 is dropped.
        for (i in 1..21) {
            msg.type(R.id.textInputEdit, "Back by dark, trip $i")
            tap(msg, str(R.string.dialog_OK))
        }
        assertEquals("Back by dark, trip 21", draft.message)
        assertEquals((21 downTo 2).map { "Back by dark, trip $it" }, file<List<String>>(CairnMessageActivity.SAVED_MESSAGES_FILE))

        val again = open<CairnMessageActivity>()
        val box = again.findViewById<EditText>(R.id.textInputEdit)
        assertEquals("Back by dark, trip 21", box.text.toString())
        // With 41 typed characters in the box, choosing a suggestion asks before replacing them.
        // Position 1 is now the second-newest message, trip 20.
        box.setText("x".repeat(41))
        again.rv(R.id.messageRecyclerView).click(1)
        dialog(R.string.dialog_replace_message).press(R.id.button1)
        assertEquals("Back by dark, trip 20", box.text.toString())
    }

    @Test
    fun safetyCircleHoldsTen() {
        app.boolPref["GUEST"] = true
        Screens.launch().press(R.id.hamburger)
        follow(SettingsActivity::class.java).press(R.id.safetyCircle)
        // Built by hand from the queued intent, so the test keeps the controller and can pause and
        // resume the screen.
        val ctl = Robolectric.buildActivity(SafetyCircleActivity::class.java, next()).setup()
        tap(ctl.get(), "Add contact")
        val add = follow(AddContactActivity::class.java)
        denyContacts(add)
        for (i in 1..10) typeContact(add, "Friend $i", "friend$i@example.com")
        add.press(R.id.doneButtonCheckmark)
        assertTrue(add.isFinishing)
        // Pausing and resuming makes the screen reload, after which both the saved file and the
        // draft hold ten contacts.
        ctl.pause().resume()
        assertEquals(10 to 10, savedContacts().size to draft.safetyContacts.size)

        val list = ctl.get().rv(R.id.safetyCircleRecyclerView)
        // Clicking position 10, just past the ten contacts, shows the maximum-contacts dialog and
        // opens nothing.
        list.click(10)
        dialog(R.string.dialog_max_contacts_title)
        assertEquals(null, next())

        // The first click deselects contact 1 (9 left in the draft); the second selects it again.
        list.click(0)
        assertEquals(false to 9, savedContacts()[0].selected to draft.safetyContacts.size)
        list.click(0)
        assertEquals(10, draft.safetyContacts.size)

        // Position 1 is Friend 2, so the file keeps the other nine in their order.
        list.item(1).findViewById<View>(R.id.threeDots).performClick()
        popupItem("Remove from safety circle")
        assertEquals((1..10).filter { it != 2 }.map { "Friend $it" }, savedContacts().map { it.displayName })
        assertEquals(9, draft.safetyContacts.size)
    }

    @Test
    fun addContactChecksNumbers() {
        // Registers the address book under the Contactables authority, so the picker's contact
        // queries read these rows.
        Robolectric.setupContentProvider(CairnAddressBook::class.java, Contactables.CONTENT_URI.authority)
        fun row(name: String, mime: String, value: String, type: Int) = app.contentResolver.insert(Contactables.CONTENT_URI, ContentValues().apply {
            put(Data.MIMETYPE, mime); put(Data.DISPLAY_NAME, name); put(Data.DATA1, value); put(Data.DATA2, type)
        })
        row("Ann Lee", Phone.CONTENT_ITEM_TYPE, "+1 206 543 2100", Phone.TYPE_MOBILE)
        row("Ann Lee", Email.CONTENT_ITEM_TYPE, "ann@example.com", Email.TYPE_HOME)
        row("Bob Ray", Phone.CONTENT_ITEM_TYPE, "+359 88 123 4567", Phone.TYPE_MOBILE)
        row("Andy Work", Phone.CONTENT_ITEM_TYPE, "+1 206 543 2199", Phone.TYPE_WORK)
        shadowOf(app).grantPermissions(READ_CONTACTS)

        tap(open<SafetyCircleActivity>("FLOW" to "start_cairn"), "Add contact")
        val add = follow(AddContactActivity::class.java)
        val search = add.findViewById<SearchView>(R.id.contactSearchView)
        val list = add.rv(R.id.contactsRecyclerView)
        search.setQuery("An", false)
        // "An" matches one contact twice, once for the phone and once for the email, plus the
        // work-phone contact. The contact with no match is absent.
        assertEquals(listOf("Andy Work", "Ann Lee", "Ann Lee"), add.addressBookContactItems.map { it.name })
        list.click(add.addressBookContactItems.indexOfFirst { it.email != null })
        // The query is set again before the next pick.
        search.setQuery("An", false)
        // A work-type number brings up the question of whether it is a mobile; button1 accepts it.
        list.click(add.addressBookContactItems.indexOfFirst { it.label == str(Phone.getTypeLabelResource(Phone.TYPE_WORK)) })
        dialog(R.string.is_it_mobile_dialog_title).press(R.id.button1)
        search.setQuery("Bob", false)
        list.click(0)
        // The +359 number is refused with the blocked-country message.
        assertEquals(str(R.string.blocked_country_dialog_message),
            dialog(R.string.contact_picker_error_header_invalid_phone).message())

        // A number typed into the search box is checked too, and this one also gets the
        // blocked-country dialog.
        search.setQuery("+1 721 542 1234", false)
        dialog(R.string.blocked_country_dialog_title)
        search.setQuery("+1 206 543 2111", false)
        add.press(R.id.add_button)
        // Manual entry rejects a missing name, then the value "12", before the valid number is
        // accepted.
        dialog(R.string.custom_contact_dialog_name_missing_title)
        add.type(R.id.name, "Sue Park")
        add.type(R.id.emailOrPhone, "12")
        add.press(R.id.add_button)
        dialog(R.string.add_contact_error_dialog_title_mobile_or_email)
        add.type(R.id.emailOrPhone, "+1 206 543 2111")
        add.press(R.id.add_button)
        add.press(R.id.doneButtonCheckmark)

        // Saved order: the email, the accepted work phone, the typed number. ifEmpty reads the
        // phone when a contact has no email.
        assertEquals(listOf("ann@example.com", "+1 206 543 2199", "+1 206 543 2111"), savedContacts().map { it.email.ifEmpty { it.phoneNumber } })
        assertEquals(3, draft.safetyContacts.size)
        follow(CairnMessageActivity::class.java)
    }
}

/** Send, pending start/end, check-in, clean-up, status button, device checks, share. */
@RunWith(RobolectricTestRunner::class)
class CairnTripTest : CairnSteps() {
    @Before
    fun allowLocation() = shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)

    /**
     * Maps each alarm's receiver class simple name to its trigger time. associate keeps only the
     * last alarm per name.
     */
    private fun alarms() = shadowOf(sys<AlarmManager>()).scheduledAlarms
        .associate { shadowOf(it.operation).savedIntent.component!!.className.substringAfterLast('.') to it.triggerAtTime }

    private fun button(main: MainActivity) = main.findViewById<Button>(R.id.notifyButton).text.toString()

    private fun send(start: StartCairnActivity) = start.press(R.id.sendButton)

    private fun endTrip(main: MainActivity) {
        main.press(R.id.notifyButton)
        dialog(R.string.end_cairn_confirmation_title).press(R.id.button1)
        // Waits for the active Cairn to clear, which the end-of-trip tests treat as check-in done.
        waitFor("check-in") { app.activeCairn == null }
    }

    /** A paying user's Cairn, sent online (past the start SMS) or offline. */
    private fun started(offline: Boolean = false, pickTime: (TimePickerActivity) -> Unit = tomorrow10): Pair<MainActivity, NotificationCairn> {
        // Sign-up and premium come first, because sendStopsAtEachCheck and sendStartsAPaidCairn
        // show that send stops without them.
        signUp()
        buy()
        val start = plan(pickTime)
        online(!offline)
        send(start)
        // Offline, button1 accepts the no-internet prompt. Online, button2 declines the map
        // download.
        if (offline) dialog(R.string.pending_start_prompt_no_internet_title).press(R.id.button1)
        else dialog(R.string.download_map_prompt).press(R.id.button2)
        // Waits until the app holds a Cairn whose state has moved past AwaitingStartResponse.
        waitFor("start") { app.activeCairn != null && app.activeCairnState != AwaitingStartResponse }
        // The online path also consumes the SMS intent, so later next() calls in a test see what
        // comes after it.
        return (follow(MainActivity::class.java) to app.activeCairn!!).also { if (!offline) next() }
    }

    @Test
    fun sendStartsAPaidCairn() {
        val email = signUp()
        val start = plan()
        val id = draft.cairnID
        // Without premium, send opens the subscription wall with ATTEMPT "start_cairn", and
        // nothing reaches the server.
        send(start)
        val wall = next()!!
        assertEquals(SubscriptionWallActivity::class.java.name to "start_cairn", wall.component?.className to wall.getStringExtra("ATTEMPT"))
        assertNull(server.trip(id))

        buy()
        send(start)
        dialog(R.string.download_map_prompt).press(R.id.button2)
        waitFor("start") { app.activeCairnState == Active }
        val trip = server.trip(id)
        // The server keeps the owner's email, the place under "w", and the contact in "r2" as an
        // sms: address with the spaces removed.
        assertEquals(listOf(email, "Ape Cave", "sms:+12065432100"), listOf(trip.owner.email, trip.data["w"].asString, trip.data["r2"].asJsonArray[0].asJsonObject["email"].asString))
        assertEquals(dayAt(1, 10), trip.dueAt)
        val main = follow(MainActivity::class.java)
        // The due-soon alarm fires 15 minutes before the due time: 10:00 tomorrow gives 9:45.
        assertEquals(dayAt(1, 10) - 15 * 60_000, alarms()["NotificationDueSoonReceiver"])

        val sms = next()!!
        assertEquals(Intent.ACTION_SENDTO to "smsto:+1 206 543 2100,", sms.action to sms.dataString)
        // The SMS body carries a link ending in "/?c=" and the first 8 characters of the Cairn id.
        assertTrue(sms.getStringExtra("sms_body")!!.contains("/?c=" + id.substring(0, 8)))
        assertTrue(button(main).startsWith(str(R.string.button_end_trip) + "\nDue back"))
    }

    @Test
    fun sendStopsAtEachCheck() {
        app.boolPref["GUEST"] = true
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        buy()
        val start = plan()
        send(start)
        // The guest is stopped first by the sign-in dialog, which leads to account creation.
        dialog(R.string.dialog_error_sign_in_title).press(R.id.button1)
        assertEquals(CreateAccountTypeActivity::class.java.name, next()!!.component?.className)

        signUp()
        send(start)
        // After sign-up, send asks for location. The test grants exactly what was requested and
        // replays the result with 0s (PERMISSION_GRANTED).
        dialog(R.string.location_permission_rationale).press(R.id.button1)
        val asked = shadowOf(start).lastRequestedPermission
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        start.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0))
        idle()
        // Accepting the map download leads to a screen opened with DOWNLOAD_MAP = "now".
        dialog(R.string.download_map_prompt).press(R.id.button1)
        waitFor("start") { app.activeCairnState == Active }
        assertEquals("now", next()!!.getStringExtra("DOWNLOAD_MAP"))
    }

    @Test
    fun offlineSendIsSentWhenOnline() {
        val (main, cairn) = started(true)
        // While the start is pending, an overdue alarm is set for the check-in time itself.
        assertEquals(cairn.checkInDateMs, alarms()["NotificationPendingStartOverdueReceiver"])
        assertTrue(button(main).startsWith(str(R.string.pending_start_trip_button)))
        assertNull(server.trip(cairn.cairnID))

        // The connectivity broadcast makes the app resend the start. Once it succeeds, the overdue
        // alarm is swapped for the due-soon alarm.
        online(true)
        waitFor("retried start") { app.activeCairnState == Active }
        assertTrue(server.trip(cairn.cairnID).data["sendsms"].asBoolean)
        dialog(R.string.pending_start_confirmed_trip)
        assertEquals(null, alarms()["NotificationPendingStartOverdueReceiver"])
        assertEquals(cairn.checkInDateMs - 15 * 60_000, alarms()["NotificationDueSoonReceiver"])
        assertTrue(button(main).startsWith(str(R.string.button_end_trip)))
    }

    @Test
    fun pendingStartRetriedOnAFix() {
        val (_, cairn) = started(true)
        // The network comes back silently; only the location fix below can trigger the retry.
        online(true, tell = false)
        shadowOf(sys<LocationManager>()).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 46.15; longitude = -122.18; accuracy = 5f; time = System.currentTimeMillis()
        })
        waitFor("retried start") { server.trip(cairn.cairnID)?.state == "active" }
    }

    @Test
    fun fixesDrawTheCairnsDots() {
        val (main, _) = started()
        main.press(R.id.currentLocation)
        waitFor("location layer") { main.mapboxMap!!.locationComponent.isLocationComponentEnabled }
        val worker = Executors.newSingleThreadExecutor()
        // Counts the stashed points on a worker thread and blocks until the count is back.
        fun stashed() = worker.submit<Int> { StashedPointDB.getInstance(app)!!.stashedPointDao().getAll().size }.get()
        for (i in 0..2) {
            shadowOf(sys<LocationManager>()).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                // Each fix is 0.01° further north and 10 minutes later, both in wall time (600 000
                // ms) and in elapsed time (600 × 10^9 ns).
                latitude = 46.15 + i * 0.01; longitude = -122.18; accuracy = 5f; time = System.currentTimeMillis() + i * 600_000L; elapsedRealtimeNanos = i * 600_000_000_000L
            })
            // Waits until i + 1 points are stored before sending the next fix.
            waitFor("stashed") { stashed() > i }
        }
        fun dots() = main.mapboxMap!!.style!!.getSource(CairnDotsManager.sourceID) as GeoJsonSource?
        waitFor("dots") { (dots()?.querySourceFeatures(null)?.single()?.geometry() as LineString?)?.coordinates()?.size ?: 0 >= 2 }
    }

    @Test
    fun pendingStartRetriedOnResume() {
        val (_, cairn) = started(true)
        // Restarts the app with the start still pending. The network returns silently, so the
        // retry must come from launching.
        restart()
        online(true, tell = false)
        Screens.launch()
        waitFor("retried start") { server.trip(cairn.cairnID)?.state == "active" }
    }

    @Test
    fun cancelPendingStart() {
        val (main, cairn) = started(true)
        main.press(R.id.notifyButton)
        // Cancelling a pending start clears it and its alarm, and the later reconnect sends
        // nothing to the server.
        dialog(R.string.cancel_trip).press(R.id.button1)
        dialog(R.string.pending_start_cancel_success)
        assertNull(app.activeCairn)
        assertEquals(null, alarms()["NotificationPendingStartOverdueReceiver"])
        online(true)
        assertNull(server.trip(cairn.cairnID))
        assertEquals(str(R.string.notify_my_safety_circle2), button(main))
    }

    @Test
    fun endTripChecksIn() {
        val (main, cairn) = started()
        endTrip(main)
        assertEquals("checked_in", server.trip(cairn.cairnID).state)
        dialog(R.string.dialog_congrats_title)
        val sms = next()!!
        assertEquals("smsto:+1 206 543 2100,", sms.dataString)
        assertTrue(sms.getStringExtra("sms_body")!!.contains(cairn.getLocateUrl(app)))
        // After check-in no alarms are left.
        assertEquals(emptyMap<String, Long>(), alarms())
        assertEquals(str(R.string.notify_my_safety_circle2), button(main))
    }

    @Test
    fun endTripOfflineIsSentLater() {
        val (main, cairn) = started()
        online(false)
        main.press(R.id.notifyButton)
        // Offline, ending the trip is stored as PendingEnd, and the server still shows the trip as
        // active until the network returns.
        dialog(R.string.pending_end_trip_title).press(R.id.button1)
        assertEquals(PendingEnd, app.activeCairnState)
        assertTrue(button(main).startsWith(str(R.string.pending_end_trip_button)))
        assertEquals("active", server.trip(cairn.cairnID).state)

        online(true)
        waitFor("ended") { app.activeCairn == null }
        // The check-in sent later is marked as delayed.
        assertEquals("checked_in" to true, server.trip(cairn.cairnID).let { it.state to it.delayedCheckIn })
        dialog(R.string.pending_end_trip_trip_ended).press(R.id.button1)
        assertEquals(str(R.string.notify_my_safety_circle2), button(main))
    }

    @Test
    fun endTripGone404CountsAsDone() {
        val (main, cairn) = started()
        // The trip is deactivated on the server behind the app's back; ending it still shows the
        // congratulations dialog.
        assertTrue(app.api2.service.deactivateCairn(cairn.cairnID).execute().isSuccessful)
        endTrip(main)
        dialog(R.string.dialog_congrats_title)
    }

    @Test
    fun orphanStartIsDeactivated() {
        signUp()
        buy()
        val start = plan()
        val id = draft.cairnID
        send(start)
        // Clicks without idling, so the server's reply to the start is not yet handled.
        dialog(R.string.download_map_prompt).findViewById<View>(R.id.button2).performClick()
        // Polls for up to 250 × 20 ms = 5 s until the server holds the trip.
        repeat(250) { if (server.trip(id) == null) Thread.sleep(20) }
        // Back on the map before the reply: the start is cancelled and its id kept for clean-up.
        val map = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        assertEquals(NoCairn, app.activeCairnState)
        // the location service reads the active Cairn from here, so none is left behind
        assertNull(AppPreferences(app).getString("ACTIVE_CAIRN_ID", null))
        assertEquals(listOf(id), file<List<String>>("cairnsToCancel.json"))
        assertEquals("active", server.trip(id).state)

        // Resuming the map runs the clean-up, which deactivates the trip and empties the pending
        // list.
        map.pause().resume()
        waitFor("deactivated") { server.trip(id).state == "deactivated" && file<List<String>>("cairnsToCancel.json").isEmpty() }
    }

    @Test
    fun statusTurnsOverdue() {
        // Due in the next minute, or in two minutes once past second 40, so the due time stays
        // ahead while the picker runs. For example, 10:15:50 gives 10:17.
        val due = Calendar.getInstance().apply { add(Calendar.MINUTE, if (get(Calendar.SECOND) > 40) 2 else 1) }
        val (main, cairn) = started { time ->
            time.rv(R.id.dayRecyclerView).click(if (due.get(Calendar.DATE) == Calendar.getInstance().get(Calendar.DATE)) 0 else 1)
            time.rv(R.id.timeRecyclerView).click(time.availableTimes.size - 1)
            time.findViewById<TimePicker>(R.id.timePicker).apply { hour = due.get(Calendar.HOUR_OF_DAY); minute = due.get(Calendar.MINUTE) }
            tap(time.findViewById<View>(R.id.timePickerWidget), str(R.string.dialog_OK))
        }
        assertTrue(button(main).startsWith(str(R.string.button_end_trip) + "\nDue back"))
        // Waits in real time until the due time passes, then runs two minutes of looper time so
        // the button can refresh to overdue.
        while (System.currentTimeMillis() <= cairn.checkInDateMs) Thread.sleep(200)
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES)
        assertEquals(str(R.string.button_end_trip) + "\n" + str(R.string.button_overdue), button(main))
    }

    @Test
    fun deviceChecks() {
        shadowOf(sys<LocationManager>()).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(sys<TelephonyManager>()).setSimState(TelephonyManager.SIM_STATE_ABSENT)
        shadowOf(sys<PowerManager>()).setIsPowerSaveMode(true)
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        val (main, _) = started()
        val notes = shadowOf(sys<NotificationManager>())
        // With GPS off, no SIM, power saving on and airplane mode on, these four notifications
        // must be posted. Number 1002 opens the location settings.
        for (id in listOf(1001, 1002, 1004, 1005)) assertNotNull("notification $id", notes.getNotification(id))
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(notes.getNotification(1002).contentIntent).savedIntent.action)

        main.press(R.id.currentLocation)
        dialog(R.string.prompt_gps_is_disabled).press(R.id.button1)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next()!!.action)

        // Opening the map with START_TRACKING shows the GPS dialog with the tracking message.
        open<MainActivity>("START_TRACKING" to "now")
        assertEquals(str(R.string.prompt_enable_gps_tracking), dialog(R.string.prompt_gps_is_disabled).message())
    }

    @Test
    fun shareSendsLocateLink() {
        val (main, cairn) = started()
        main.press(R.id.hamburger)
        follow(SettingsActivity::class.java).press(R.id.myProfileRow)
        val list = follow(MyTripsActivity::class.java).rv(R.id.tripsTracksRecyclerView)
        // Waits for more than one row, then opens position 1 as the trip.
        waitFor("trip list") { (list.adapter?.itemCount ?: 0) > 1 }
        list.click(1)
        val details = follow(TripDetailsActivity::class.java)
        details.onClickMenuButton(details.window.decorView)
        popupItem("Share")
        // The started intent is a wrapper whose EXTRA_INTENT holds the ACTION_SEND share. Its text
        // must carry a link with the first 8 characters of the id.
        val share = next()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(Regex("http://[^/ ]+/\\?c=" + cairn.cairnID.substring(0, 8))))
    }
}
