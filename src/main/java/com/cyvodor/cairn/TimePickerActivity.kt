/*
 * Lets the user choose a check-in day and time for a cairn that has not started yet, then stores
 * it and opens the next setup screen. Tapping a day refills the time list with the preset times
 * still in the future on that day. Tapping a preset saves it at once, while the exact-time row
 * slides in a time picker whose Save button builds a custom item and takes the same save path.
 * Saving re-checks that the time is still ahead, writes the date and its display text to
 * PreStartCairnManager, and picks the next activity from the contacts and message already stored.
 * On creation, an existing future check-in date is shown by activating its day and, where one
 * matches, its time row.
 */
package com.cyvodor.cairn

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvodor.cairn.models.PreStartCairnManager
import com.cyvodor.cairn.util.datesMatch
import com.cyvodor.cairn.util.boolPref
import com.cyvodor.cairn.util.hoursAndMinutesMatch
import com.cyvodor.cairn.util.setActivatedPosition
import com.cyvodor.cairn.util.updateDataSet
import com.cyvodor.cairn.util.useSingleSelectAdapter
import java.util.Calendar
import unnamed.BackgroundImageManager

class TimePickerActivity : AppCompatActivity() {
    /**
     * Preset rows in display order. The same item objects are re-dated by setDay on every filter.
     * The exact-time row shares 23:59 with midnight, so it is offered exactly when midnight is.
     */
    val allTimes = listOf(
            TimeOfDayItem("early", "8am", 8),
            TimeOfDayItem("midmorning", "10am", 10),
            TimeOfDayItem("noon", "", 12),
            TimeOfDayItem("afternoon", "3pm", 15),
            TimeOfDayItem("dinner time", "7pm", 19),
            TimeOfDayItem("late evening", "10pm", 22),
            TimeOfDayItem("midnight", "", 23, 59),
            TimeOfDayItem("pick an exact time", "", 23, 59 , true)
    )
    /**
     * Cleared and refilled in place, never replaced. The time list's click handler indexes it, so
     * a tapped position maps straight to an entry here.
     */
    val availableTimes: MutableList<TimeOfDayItem> = allTimes.toMutableList()

