/*
 * Shows the setup screen for a pending cairn and, when Send is pressed, runs the checks and
 * prompts that lead to starting it. The screen reads and writes the shared
 * PreStartCairnManager.preStartCairn, which the time, contacts and message activities launched
 * from here also fill in, and setUpDefaults redraws it on create and on resume. onClickSend is
 * called again after each asynchronous prompt (location permission, map download) until it shows
 * an alert, offers a pending start or calls cyvoDor.startCairn. The fields
 * alreadyAskedForLocationPermissions and addDownloadMapExtra record which prompts are done. Start
 * results come back through the CairnStateChangeDelegate callbacks, registered in onStart and
 * removed in onStop, and the nested CairnValidator subclasses each check one precondition and show
 * their own dialog when it fails.
 */
package com.cyvodor.cairn

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.cyvodor.cairn.database.model.Waypoint
import com.cyvodor.cairn.models.CairnUser
import com.cyvodor.cairn.models.PreStartCairnManager
import com.cyvodor.cairn.models.SafetyContact
import com.cyvodor.cairn.util.airplaneModeOn
import com.cyvodor.cairn.util.boolPref
import com.cyvodor.cairn.util.cyvoDor
import com.cyvodor.cairn.util.hasInternet
import com.cyvodor.cairn.util.UserStateValidator
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.squareup.phrase.Phrase

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

import unnamed.BackgroundImageManager

class StartCairnActivity : AppCompatActivity(), PermissionsListener, CairnStateChangeDelegate {

    /**
     * Set to true the first time checkLocationServicesPermissions runs and never reset in this
     * class, so the location dialog appears at most once per activity instance; after that
     * onClickSend moves past the permission step whether or not permission was granted.
     */
    var alreadyAskedForLocationPermissions = false
    /**
     * Replaced in onCreate by a new manager; results reach it through onRequestPermissionsResult,
     * which then calls onPermissionResult.
     */
    var permissionsManager = PermissionsManager(this)
    var safetyContactItems: List<SafetyContactItem> = listOf()
    /**
     * Three-state choice read by onClickSend: "ask" shows promptMapDownload, while "yes" or "no"
     * skips it. A value of "yes" makes onStartCairnSuccess add the DOWNLOAD_MAP extra. Nothing
     * here sets it back to "ask", so a choice lasts for the activity instance.
     */
    var addDownloadMapExtra = "ask"

    /**
     * Called by cyvoDor while this activity is the registered delegate; the call may arrive off
     * the main thread, so the view update is posted to the UI thread.
     */
    override fun onStateChange() {
        runOnUiThread(object : Runnable { // Do a little threadsafe code
            override fun run() {
                updateButtonState()
            }
        })
    }

    /**
     * Send is enabled only in the NoCairn state. While a start request is pending or a cairn is
     * active, the spinner and darkening overlay cover the screen and the button label is blanked.
     * Any other state hides them and sets the Send label, which replaces a Start trip label set by
     * updateOverdueOnlyUI.
     */
    fun updateButtonState() {
        val sendButton = findViewById<Button>(R.id.sendButton)
        sendButton.isEnabled = (cyvoDor.activeCairnState == CairnState.NoCairn)

        // Block the screen if we're awaiting a response from the server.
        if (cyvoDor.activeCairnState == CairnState.AwaitingStartResponse ||
            cyvoDor.activeCairnState == CairnState.Active) {
            val spinner = findViewById<ProgressBar>(R.id.spinner)
            spinner.visibility = View.VISIBLE
            val darkView = findViewById<View>(R.id.darkening)
            darkView.visibility = View.VISIBLE
            val sendButton = findViewById<Button>(R.id.sendButton)
            sendButton.text = ""
        } else {
            val spinner = findViewById<ProgressBar>(R.id.spinner)
            spinner.visibility = View.GONE
            val darkView = findViewById<View>(R.id.darkening)
            darkView.visibility = View.GONE
            val sendButton = findViewById<Button>(R.id.sendButton)
            sendButton.setText(R.string.send)
        }
    }

    /**
     * Forwards the system result to permissionsManager, which reports back through
     * onPermissionResult or onExplanationNeeded.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Re-runs the send flow whatever granted is. alreadyAskedForLocationPermissions is already
     * true, so this pass skips the permission step and goes on to the internet and map checks.
     */
    override fun onPermissionResult(granted: Boolean) {
        val sendButton = findViewById<Button>(R.id.sendButton)
        onClickSend(sendButton)
    }

    override fun onExplanationNeeded(permissionsToExplain: MutableList<String>?) {
        // do nothing
    }

    // Contact Items
    fun toSafetyContactItems(allContacts: List<SafetyContact>): List<SafetyContactItem> {
        // Wraps each contact in a SafetyContactItem in input order; an empty list gives an empty
        // list.
        return allContacts.map {
            SafetyContactItem(it)
        }
    }

    // Tip View
    val tipFragment: TipFragment?
        get() = supportFragmentManager.findFragmentById(R.id.fragmentTip) as? TipFragment

