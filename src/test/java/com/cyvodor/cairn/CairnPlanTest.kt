package com.cyvodor.cairn

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Contactables
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Data
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import android.widget.TimePicker
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.cyvodor.cairn.models.NotificationCairn
import com.cyvodor.cairn.models.PreStartCairnManager
import com.cyvodor.cairn.models.SafetyContact
import com.cyvodor.cairn.models.WaypointSearchResult
import com.cyvodor.cairn.util.LocationUpdatesService
import com.cyvodor.cairn.Cairn.click
import com.cyvodor.cairn.Cairn.item
import com.cyvodor.cairn.util.boolPref
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar

/** Steps the Cairn tests share: the app's own screens, clicked as a user clicks them. */
object Cairn {
    val app get() = Screens.app
    val server get() = TestCairnApplication.server
    val draft get() = PreStartCairnManager.preStartCairn
    fun str(id: Int) = app.getString(id)
    fun idle() = ShadowLooper.idleMainLooper()

    /** The phone as the tests find it: airplane mode off, the location service bindable, nothing left of an earlier test's process. */
    fun device() {
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0)
        val service = Robolectric.buildService(LocationUpdatesService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationUpdatesService::class.java), service.onBind(Intent()))
        SafetyCircle.clearSafetyContacts(app)
    }

    /** Item [i] of the list, laid out as on a tall screen. */
    fun RecyclerView.item(i: Int): View {
        idle()
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 6000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    fun RecyclerView.click(i: Int) { item(i).performClick(); idle() }

    /** Clicks the shown view whose text is [label]. */
    fun tap(a: Activity, label: String) = tapIn(a.window.decorView, label)

    fun tapIn(root: View, label: String) {
        fun find(v: View): View? = if (v is TextView && v.isShown && v.text.toString().equals(label, true)) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        (find(root) ?: throw AssertionError("no '$label' shown")).performClick()
        idle()
    }

    /** The showing dialog titled [title]. */
    fun dialog(title: Int): Dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<TextView>(R.id.title)?.text.toString() == str(title) }
        ?: throw AssertionError("no dialog '${str(title)}'; shown: " + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.findViewById<TextView>(R.id.title)?.text })

    fun press(d: Dialog, button: Int) { d.findViewById<View>(button).performClick(); idle() }

    /** Clicks the item titled [title] of the popup menu now on screen. */
    fun popupItem(title: String) {
        val views = Class.forName("android.view.WindowManagerGlobal").let { it.getMethod("getWindowViews").invoke(it.getMethod("getInstance").invoke(null)) } as List<*>
        val list = views.filterIsInstance<ViewGroup>().mapNotNull { findList(it) }.last()
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }
        list.performItemClick(null, i, 0)
        idle()
    }

    private fun findList(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findList(g.getChildAt(it)) } }

    fun signUp(): String = "cairn${System.nanoTime()}@example.com".also { m ->
        app.userManager.create2(m, "trail-pass", "Ann", "Walker") { _, _ -> }
        Screens.waitFor("sign-up") { app.userManager.user?.email == m }
    }

    fun buy() {
        BillingClient.testPurchase(Purchase("""{"productId":"cairn_premium_monthly","orderId":"GPA.${System.nanoTime()}","purchaseToken":"t${System.nanoTime()}",
            "purchaseTime":${System.currentTimeMillis()},"purchaseState":0,"acknowledged":true}""", "sig"))
        Screens.waitFor("premium") { app.hasAccessToPremiumFeatures() }
    }

    private var network: NetworkInfo? = null

    /** Turns the phone's network off or on again, with the broadcast Android sends. */
    fun online(on: Boolean) {
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        if (network == null) network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        cm.setActiveNetworkInfo(if (on) network else null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
    }

    /** The map, a search for [place] and its "Notify contacts" button. */
    fun pickPlace(main: MainActivity, place: String) {
        main.findViewById<View>(R.id.searchBar).performClick()
        main.findViewById<SearchView>(R.id.searchView).setQuery(place, false)
        idle()
        main.findViewById<RecyclerView>(R.id.searchResultsRecyclerView)
            .click(main.displayedWaypointItems.indexOfFirst { (it.searchResult as? WaypointSearchResult)?.waypoint?.name == place })
        val going = main.findViewById<View>(R.id.ImGoingHereButton)
        if (going.isShown) { going.performClick(); main.findViewById<View>(R.id.notifyContactsButton).performClick() }
        else main.findViewById<View>(R.id.CTAButton).performClick()
        idle()
    }

    /** Types [name] and [phoneOrEmail] into the add-contact form shown when the address book is not allowed. */
    fun typeContact(a: AddContactActivity, name: String, phoneOrEmail: String) {
        a.findViewById<EditText>(R.id.name1).setText(name)
        a.findViewById<EditText>(R.id.emailOrPhone1).setText(phoneOrEmail)
        a.findViewById<View>(R.id.add_button_text_entry).performClick()
        idle()
    }

    fun denyContacts(a: AddContactActivity) =
        a.onRequestPermissionsResult(AddContactActivity.PERMISSIONS_REQUEST_READ_CONTACTS, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_DENIED))

    /** Plans a Cairn from the map as a new user does: place, tomorrow 10 am, one typed contact, a suggested message. */
    fun plan(place: String = "Ape Cave"): StartCairnActivity {
        pickPlace(Screens.launch() as MainActivity, place)
        val time = Screens.follow(TimePickerActivity::class.java)
        time.findViewById<RecyclerView>(R.id.dayRecyclerView).click(1)
        time.findViewById<RecyclerView>(R.id.timeRecyclerView).click(1)
        tap(Screens.follow(SafetyCircleActivity::class.java), "Add contact")
        val add = Screens.follow(AddContactActivity::class.java)
        denyContacts(add)
        typeContact(add, "Ann Lee", "+1 206 543 2100")
        add.findViewById<View>(R.id.doneButtonCheckmark).performClick()
        val msg = Screens.follow(CairnMessageActivity::class.java)
        msg.findViewById<RecyclerView>(R.id.messageRecyclerView).click(0)
        tap(msg, str(R.string.dialog_OK))
        return Screens.follow(StartCairnActivity::class.java)
    }

    fun tomorrowAt(hour: Int) = dayAt(1, hour)

    fun dayAt(days: Int, hour: Int): Long = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, days); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    fun savedContacts(): List<SafetyContact> = Gson().fromJson(app.openFileInput(SafetyCircle.SAVED_CONTACTS_FILE).reader().readText(), object : TypeToken<List<SafetyContact>>() {}.type)

    fun restart() {
        PreStartCairnManager.preStartCairn = NotificationCairn()
        app.onCreate()
    }
}