    /**
     * Set on each day tap and read for the display text and to date a custom time. Stays null
     * until a day is picked.
     */
    var selectedDay: DayPickerItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_time_picker)

        setSupportActionBar(findViewById(R.id.toolbar))

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // Show tip
        setUpTip()

        val backgroundImageView = findViewById<ImageView>(R.id.backgroundPhoto)
        BackgroundImageManager.setBackgroundImage(window, backgroundImageView, this, BackgroundImageManager.standardBlurRadius)

        var dayRecyclerView = findViewById<RecyclerView>(R.id.dayRecyclerView)
        dayRecyclerView.layoutManager = LinearLayoutManager(this)

        // Runs with the tapped position on a day tap, and once from the restore path with a null
        // view. The first reveal fills the list without animation. For positions above 5 the day
        // list jumps so that day sits at the top.
        val setTimeList = { view: View?, day: Int ->
            val timeRecyclerView = findViewById<RecyclerView>(R.id.timeRecyclerView)
            val timesWereHidden = timeRecyclerView.visibility == View.INVISIBLE

            findViewById<RecyclerView>(R.id.timeRecyclerView).visibility = View.VISIBLE

            // Update the time list for the newly selected day, animating only if the list was already visible
            val newDayWithUsefulCalendarObject = daysAhead[day]
            filterAvailableTimes(newDayWithUsefulCalendarObject)
            findViewById<RecyclerView>(R.id.timeRecyclerView).updateDataSet(availableTimes, animate = !timesWereHidden )

            selectedDay = newDayWithUsefulCalendarObject

            if (day > 5) {
                // If we know which day we want, lets snap to that right away, rather than scrolling down to it.
                (findViewById<RecyclerView>(R.id.dayRecyclerView).layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(day, 0)
            }
        }
        dayRecyclerView.useSingleSelectAdapter(daysAhead, onClick = setTimeList)

        val timeRecyclerView = findViewById<RecyclerView>(R.id.timeRecyclerView)
        timeRecyclerView.layoutManager = LinearLayoutManager(this)
        // The exact-time row opens the picker instead of saving.
        findViewById<RecyclerView>(R.id.timeRecyclerView).useSingleSelectAdapter(availableTimes, onClick = { view: View?, position: Int ->
            val itemSelected = availableTimes[position]
            if (itemSelected.pickExactTime) {
                animateInTimePicker()
            } else {
                saveDateAndContinue(itemSelected)
            }
        })

        // If the cairn had already been set up, we should reflect that selection here
        val existingSelectedDate = PreStartCairnManager.preStartCairn.checkInDate
        // Only a future date is restored. A past one leaves both lists unselected.
        if (existingSelectedDate.after(Calendar.getInstance())) {
            // Null when the date lies past the 91 listed days, for example 100 days out, so
            // nothing is restored.
            val dayIndex = getDayIndex(existingSelectedDate)
            if (dayIndex != null) {
                findViewById<RecyclerView>(R.id.dayRecyclerView).setActivatedPosition(dayIndex)
                // Must run before the time lookup, because it refills availableTimes for that day.
                setTimeList(null, dayIndex)
                // A custom time that matches no preset's hour and minute leaves no time row
                // activated.
                val timeIndex = getTimeIndex(existingSelectedDate)
                if (timeIndex != null) {
                    findViewById<RecyclerView>(R.id.timeRecyclerView).setActivatedPosition(timeIndex)
                }
            }
        }
    }

    /**
     * Example: at 4pm on the target day, items whose calendars read 8am, 10am, noon and 3pm are
     * dropped, while 7pm, 10pm and both 23:59 rows remain. A null target uses a calendar one day
     * in the past.
     */
    fun filterAvailableTimes(targetDay: DayPickerItem?) {
        availableTimes.clear()

        val now = Calendar.getInstance()
        val newDay = targetDay?.calendar ?: Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        allTimes.forEach {
            it.setDay(newDay)
            if (it.calendar.after(now)) {
                availableTimes.add(it)
            }
        }
    }

    fun getTimeIndex(target: Calendar) : Int? {
        // The exact-time row is never returned, so restoring never highlights it.
        availableTimes.forEachIndexed { index, item -> if (!item.pickExactTime && item.calendar.hoursAndMinutesMatch(target)) return index }
        return null
    }

    fun getDayIndex(target: Calendar) : Int? {
        // Entries are whole days apart, so at most one date matches.
        daysAhead.forEachIndexed { index, item -> if (item.calendar.datesMatch(target)) return index }
        return null
    }

    /**
     * 91 entries, today through 90 days ahead, each keeping the current clock time. Index 0 is
     * labelled today, 1 tomorrow, 2 to 7 get the fixed string "dayOfTheWeek", and later ones get
     * null. Built lazily on first use, which is during onCreate.
     */
    val daysAhead: List<DayPickerItem> by lazy {
        val allDays = mutableListOf<DayPickerItem>()
        for (i in 0..90) {
            val day = Calendar.getInstance()
            day.add(Calendar.DAY_OF_YEAR, i)
            val label = if (i == 0) getString(R.string.today) else if (i == 1) getString(R.string.tomorrow) else if (i in 2..7) "dayOfTheWeek" else null
            allDays.add(DayPickerItem(day, label))
        }
        allDays
    }

    /**
     * Looked up on every access. Null if the fragment is missing or is not a TipFragment.
     */
    val tipFragment: TipFragment?
        get() = supportFragmentManager.findFragmentById(R.id.fragmentTip) as? TipFragment

    /**
     * Returns true when the time was saved and navigation started, false after showing the
     * expired-time alert.
     */
    fun saveDateAndContinue(timeOfDay: TimeOfDayItem): Boolean {
        // Changes the passed item's own calendar, so the stored millis land on a whole minute.
        timeOfDay.calendar[Calendar.SECOND] = 0
        timeOfDay.calendar[Calendar.MILLISECOND] = 0

        // The list was filtered when the day was tapped, so a preset can expire while the screen
        // is open. A 7pm row shown at 6:59 and tapped at 7:01 fails here.
        if (timeOfDay.calendar.after(Calendar.getInstance())) {
            PreStartCairnManager.preStartCairn.checkInDateMs = timeOfDay.calendar.timeInMillis

            // Items with an empty secondary label (noon, midnight, custom times) use their primary
            // label. The text then reads, for example, "noon" or "8am", followed by the day's
            // display text.
            val timeString: String = timeOfDay.secondaryLabel.let {
                if (it == "") timeOfDay.primaryLabel else it
            }

            PreStartCairnManager.preStartCairn.checkInDateText = "$timeString ${selectedDay?.asDisplayText(this, selected = true) ?: ""}"

            PreStartCairnManager.saveToDisk(this@TimePickerActivity)

            // Go to safety circle if you don't yet have contacts
            val circleCount = PreStartCairnManager.preStartCairn.safetyContacts.size

            // The checks run in order: no safety contacts, then an empty message, otherwise
            // straight to starting the cairn.
            val nextActivity = if (circleCount == 0) SafetyCircleActivity::class.java else if (PreStartCairnManager.preStartCairn.message == "") CairnMessageActivity::class.java else StartCairnActivity::class.java
            startActivity(Intent(this@TimePickerActivity, nextActivity).apply {
                // Only the safety circle screen gets the FLOW extra.
                if (nextActivity == SafetyCircleActivity::class.java) { putExtra("FLOW", "start_cairn") }
            })
            return true
        } else {
            showAlert(R.string.error_custom_time_passed_title, R.string.error_checkin_time_passed, this@TimePickerActivity)
            return false
        }
    }

    /**
     * Builds a single-button alert from the shared alert layout. OK just cancels the dialog.
     */
    fun showAlert(title: Int, message: Int, context: Context) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.cairn_alert_layout)
        dialog.findViewById<TextView>(R.id.title).setText(title)
        dialog.findViewById<TextView>(R.id.message).setText(message)
        dialog.findViewById<Button>(R.id.button1).setText(R.string.dialog_OK)
        dialog.findViewById<Button>(R.id.button1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.cancel()
            }
        })
        dialog.findViewById<LinearLayout>(R.id.button2Layout).visibility = View.GONE
        dialog.findViewById<LinearLayout>(R.id.button3Layout).visibility = View.GONE
        dialog.show()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Slides the widget from one full height below its place up to its laid-out position over 500
     * ms while the backdrop fades in. The height is non-zero because a hidden picker is INVISIBLE
     * rather than GONE, so it keeps its layout.
     */
    fun animateInTimePicker() {
        fadeIn(findViewById(R.id.darkening))
        findViewById<ConstraintLayout>(R.id.timePickerWidget).visibility = View.VISIBLE

        // Animate the sliding in
        val anim = ValueAnimator.ofFloat(findViewById<ConstraintLayout>(R.id.timePickerWidget).height.toFloat(), 0f)
        anim.addUpdateListener { valueAnimator ->
            val animProgress = valueAnimator.animatedValue as Float
            findViewById<ConstraintLayout>(R.id.timePickerWidget).translationY = animProgress
        }
        anim.interpolator = DecelerateInterpolator(1.5F)
        anim.duration = 500
        anim.start()
    }

    /**
     * The reverse slide takes 400 ms, so it finishes before the 500 ms backdrop fade.
     */
    fun animateOutTimePicker() {
        fadeOut(findViewById(R.id.darkening))
        findViewById<ConstraintLayout>(R.id.timePickerWidget).visibility = View.VISIBLE

        // Animate the sliding out
        val anim = ValueAnimator.ofFloat(0f, findViewById<ConstraintLayout>(R.id.timePickerWidget).height.toFloat())
        anim.addUpdateListener { valueAnimator ->
            val animProgress = valueAnimator.animatedValue as Float
            findViewById<ConstraintLayout>(R.id.timePickerWidget).translationY = animProgress
        }
        anim.interpolator = DecelerateInterpolator(1.5F)
        anim.duration = 400
        anim.start()
        // Hiding at the end keeps the view's size for the next slide in, and an INVISIBLE view
        // receives no touches.
        anim.addListener(object: Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                findViewById<ConstraintLayout>(R.id.timePickerWidget).visibility = View.INVISIBLE
            }
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationStart(animation: Animator) {}
        })
    }

    /**
     * Starts fully transparent. The end listener pins the final opaque, visible state.
     */
    fun fadeIn(view: View){
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate()?.setDuration(500)?.alpha(1f)?.setListener(object : AnimatorListenerAdapter(){
            override fun onAnimationEnd(animation: Animator) {
                view.visibility = View.VISIBLE
                view.alpha = 1f
            }
        })
    }

    /**
     * After fading, the view is hidden and its alpha reset to 1, so any later plain visibility
     * change shows it opaque.
     */
    fun fadeOut(view: View){
        view.alpha = 1f
        view.animate()?.setDuration(500)?.alpha(0f)?.setListener(object : AnimatorListenerAdapter(){
            override fun onAnimationEnd(animation: Animator) {
                view.visibility = View.INVISIBLE
                view.alpha = 1f
            }
        })
    }

    // Actions
    fun OnClickOKButton(view: View) {
        // Calls the superclass back handling directly.
        super.onBackPressed()
    }

    fun OnClickTimerPickerCancelButton(view: View) {
        animateOutTimePicker()
    }

    /**
     * The View parameter matches the signature used by layout onClick handlers. Example labels:
     * 0:05 gives "12:05 am", 12:30 gives "12:30 pm" and 19:05 gives "7:05 pm", while the item
     * keeps the 24-hour value.
     */
    fun OnClickTimerPickerSaveButton(view: View) {
        val minuteInputTemp : Int
        val hourInputTemp : Int

        // API 23 added hour and minute. Older versions only offer currentHour and currentMinute.
        if (Build.VERSION.SDK_INT >= 23 ) {
            minuteInputTemp = findViewById<TimePicker>(R.id.timePicker).minute
            hourInputTemp = findViewById<TimePicker>(R.id.timePicker).hour
        } else {
            minuteInputTemp = findViewById<TimePicker>(R.id.timePicker).currentMinute
            hourInputTemp = findViewById<TimePicker>(R.id.timePicker).currentHour
        }

        var minuteText = minuteInputTemp.toString()

        if (minuteInputTemp < 10){
            minuteText = "0" + minuteInputTemp.toString()
        }

        val hourText = if (hourInputTemp == 12) {
            hourInputTemp.toString()
        } else if (hourInputTemp == 0) {
            "12"
        } else {
            if (hourInputTemp > 12) {
                (hourInputTemp - 12).toString()
            } else {
                hourInputTemp.toString()
            }
        }

        val am_orpm = if (hourInputTemp < 12){
            "am"
        } else {
            "pm"
        }
        val label = "$hourText:$minuteText $am_orpm"
        // The label is the primary text with an empty secondary, so the saved text uses it. The
        // exact-time flag is set.
        val time = TimeOfDayItem(label, "", hourInputTemp, minuteInputTemp, true)
        // Without a selected day, setDay is not called.
        if (selectedDay != null) time.setDay(selectedDay!!.calendar)
        if (saveDateAndContinue(time)) {
            // Runs only on success. After a failure the picker stays open so another time can be
            // chosen.
            hideTimePicker()
        }
    }

    /**
     * Hides both views at once, without animation.
     */
    fun hideTimePicker() {
        findViewById<View>(R.id.darkening).visibility = View.INVISIBLE
        findViewById<ConstraintLayout>(R.id.timePickerWidget).visibility = View.INVISIBLE
    }

    // Tips!
    fun setUpTip() {
        // A missing value counts as unseen. The flag is stored as soon as the tip is shown, so it
        // appears once.
        if (this.boolPref.get("SEEN_TIP_TIME_PICKER") == true) {
            tipFragment?.view?.visibility = View.INVISIBLE
        } else {
            tipFragment?.showTip(getString(R.string.tip_due_back_time), showUpArrow = false, showDownArrow = false)
            this.boolPref.set("SEEN_TIP_TIME_PICKER", true)
        }
    }
}