    /**
     * Sets up the toolbar with an up arrow, fills the fields from the pending cairn and picks a
     * background image. setUpDefaults runs again in onResume, so values changed in the picker
     * activities show when the user returns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_cairn)

        val myToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(myToolbar)

        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
        }

        setUpDefaults()

        // set the background image.
        val window = window
        val image = findViewById<ImageView>(R.id.backgroundPhoto)
        BackgroundImageManager.setBackgroundImage(window, image, this, BackgroundImageManager.standardBlurRadius)

        // Binds a new permissions manager to this listener before any Send click can ask for
        // permissions.
        permissionsManager = PermissionsManager(this)

        UserStateValidator.validateUser(this,"StartCairnActivity")
    }

    override fun onStop() {
        // Delegate registration follows the started lifetime: added in onStart and removed here,
        // so this activity is the delegate only while started.
        cyvoDor.removeCairnChangeStateDelegate(this)
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        cyvoDor.setCairnStateChangeDelegate(this)
    }

    /**
     * Refreshes the fields from the pending cairn, which other screens may have changed, and then
     * decides whether to show the sign-in tip.
     */
    override fun onResume() {
        super.onResume()
        setUpDefaults()
        setUpTip()
    }

    /**
     * Copies the pending cairn into the labels. Each field falls back to a default prompt string
     * when it is unset. A check-in time that has already passed is cleared from the pending cairn
     * as well as from the screen.
     */
    fun setUpDefaults() {
        var checkInDateTxt: String
        // An empty checkInDateText marks that no time has been chosen.
        if (PreStartCairnManager.preStartCairn.checkInDateText != "") {
            val checkInDate = PreStartCairnManager.preStartCairn.checkInDate

            // Make sure the checkInDate is in the future
            if (checkInDate.after(Calendar.getInstance())) {
                // The text is recomputed on every call so relative words stay current: a time
                // picked yesterday for today read as tomorrow then and reads as today now.
                checkInDateTxt = convertDateToDueBackString(checkInDate)
                val labelStr = Phrase.from(resources, R.string.Due_back_by)
                    .put("time_day", checkInDateTxt)
                    .format()
                    .toString()
                val timeTextView = findViewById<TextView>(R.id.timeTextView)
                timeTextView.text = labelStr
                // Writes the fresh text back so later reads of the pending cairn match the label.
                PreStartCairnManager.preStartCairn.checkInDateText = checkInDateTxt
            } else {
                // date in the past.
                val timeTextView = findViewById<TextView>(R.id.timeTextView)
                timeTextView.text = getString(R.string.prompt_checkin_time)
                PreStartCairnManager.preStartCairn.checkInDateText = ""
                // Setting checkInDateMs to zero makes CheckInTimeValidator report the time as
                // missing rather than as passed.
                PreStartCairnManager.preStartCairn.checkInDateMs = 0L
            }
        } else {
            // No date specified
            val timeTextView = findViewById<TextView>(R.id.timeTextView)
            timeTextView.text = getString(R.string.prompt_checkin_time)
        }
        if (PreStartCairnManager.preStartCairn.safetyContacts.size > 0) {
            val safetyContacts = PreStartCairnManager.preStartCairn.safetyContacts
            // The contacts are shown as a single comma-separated string built by cyvoDor.
            val contactlist = cyvoDor.listOutSafetyContactsCommaSeparated(safetyContacts)
            val contactsTextView = findViewById<TextView>(R.id.contactsTextView)
            contactsTextView.text = contactlist
        } else {
            val contactsTextView = findViewById<TextView>(R.id.contactsTextView)
            contactsTextView.text = getString(R.string.start_cairn_notify_default)
        }
        if (PreStartCairnManager.preStartCairn.message != "") {
            val messageTextView = findViewById<TextView>(R.id.messageTextView)
            messageTextView.text = PreStartCairnManager.preStartCairn.message
        } else {
            val messageTextView = findViewById<TextView>(R.id.messageTextView)
            messageTextView.text = getString(R.string.start_cairn_message_default)
        }
        // The value is copied to a local so Kotlin can smart-cast it; when no destination is set,
        // the label keeps its current text.
        if (PreStartCairnManager.preStartCairn.destination != null) {
            val destination = PreStartCairnManager.preStartCairn.destination
            if (destination != null) {
                val destinationTextView = findViewById<TextView>(R.id.destination)
                destinationTextView.text = destination.name
            }
        }
        // Applied without animation so the checkbox, button label and notes match the stored flag
        // at once on create and resume.
        updateOverdueOnlyUI(PreStartCairnManager.preStartCairn.overdueOnly, animate = false)
    }