/** A small address book for the contacts picker: rows in SQLite, queried with the picker's own selection. */
class AddressBook : ContentProvider() {
    private val db by lazy {
        SQLiteDatabase.create(null).apply {
            execSQL("create table data(${Data.MIMETYPE}, ${Data.CONTACT_ID}, ${Data.DISPLAY_NAME}, ${Data.DATA1}, ${Data.DATA2}, ${Phone.LABEL}, ${Data.PHOTO_THUMBNAIL_URI}, ${Data.PHOTO_URI})")
        }
    }
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = db.query("data", p, s, a, null, null, o)
    override fun insert(uri: Uri, values: ContentValues?): Uri { db.insert("data", null, values); return uri }
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** Jobs 11–13, 38 and 39: planning a Cairn, its check-in time and message, the safety circle and adding contacts. */
@RunWith(RobolectricTestRunner::class)
class CairnPlanTest {
    private val app = Cairn.app

    @Before
    fun device() = Cairn.device()

    @After
    fun unbuy() = BillingClient.testReset()

    @Test
    fun planFromAPlaceWalksTheMissingStepsAndTheDraftSurvivesARestart() {
        app.boolPref["GUEST"] = true
        val start = Cairn.plan()
        val text = Screens.describe(start)
        assertTrue(text, text.contains("Ape Cave") && text.contains("Ann Lee") && text.contains(Cairn.draft.message))
        assertEquals(Cairn.tomorrowAt(10), Cairn.draft.checkInDateMs)

        Cairn.restart()
        assertEquals("Ape Cave", Cairn.draft.destination?.name)
        assertEquals(listOf("Ann Lee"), Cairn.draft.safetyContacts.map { it.displayName })
        Screens.launch()
        val again = Screens.follow(StartCairnActivity::class.java)
        assertTrue(Screens.describe(again).contains("Ape Cave"))

        // With every step filled in, another place goes straight to the review screen.
        val main = Screens.open<MainActivity>(Intent(app, MainActivity::class.java))
        Cairn.pickPlace(main, "June Lake")
        Screens.follow(StartCairnActivity::class.java)
        assertEquals("June Lake", Cairn.draft.destination?.name)
    }

    @Test
    fun checkInTimeIsADayAndATimeInTheFuture() {
        app.boolPref["GUEST"] = true
        Cairn.pickPlace(Screens.launch() as MainActivity, "Ape Cave")
        val time = Screens.follow(TimePickerActivity::class.java)
        time.findViewById<RecyclerView>(R.id.dayRecyclerView).click(0)
        assertTrue(time.availableTimes.all { it.calendar.after(Calendar.getInstance()) })
        time.findViewById<RecyclerView>(R.id.timeRecyclerView).click(time.availableTimes.size - 1)
        time.findViewById<TimePicker>(R.id.timePicker).apply { hour = 0; minute = 0 }
        Cairn.tapIn(time.findViewById(R.id.timePickerWidget), Cairn.str(R.string.dialog_OK))
        Cairn.dialog(R.string.error_custom_time_passed_title)
        assertEquals(null, Screens.nextIntent())

        time.findViewById<RecyclerView>(R.id.dayRecyclerView).click(2)
        assertEquals(8, time.availableTimes.size)
        time.findViewById<RecyclerView>(R.id.timeRecyclerView).click(3)
        assertEquals(Cairn.dayAt(2, 15), Cairn.draft.checkInDateMs)
        assertTrue(app.openFileInput(PreStartCairnManager.PENDING_CAIRN_FILENAME).reader().readText().contains("${Cairn.dayAt(2, 15)}"))
        assertEquals("start_cairn", Screens.follow(SafetyCircleActivity::class.java).intent.getStringExtra("FLOW"))
    }

    @Test
    fun messageSuggestionsKeepTheTwentyMostRecent() {
        val msg = Screens.open<CairnMessageActivity>(Intent(app, CairnMessageActivity::class.java))
        msg.findViewById<RecyclerView>(R.id.messageRecyclerView).click(1)
        assertEquals("Going backpacking", msg.findViewById<EditText>(R.id.textInputEdit).text.toString())
        for (i in 1..21) {
            msg.findViewById<EditText>(R.id.textInputEdit).setText("Back by dark, trip $i")
            Cairn.tap(msg, Cairn.str(R.string.dialog_OK))
        }
        assertEquals("Back by dark, trip 21", Cairn.draft.message)
        val saved: List<String> = Gson().fromJson(app.openFileInput(CairnMessageActivity.SAVED_MESSAGES_FILE).reader().readText(), object : TypeToken<List<String>>() {}.type)
        assertEquals((21 downTo 2).map { "Back by dark, trip $it" }, saved)

        val again = Screens.open<CairnMessageActivity>(Intent(app, CairnMessageActivity::class.java))
        assertEquals("Back by dark, trip 21", again.findViewById<EditText>(R.id.textInputEdit).text.toString())
        again.findViewById<EditText>(R.id.textInputEdit).setText("x".repeat(41))
        again.findViewById<RecyclerView>(R.id.messageRecyclerView).click(0)
        Cairn.press(Cairn.dialog(R.string.dialog_replace_message), R.id.button1)
        assertEquals("Back by dark, trip 21", again.findViewById<EditText>(R.id.textInputEdit).text.toString())
    }

    @Test
    fun safetyCircleSelectsDeselectsDeletesAndHoldsTen() {
        app.boolPref["GUEST"] = true
        Screens.launch().findViewById<View>(R.id.hamburger).performClick()
        Screens.follow(SettingsActivity::class.java).findViewById<View>(R.id.safetyCircle).performClick()
        val ctl = Robolectric.buildActivity(SafetyCircleActivity::class.java, Screens.nextIntent()).setup()
        val circle = ctl.get()
        Cairn.tap(circle, "Add contact")
        val add = Screens.follow(AddContactActivity::class.java)
        Cairn.denyContacts(add)
        for (i in 1..10) Cairn.typeContact(add, "Friend $i", "friend$i@example.com")
        add.findViewById<View>(R.id.doneButtonCheckmark).performClick()
        assertTrue(add.isFinishing)
        ctl.pause().resume()
        assertEquals(10, Cairn.savedContacts().size)
        assertEquals(10, Cairn.draft.safetyContacts.size)

        val list = circle.findViewById<RecyclerView>(R.id.safetyCircleRecyclerView)
        list.click(10)
        Cairn.dialog(R.string.dialog_max_contacts_title)
        assertEquals(null, Screens.nextIntent())

        list.click(0)
        assertEquals(false, Cairn.savedContacts()[0].selected)
        assertEquals(9, Cairn.draft.safetyContacts.size)
        list.click(0)
        assertEquals(10, Cairn.draft.safetyContacts.size)

        list.item(1).findViewById<View>(R.id.threeDots).performClick()
        Cairn.popupItem("Remove from safety circle")
        assertEquals((1..10).filter { it != 2 }.map { "Friend $it" }, Cairn.savedContacts().map { it.displayName })
        assertEquals(9, Cairn.draft.safetyContacts.size)
    }