    /**
     * Draws the overdue-only state: checkbox image, Send or Start trip label, the notes text and
     * the message field background. With animate set, the notes fade in or out and fadeIn and
     * fadeOut change the background themselves. Without it, visibility is set directly. For
     * example, ticking the checkbox fades the notes in over 400 ms, while resuming with the flag
     * on shows them at once.
     */
    fun updateOverdueOnlyUI(overdueOnly: Boolean, animate: Boolean) {
        if (overdueOnly) {
            val overDueChkboxImg = findViewById<ImageView>(R.id.overdueOnlyCheckbox)
            overDueChkboxImg.setImageResource(R.drawable.checkbox_on)

            val btnSend = findViewById<Button>(R.id.sendButton)
            btnSend.setText(R.string.start_trip)

            if (animate) {
                val overdueOnlyNotesTextView = findViewById<TextView>(R.id.overdueOnlyNotesTextView)
                fadeIn(overdueOnlyNotesTextView)
            } else {
                val msgTextView = findViewById<TextView>(R.id.messageTextView)
                msgTextView.setBackgroundResource(R.drawable.start_cairn_contacts_rounded_corners)
                val overdueOnlyNotesTextView = findViewById<TextView>(R.id.overdueOnlyNotesTextView)
                overdueOnlyNotesTextView.visibility = View.VISIBLE
            }
        } else {
            val overDueChkboxImg = findViewById<ImageView>(R.id.overdueOnlyCheckbox)
            overDueChkboxImg.setImageResource(R.drawable.checkbox_off)

            val btnSend = findViewById<Button>(R.id.sendButton)
            btnSend.setText(R.string.send)

            if (animate) {
                val overdueOnlyNotesTextView = findViewById<TextView>(R.id.overdueOnlyNotesTextView)
                fadeOut(overdueOnlyNotesTextView)
            } else {
                val msgTextView = findViewById<TextView>(R.id.messageTextView)
                msgTextView.setBackgroundResource(R.drawable.start_cairn_rounded_corners)
                val overdueOnlyNotesTextView = findViewById<TextView>(R.id.overdueOnlyNotesTextView)
                // This path makes the notes GONE so they take no space, unlike the INVISIBLE state
                // that fadeOut leaves, which keeps their space.
                overdueOnlyNotesTextView.visibility = View.GONE
            }
        }
    }