    @Test
    fun addContactFromTheAddressBookOrTypedAndRefusesBadOrBlockedNumbers() {
        Robolectric.setupContentProvider(AddressBook::class.java, Contactables.CONTENT_URI.authority)
        fun row(name: String, mime: String, value: String, type: Int) = app.contentResolver.insert(Contactables.CONTENT_URI, ContentValues().apply {
            put(Data.MIMETYPE, mime); put(Data.DISPLAY_NAME, name); put(Data.DATA1, value); put(Data.DATA2, type)
        })
        row("Ann Lee", Phone.CONTENT_ITEM_TYPE, "+1 206 543 2100", Phone.TYPE_MOBILE)
        row("Ann Lee", Email.CONTENT_ITEM_TYPE, "ann@example.com", Email.TYPE_HOME)
        row("Bob Ray", Phone.CONTENT_ITEM_TYPE, "+359 88 123 4567", Phone.TYPE_MOBILE)
        row("Andy Work", Phone.CONTENT_ITEM_TYPE, "+1 206 543 2199", Phone.TYPE_WORK)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)

        val circle = Screens.open<SafetyCircleActivity>(Intent(app, SafetyCircleActivity::class.java).putExtra("FLOW", "start_cairn"))
        Cairn.tap(circle, "Add contact")
        val add = Screens.follow(AddContactActivity::class.java)
        val search = add.findViewById<SearchView>(R.id.contactSearchView)
        search.setQuery("An", false)
        assertEquals(listOf("Andy Work", "Ann Lee", "Ann Lee"), add.addressBookContactItems.map { it.name })
        val list = add.findViewById<RecyclerView>(R.id.contactsRecyclerView)
        list.click(add.addressBookContactItems.indexOfFirst { it.email != null })
        list.click(add.addressBookContactItems.indexOfFirst { it.label == Cairn.str(Phone.getTypeLabelResource(Phone.TYPE_WORK)) })
        Cairn.press(Cairn.dialog(R.string.is_it_mobile_dialog_title), R.id.button1)
        search.setQuery("Bob", false)
        list.click(0)
        val refused = Cairn.dialog(R.string.contact_picker_error_header_invalid_phone)
        assertEquals(Cairn.str(R.string.blocked_country_dialog_message), refused.findViewById<TextView>(R.id.message).text.toString())
        assertEquals(listOf("Ann Lee", "Andy Work"), add.safetyContactsToSave.map { it.displayName })

        // Typed into the search: a blocked country (+1-721), then a number whose form needs a name and a valid entry.
        search.setQuery("+1 721 542 1234", false)
        Cairn.dialog(R.string.blocked_country_dialog_title)
        search.setQuery("+1 206 543 2111", false)
        add.OnClickSaveButton(add.findViewById(R.id.add_button))
        Cairn.dialog(R.string.custom_contact_dialog_name_missing_title)
        add.findViewById<EditText>(R.id.name).setText("Sue Park")
        add.findViewById<EditText>(R.id.emailOrPhone).setText("12")
        add.OnClickSaveButton(add.findViewById(R.id.add_button))
        Cairn.dialog(R.string.add_contact_error_dialog_title_mobile_or_email)
        add.findViewById<EditText>(R.id.emailOrPhone).setText("+1 206 543 2111")
        add.OnClickSaveButton(add.findViewById(R.id.add_button))
        add.findViewById<View>(R.id.doneButtonCheckmark).performClick()

        assertEquals(listOf("ann@example.com", "+1 206 543 2199", "+1 206 543 2111"), Cairn.savedContacts().map { it.email.ifEmpty { it.phoneNumber } })
        assertEquals(3, Cairn.draft.safetyContacts.size)
        Screens.follow(CairnMessageActivity::class.java)
    }
}