    /**
     * Makes the view visible at alpha 0, then animates alpha to 1 over 400 ms. The end listener
     * sets visibility and alpha again to pin the final state.
     */
    fun fadeIn(view: View) {
        view.visibility = View.VISIBLE
        view.alpha = 0f

        view.visibility = View.VISIBLE

        val msgTextView = findViewById<TextView>(R.id.messageTextView)
        msgTextView.setBackgroundResource(R.drawable.start_cairn_contacts_rounded_corners)

        val viewPropertyAnimator = view.animate()
        viewPropertyAnimator?.setDuration(400)?.alpha(1f)?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                view.visibility = View.VISIBLE
                view.alpha = 1f
            }
        })
    }

    /**
     * Animates alpha from 1 to 0 over 400 ms. At the end the view is made INVISIBLE and its alpha
     * is reset to 1, so it stays hidden by visibility rather than by transparency.
     */
    fun fadeOut(view: View) {
        view.alpha = 1f

        val msgTextView = findViewById<TextView>(R.id.messageTextView)
        msgTextView.setBackgroundResource(R.drawable.start_cairn_rounded_corners)

        val viewPropertyAnimator = view.animate()
        viewPropertyAnimator?.setDuration(400)?.alpha(0f)?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                view.visibility = View.INVISIBLE
                view.alpha = 1f
            }
        })
    }

    /**
     * Builds the due-back text as time followed by day. Times on the hour drop their minutes,
     * 12:00 pm becomes noon and 11:59 pm becomes midnight. The day is today when month and day
     * match the current date, tomorrow when the weekday matches tomorrow's, the weekday name for
     * fewer than seven whole days ahead, and otherwise a month and day. For example, a check-in
     * tomorrow at 3:00 pm gives "3 pm tomorrow", and one ten days away at 9:30 am gives "9:30 am"
     * followed by its month and day.
     */
    fun convertDateToDueBackString(pendingCheckInDate: Calendar): String {
        // The SHORT US time format uses a 12-hour clock with AM or PM, which is lowercased below
        // so the string matches can find am and pm.
        val sdfTwentyFourHour = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US)
        var checkInTime = sdfTwentyFourHour.format(pendingCheckInDate.time)
        var checkInTimeString = checkInTime.lowercase(Locale.US)
        var checkInDate = SimpleDateFormat("EEEE", Locale.US)
            .format(pendingCheckInDate.time)
        val today = Calendar.getInstance()
        val currentCheckInDateMs = pendingCheckInDate.timeInMillis
        val timeDifferenceDays = currentCheckInDateMs - today.timeInMillis
        // toDays truncates, so 6 days and 23 hours gives 6 and the weekday name is used until just
        // under seven days ahead.
        val timeDelta = TimeUnit.MILLISECONDS.toDays(timeDifferenceDays)
        if (timeDelta > 6) {
            // Only use this days-of-the weel short-hand if it's within one week.
            // Otherwise use an actual date like Due Mar 19 3pm
            checkInDate =
                SimpleDateFormat("MMM d", Locale.US).format(pendingCheckInDate.time)
        }
        // Only exact matches are replaced; 12:30 pm has no ":00" and stays as it is.
        if (checkInTimeString == "12:00 pm") {
            checkInTimeString = "noon"
        } else if (checkInTimeString == "11:59 pm" || checkInTimeString == "23:59") {
            checkInTimeString = "midnight"
        } else {
            checkInTimeString = checkInTimeString.replace(":00 am", " am")
            checkInTimeString = checkInTimeString.replace(":00 pm", " pm")
        }
        val tomorrow = Calendar.getInstance()
        tomorrow.add(Calendar.DAY_OF_YEAR, 1)
        val tomorrowDay = SimpleDateFormat("EEEE", Locale.US)
            .format(tomorrow.time)
        // Holds the check-in's month and day; if it equals today's month and day, the check-in
        // falls on today's date.
        val todayTxt = SimpleDateFormat("MMM d", Locale.US).format(pendingCheckInDate.time)
        val dateToDayTxt = SimpleDateFormat("MMM d", Locale.US).format(today.time)
        var dateRelativeTxt = "today"
        if (todayTxt != dateToDayTxt) {
            dateRelativeTxt = checkInDate
            // Only a weekday name can equal tomorrowDay, because a check-in seven or more days out
            // is already in month-day form.
            if (dateRelativeTxt == tomorrowDay) {
                dateRelativeTxt = "tomorrow"
            }
        }
        return "$checkInTimeString $dateRelativeTxt"
    }

    /**
     * Starts MainActivity for the up arrow and reports the navigation as handled; this activity is
     * not finished here.
     */
    override fun onSupportNavigateUp(): Boolean {
        val myIntent = Intent(this@StartCairnActivity, MainActivity::class.java)
        startActivity(myIntent)
        return true
    }

    /**
     * The time, contacts and message are edited in their own activities, which store into the
     * pending cairn, and setUpDefaults shows the result on resume.
     */
    fun onClickTime(view: View) {
        var countDownIntent = Intent(this, TimePickerActivity::class.java)
        startActivity(countDownIntent)
    }

    /**
     * A tap on the scroll view swaps in a new background image blurred at the standard radius.
     */
    fun onClickScrollView(view: View) {
        val window = window
        val image = findViewById<ImageView>(R.id.backgroundPhoto)

        BackgroundImageManager.setNewBackgroundImage(window, image, this, BackgroundImageManager.standardBlurRadius)
    }

    fun onClickDestination(view: View) {
        // The destination is chosen on the main map screen.
        var addDestination = Intent(this, MainActivity::class.java)
        //start activity
        startActivity(addDestination)
    }

    fun onClickSafetyContacts(view: View) {
        var safetyCircle = Intent(this, SafetyCircleActivity::class.java)
        //start activity
        startActivity(safetyCircle)
    }

    fun onClickMessage(view: View) {
        val messageIntent = Intent(this, CairnMessageActivity::class.java)
        startActivity(messageIntent)
    }

    // Overdue Only
    fun onClickOverdueOnly(view: View) {
        // toggle the UI and flag.
        PreStartCairnManager.preStartCairn.overdueOnly =
            !(PreStartCairnManager.preStartCairn.overdueOnly)

        // The flag lives in the shared pending cairn, so it survives leaving this screen; the
        // animated redraw fades the notes in or out.
        updateOverdueOnlyUI(PreStartCairnManager.preStartCairn.overdueOnly, animate = true)
    }

    /**
     * Start flow, run again after each asynchronous prompt until it ends in an alert, a wait or a
     * start. The order is premium access, then the four validators, then the chain below, where
     * the first matching branch wins. For example, a signed-in user with location permission and
     * internet taps Send and sees the map prompt. Tapping OK sets addDownloadMapExtra to yes, and
     * the second pass calls startCairn.
     */
    fun onClickSend(view: View) {
        // Without premium access the user goes to the subscription wall with ATTEMPT set to
        // start_cairn, and nothing else is checked.
        if (!cyvoDor.hasAccessToPremiumFeatures()) {
            val paymentPage = Intent(this, SubscriptionWallActivity::class.java)
            paymentPage.putExtra("ATTEMPT","start_cairn")
            startActivity(paymentPage)
            return
        }

        val pendingCairn = PreStartCairnManager.preStartCairn

        val context = this
        // validateAll runs these in order; the first failure shows its own dialog and ends the
        // click.
        val validators: List<CairnValidator> = listOf(
            CheckInTimeValidator(),
            SafetyContactsValidator(),
            SignedInValidator(),
            DestinationValidator()
        )
        // A CairnUser is built only when the signed-in user has a given name, surname and username
        // that are all non-null. Otherwise user stays null and the chain below shows the
        // log-in-again alert.
        var user: CairnUser? = null
        cyvoDor.userManager.user?.let {
            if (cyvoDor.userManager.user?.givenName != null && cyvoDor.userManager.user?.surname != null
                && cyvoDor.userManager.user?.username != null
            ) {
                user = CairnUser(
                    cyvoDor.userManager.user?.givenName!!,
                    cyvoDor.userManager.user?.surname!!,
                    cyvoDor.userManager.user?.username!!
                )
            }
        }
        if (!context.validateAll(validators)) {
            return
        }
        // isComplete is checked after the validators, so its alert appears only when each
        // individual check has passed.
        if (!pendingCairn.isComplete) {
            context.showAlert(R.string.error_pending_cairn_incomplete_title,
                R.string.error_pending_cairn_incomplete, context, null);

            println("failed: pending cairn is incomplete") // give error msg and reason why

        } else if (cyvoDor.activeCairn != null) { // if there is an active cairn
            // An active cairn blocks a second start; OK on this alert opens MainActivity.
            context.showAlert(R.string.error_active_cairn_title,
                R.string.error_active_cairn, context, Intent(context, MainActivity::class.java));

            println("failed: already have an active cairn") // give error msg and reason why

        } else if (user == null) { // there is no current user!
            context.showAlert(R.string.error_unknown,
                R.string.error_try_logging_in_again, context, null);
        } else if (!alreadyAskedForLocationPermissions && !checkLocationServicesPermissions()) {
            // wait for it to complete.

        } else if (!hasInternet) {
            // With no internet, the user is offered saving the cairn as a pending start instead of
            // sending it now.
            val title = getString(R.string.pending_start_prompt_no_internet_title)
            promptPendingStart(title, R.string.pending_start_prompt_message)

        } else if (addDownloadMapExtra == "ask") { // are we asking if they want to add a download Map?
            // Asks about an offline map once; promptMapDownload sets addDownloadMapExtra and calls
            // back into this method.
            promptMapDownload()
        } else {
            // Reached only when addDownloadMapExtra is already yes or no.
            cyvoDor.startCairn(pendingCairn);
            // the onStartCairnSuccess will be called if this succeeds.
            // the onStartCairnError will be called if it fails.
        }
    }

    /**
     * Two-button dialog offering to save the cairn as a pending start. The first button dismisses
     * and calls startPendingCairn, and the second only dismisses. It is used for no internet and
     * for start errors, with the title and message supplied by the caller.
     */
    private fun promptPendingStart(
        title: String,
        message: Int,
    ) {
        // Show Dialog
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.cairn_alert_layout)

        dialog.findViewById<TextView>(R.id.title).setText(title)
        dialog.findViewById<TextView>(R.id.message).setText(message)


        // Start as a pending cairn.
        dialog.findViewById<Button>(R.id.button1).setText(R.string.pending_start_prompt)
        dialog.findViewById<Button>(R.id.button1).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    dialog.dismiss()
                    startPendingCairn()
                }
            }
        )

        // cancel.
        dialog.findViewById<Button>(R.id.button2).setText(R.string.dialog_cancel)
        dialog.findViewById<Button>(R.id.button2).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    dialog.dismiss()
                }
            }
        )

        // there's no third button. remove it.
        val button3 = dialog.findViewById<LinearLayout>(R.id.button3Layout)
        // The alert layout has three button rows; this dialog uses two.
        button3.visibility = View.GONE

        dialog.show()

    }

    /**
     * Passes the pending cairn to cyvoDor.startPendingCairn before clear resets the pending state.
     * It then schedules the sunset and pending-start overdue notifications, opens MainActivity,
     * checks device services and logs the event.
     */
    private fun startPendingCairn() {

        // START THE CAIRN AND TRANSITION TO MAIN ACT
        val pendingCairn = PreStartCairnManager.preStartCairn
        cyvoDor.startPendingCairn(pendingCairn)

        // Reset Pending Cairn
        PreStartCairnManager.clear(false, this)

        // return to main activity
        val myIntent = Intent(this, MainActivity::class.java)

        // setFlags replaces any flags already on the intent with CLEAR_TASK alone.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        NotificationScheduler.scheduleSunsetNotification(this)
        NotificationScheduler.schedulePendingStartOverdueNotification(this)
        startActivity(myIntent)

        // check if any apps are disabled.
        DeviceServiceGroups.checkServicesAndNotify(
            DeviceServiceGroups.CairnServices,this
        )

        cyvoDor.logEvent("Cairn Activity", "Start Cairn", "Pending")

    }

    /**
     * Called after cyvoDor.startCairn succeeds. It clears the pending cairn so the next trip
     * starts empty and opens MainActivity with CAIRN_STARTED true, adding DOWNLOAD_MAP now only
     * when the user chose to download the map. It then schedules the due-soon and sunset
     * notifications and checks device services.
     */
    override fun onStartCairnSuccess() {
        // Clear data in pending cairn object
        PreStartCairnManager.clear(false, this)

        var myIntent = Intent(this, MainActivity::class.java)

        // Add downloading the Map and Start Flag.
        if (addDownloadMapExtra == "yes") {
            myIntent.putExtra("DOWNLOAD_MAP", "now")
        }

        myIntent.putExtra("CAIRN_STARTED", true)

        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        NotificationScheduler.scheduleDueSoonNotification(this)
        NotificationScheduler.scheduleSunsetNotification(this)
        startActivity(myIntent)

        // check if any apps are disabled.
        DeviceServiceGroups.checkServicesAndNotify(
            DeviceServiceGroups.CairnServices,this
        )

    }

    /**
     * Maps start failures to prompts. Code 401 logs the user out and asks them to sign in again,
     * and -1 uses the timeout title. Any other code puts the server message in the title. Both
     * non-401 cases offer a pending start with the timeout message as the body.
     */
    override fun onStartCairnError(code:Int, message:String) {
        if (code == 401) {
            cyvoDor.userManager.logout(this)
            // Switches to the UI thread because the callback may come from a network thread; the
            // other branches show their dialogs with the same switch.
            runOnUiThread(object : Runnable { // Do a little threadsafe code
                override fun run() {
                    promptReauthentication()
                }
            })
        } else if (code == -1) {
            val title = getString(R.string.pending_start_prompt_timeout_title)
            runOnUiThread { promptPendingStart(title, R.string.pending_start_prompt_timeout_message) }
        } else {
            // some other error
            runOnUiThread { promptPendingStart(message, R.string.pending_start_prompt_timeout_message) }
        }

    }

    /**
     * Returns false with no other work on this screen.
     */
    override fun onPendingStartCairnSuccess():Boolean {
        return false
    }

    override fun onDelayedEndCairnSuccess():Boolean {
        return false
    }

    /**
     * Sign-in dialog. The first button sets RETURN_TO_START_CAIRN so setUpTip can show the tip
     * after sign-in, opens CreateAccountTypeActivity with a sign-in PROMPT extra, then dismisses;
     * the second button only dismisses.
     */
    fun promptReauthentication() {
        // Show Dialog
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.cairn_alert_layout)
        dialog.findViewById<TextView>(R.id.title).setText(R.string.dialog_server_request_failed_title)
        val messageView = dialog.findViewById<TextView>(R.id.message)
        messageView.setText(getString(R.string.please_sign_in_again))

        dialog.findViewById<Button>(R.id.button1).setText(R.string.button_sign_in)
        dialog.findViewById<Button>(R.id.button1).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    val myIntent = Intent(this@StartCairnActivity, CreateAccountTypeActivity::class.java)
                    boolPref.set("RETURN_TO_START_CAIRN", true)
                    myIntent.putExtra("PROMPT", getString(R.string.settings_sign_in))
                    startActivity(myIntent)
                    dialog.dismiss()
                }
            }
        )

        // cancel.
        dialog.findViewById<Button>(R.id.button2).setText(R.string.dialog_cancel)
        dialog.findViewById<Button>(R.id.button2).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    dialog.dismiss()
                }
            }
        )

        // there's no third button. remove it.
        val button3 = dialog.findViewById<LinearLayout>(R.id.button3Layout)
        button3.visibility = View.GONE

        dialog.show()
    }

    /**
     * Stops at the first validator that returns false, so at most one validator dialog appears per
     * call; an empty list returns true.
     */
    private fun validateAll(validators: List<CairnValidator>): Boolean {
        for (v: CairnValidator in validators) {
            if (!v.validate(this)) {
                return false
            }
        }
        return true
    }

    /**
     * One-button alert: OK cancels the dialog and then opens destination when one is given. The
     * context is a parameter, but onClickSend always passes this activity.
     */
    fun showAlert(errorTitle: Int, errorMessage: Int, context: Context, destination: Intent?) {
        // Show dialog
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.cairn_alert_layout)
        dialog.findViewById<TextView>(R.id.title).setText(errorTitle)
        dialog.findViewById<TextView>(R.id.message).setText(errorMessage)

        dialog.findViewById<Button>(R.id.button1).setText(R.string.dialog_OK)
        dialog.findViewById<Button>(R.id.button1).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    dialog.cancel()
                    if (destination != null) {
                        startActivity(destination)
                    }
                }
            }
        )

        val button2 = dialog.findViewById<LinearLayout>(R.id.button2Layout)
        button2.visibility = View.GONE

        val button3 = dialog.findViewById<LinearLayout>(R.id.button3Layout)
        button3.visibility = View.GONE

        dialog.show()
    }

    /**
     * Shows the start tip once, after a return from sign-in, when the cairn is complete, the user
     * is signed in and has premium access; otherwise the tip view is hidden. SEEN_TIP_START_CAIRN
     * marks the tip as shown, and RETURN_TO_START_CAIRN is cleared on every call, so only the
     * first resume after sign-in can show it. For example, signing in from the reauthentication
     * dialog and returning with a complete cairn and premium shows the tip, and a later resume
     * finds both flags against it.
     */
    fun setUpTip() {
        val signedIn = cyvoDor.userManager.user != null
        // Both flags are compared with true, so only a stored true counts.
        if ((boolPref.get("SEEN_TIP_START_CAIRN") != true)
            && boolPref.get("RETURN_TO_START_CAIRN") == true
            && PreStartCairnManager.preStartCairn.isComplete && signedIn
            && cyvoDor.hasAccessToPremiumFeatures()) {
            tipFragment?.showTip(getString(R.string.tip_start_cairn), false, true)
            boolPref.set("SEEN_TIP_START_CAIRN", true)
        } else {
            // When no TipFragment is found, the ?. calls do nothing.
            tipFragment?.view?.visibility = View.INVISIBLE
        }
        boolPref.set("RETURN_TO_START_CAIRN", false)
    }

    /**
     * Base for one precondition check: validate returns false after showing its own dialog. The
     * helpers build the one-button alert that most subclasses use.
     */
    abstract class CairnValidator {
        abstract fun validate(context: Context): Boolean

        /**
         * Resolves the string resource and delegates to the String overload, which
         * SafetyContactsValidator also uses for its formatted message.
         */
        fun showAlert(errorTitle: Int, errorMessage: Int, context: Context, destination: Intent?) {
            showAlert(errorTitle, context.getString(errorMessage), context, destination)
        }

        /**
         * Uses the same one-button layout as the activity's showAlert, but dismisses the dialog
         * and launches destination through the passed context.
         */
        fun showAlert(errorTitle: Int, errorMessage: String, context: Context, destination: Intent?) {
            // Show dialog with one OK button.
            val dialog = Dialog(context)
            dialog.setContentView(R.layout.cairn_alert_layout)
            dialog.findViewById<TextView>(R.id.title).setText(errorTitle)
            dialog.findViewById<TextView>(R.id.message).setText(errorMessage)

            dialog.findViewById<Button>(R.id.button1).setText(R.string.dialog_OK)
            dialog.findViewById<Button>(R.id.button1).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        dialog.dismiss()
                        if (destination != null) {
                            context.startActivity(destination)
                        }
                    }
                }
            )

            val button2 = dialog.findViewById<LinearLayout>(R.id.button2Layout)
            button2.visibility = View.GONE

            val button3 = dialog.findViewById<LinearLayout>(R.id.button3Layout)
            button3.visibility = View.GONE

            dialog.show()
        }
    }

    /**
     * Fails when there are no contacts or more than SafetyCircleActivity.MAX_CONTACTS, and both
     * alerts open SafetyCircleActivity on OK. A list of exactly MAX_CONTACTS passes, and one more
     * fails.
     */
    class SafetyContactsValidator : CairnValidator() {
        override fun validate(context: Context): Boolean {
            val safetyContacts = PreStartCairnManager.preStartCairn.safetyContacts
            val destination = Intent(context, SafetyCircleActivity::class.java)
            if (safetyContacts.isEmpty()) {
                showAlert(R.string.error_no_safety_contacts_title, R.string.error_no_safety_contacts, context, destination)
                return false
            } else if (safetyContacts.size > SafetyCircleActivity.MAX_CONTACTS) {
                // The limit is put into the message through the max key.
                showAlert(R.string.dialog_max_contacts_title2,
                    Phrase.from(context.resources, R.string.dialog_max_contacts_message2)
                    .put("max", SafetyCircleActivity.MAX_CONTACTS)
                    .format().toString(),
                    context, destination)
                return false
            }
            return true
        }
    }

    /**
     * Fails when no user is signed in, showing a two-button sign-in dialog instead of the shared
     * alert. Its sign-in button sets RETURN_TO_START_CAIRN before opening
     * CreateAccountTypeActivity, as promptReauthentication does.
     */
    class SignedInValidator : CairnValidator() {
        override fun validate(context: Context): Boolean {
            // Validate that the user is signed in.
            val user = context.cyvoDor.userManager.user
            if(user == null) {
                // Show Dialog
                val dialog = Dialog(context)
                dialog.setContentView(R.layout.cairn_alert_layout)
                dialog.findViewById<TextView>(R.id.title).setText(R.string.dialog_error_sign_in_title)
                dialog.findViewById<TextView>(R.id.message).setText(R.string.dialog_error_sign_in_message)

                dialog.findViewById<Button>(R.id.button1).setText(R.string.button_sign_in)
                dialog.findViewById<Button>(R.id.button1).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(view: View) {
                            val myIntent = Intent(context, CreateAccountTypeActivity::class.java)
                            context.boolPref.set("RETURN_TO_START_CAIRN", true)
                            myIntent.putExtra("PROMPT", context.getString(R.string.settings_sign_in))
                            context.startActivity(myIntent)
                            dialog.dismiss()
                        }
                    }
                )

                // cancel.
                dialog.findViewById<Button>(R.id.button2).setText(R.string.dialog_cancel)
                dialog.findViewById<Button>(R.id.button2).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(view: View) {
                            dialog.dismiss()
                        }
                    }
                )

                // there's no third button. remove it.
                val button3 = dialog.findViewById<LinearLayout>(R.id.button3Layout)
                button3.visibility = View.GONE

                dialog.show()
                // end sign in check

                // THIS VALIDATOR HAS FAILED
                return false
            }
            return true
        }
    }

    /**
     * A checkInDateMs of zero means no time was chosen, and setUpDefaults writes zero when a
     * stored time has passed. A nonzero time that is overdue gets the time-passed alert instead.
     * Both alerts open TimePickerActivity on OK.
     */
    class CheckInTimeValidator : CairnValidator() {
        override fun validate(context: Context): Boolean {
            val destination = Intent(context, TimePickerActivity::class.java)
            if (PreStartCairnManager.preStartCairn.checkInDateMs == 0L) {
                showAlert(R.string.error_checkin_time_missing_title, R.string.error_checkin_time_missing, context, destination)
                return false
            }
            // The check-in time must not have passed already.
            if (PreStartCairnManager.preStartCairn.isOverdue) {
                showAlert(R.string.error_checkin_time_passed_title, R.string.error_checkin_time_passed, context, destination)
                return false
            }
            return true
        }
    }

    /**
     * Returns hasInternet; airplane mode only changes the alert title. For example, airplane mode
     * on with a working connection passes with no alert.
     */
    class InternetConnectionValidator: CairnValidator() {
        override fun validate(context: Context): Boolean {
            if (context.airplaneModeOn) {
                if (!context.hasInternet) {
                    showAlert(R.string.error_airplane_mode_title,
                        R.string.error_no_internet, context, null)
                }
            } else if (!context.hasInternet) {
                showAlert(R.string.error_no_internet_title,
                    R.string.error_no_internet, context, null)
            }
            return context.hasInternet
        }
    }

    /**
     * Fails with an alert that has no destination intent, so OK only closes it.
     */
    class DestinationValidator : CairnValidator() {
        override fun validate(context: Context): Boolean {
            if (PreStartCairnManager.preStartCairn.destination == null) {
                showAlert(R.string.error_no_cairn_destination_title,
                    R.string.error_no_cairn_destination, context, null)
                return false
            }
            return true
        }
    }

    /**
     * Runs the same check and alert as DestinationValidator.
     */
    class LocationServicesValidator : CairnValidator() {
        override fun validate(context: Context): Boolean {
            if (PreStartCairnManager.preStartCairn.destination == null) {
                showAlert(R.string.error_no_cairn_destination_title,
                    R.string.error_no_cairn_destination, context, null)
                return false
            }
            return true
        }
    }

    /**
     * Marks the permission step as tried, then returns true when location permission is already
     * granted. Otherwise it shows a one-button explanation whose OK asks for permission, and
     * returns false so onClickSend waits; the answer comes back through onPermissionResult.
     */
    private fun checkLocationServicesPermissions():Boolean {
        alreadyAskedForLocationPermissions = true
        // Location Service Permissions. Explain and request them from the user.
        if (!locationServicesEnabled()) {
            // Let them know that without location services they can't start a trip

            // Show Dialog
            val dialog = Dialog(this)
            dialog.setContentView(R.layout.cairn_alert_layout)

            dialog.findViewById<TextView>(R.id.title).setText(R.string.location_permission_rationale)
            val message = dialog.findViewById<TextView>(R.id.message)
            message.visibility = View.GONE

            dialog.findViewById<Button>(R.id.button1).setText(R.string.dialog_OK)
            dialog.findViewById<Button>(R.id.button1).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        dialog.dismiss()
                        permissionsManager.requestLocationPermissions(this@StartCairnActivity)
                    }
                }
            )

            // there's no second button. remove it.
            val button2 = dialog.findViewById<LinearLayout>(R.id.button2Layout)
            button2.visibility = View.GONE

            // there's no third button. remove it.
            val button3 = dialog.findViewById<LinearLayout>(R.id.button3Layout)
            button3.visibility = View.GONE

            dialog.show()
            return false
        }
        return true
    }

    private fun locationServicesEnabled(): Boolean {
        // Asks the Mapbox PermissionsManager whether location permissions are granted.
        val permissionsNeeded = PermissionsManager.areLocationPermissionsGranted(this)
        return permissionsNeeded
    }

    /**
     * Decides whether to offer an offline download of the destination's map before starting. With
     * no destination, a download already running, or the area already downloaded, it records no
     * and calls onClickSend at once. Otherwise both buttons record the answer and call
     * onClickSend, which then skips this step. If the dialog is closed another way,
     * addDownloadMapExtra stays at ask and the next Send shows the prompt again.
     */
    fun promptMapDownload() {
        val destination = PreStartCairnManager.preStartCairn.destination
        if (PreStartCairnManager.preStartCairn.destination == null ||
            destination == null||
            cyvoDor.offlineMapsManager.activelyDownloading) {
            addDownloadMapExtra = "no"
            val sendButton = findViewById<Button>(R.id.sendButton)
            onClickSend(sendButton)
            return
        }

        // Map already Downloaded.
        val waypointBounds = getDownloadBoundsForWaypoint(destination)
        if (cyvoDor.offlineMapsManager.areaAlreadyDownloaded(waypointBounds)) {
            // let's just return to normal function.
            addDownloadMapExtra = "no"
            val sendButton = findViewById<Button>(R.id.sendButton)
            onClickSend(sendButton)
            return
        }

        // Show Dialog
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.cairn_alert_layout)

        dialog.findViewById<TextView>(R.id.title).setText(R.string.download_map_prompt)
        val message = dialog.findViewById<TextView>(R.id.message)
        message.visibility = View.GONE

        // Start the Cairn and download the map. Now button
        dialog.findViewById<Button>(R.id.button1).setText(R.string.dialog_OK)
        dialog.findViewById<Button>(R.id.button1).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    addDownloadMapExtra = "yes"
                    dialog.dismiss()
                    val sendButton = findViewById<Button>(R.id.sendButton)
                    onClickSend(sendButton)
                }
            }
        )

        // Just start the Cairn button.
        dialog.findViewById<Button>(R.id.button2).setText(R.string.dialog_not_now)
        dialog.findViewById<Button>(R.id.button2).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    addDownloadMapExtra = "no"
                    dialog.dismiss()
                    val sendButton = findViewById<Button>(R.id.sendButton)
                    onClickSend(sendButton)
                }
            }
        )

        // there's no third button. remove it.
        val button3 = dialog.findViewById<LinearLayout>(R.id.button3Layout)
        button3.visibility = View.GONE

        dialog.show()
    }

    /**
     * Chooses the area to download. It uses the bounds of the route in MainActivity.routeSystem
     * when there is one, else the area bounds of an area waypoint, else the waypoint's
     * getBoundsInMiles with MainActivity.DOWNLOAD_MAP_DEFAULT_SIZE.
     */
    fun getDownloadBoundsForWaypoint(waypoint: Waypoint): LatLngBounds {
        val route = MainActivity.routeSystem?.route
        if (route != null) {
            return route.bounds
        }
        if (waypoint.isArea) {
            return waypoint.areaBounds
        }

        return waypoint.getBoundsInMiles(MainActivity.DOWNLOAD_MAP_DEFAULT_SIZE)
    }

}
