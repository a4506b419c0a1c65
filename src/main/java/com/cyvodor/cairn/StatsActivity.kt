/*
 * Shows a statistics screen that totals the user's tracks and safety notifications within a time
 * frame chosen from a spinner. onCreate loads every trip once into allTrips and sets up the
 * spinner, which selects either the saved time frame or the most recent frame that has trips.
 * onResume and each spinner selection call updateTrips to refilter that list into trips, tracks
 * and safetyNotifs, then call fillInData to fill and show or hide the layout sections. The
 * filtered lists and the three record fields are shared state that the click handlers read to open
 * a trip list or trip details. selectedTimeFrame must be set before updateTrips runs, and
 * updateTrips must run before fillInData.
 */
package com.cyvodor.cairn

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.cyvodor.cairn.models.TripData
import com.cyvodor.cairn.util.CustomTypefaceSpan
import com.cyvodor.cairn.util.TrackActivityType
import com.cyvodor.cairn.util.UnitsFormatHelper
import com.cyvodor.cairn.util.cyvoDor
import com.cyvodor.cairn.util.stringPref
import com.squareup.phrase.Phrase

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class StatsActivity : AppCompatActivity() {

    /**
     * Filled only by initializeTrips, which onCreate calls once; onResume and spinner changes
     * refilter this same list and do not reload it.
     */
    var allTrips: List<TripData> = listOf()
    /**
     * allTrips narrowed to selectedTimeFrame by updateTrips; tracks and safetyNotifs split it on
     * isTrack, so each trip lands in exactly one of them.
     */
    var trips: List<TripData> = listOf()

    var tracks: List<TripData> = listOf()
    var safetyNotifs: List<TripData> = listOf()

    /**
     * Set by fillInPersonalBestsData and read by the onClick record handlers. When a frame has no
     * tracks that method is skipped, so these keep the values from the previous frame while their
     * section is hidden.
     */
    var highestTrack: TripData? = null
    var longestTrack: TripData? = null
    var mostElevTrack: TripData? = null

    /**
     * Starts as all time and is replaced during onCreate when the spinner is set to the preferred
     * or best option.
     */
    var selectedTimeFrame: TimeFrame = TimeFrameOption.AllTime.asTimeFrame()
    /**
     * Set by styleTimeframeLabel to the spinner's display text and passed, uppercased, as the
     * title of TripListActivity; it stays empty until a selection has been styled.
     */
    var selectedTimeFrameString: String = ""

    fun initializeTrips() {
        allTrips = this.cyvoDor.tripManager.allTrips
    }

    /**
     * Must run after every change to selectedTimeFrame, because fillInData and the click handlers
     * read only the filtered lists.
     */
    fun updateTrips() {
        trips = allTrips.filter { selectedTimeFrame.matches(it) }
        tracks = trips.filter { it.isTrack }
        safetyNotifs = trips.filter { !it.isTrack }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stats)
        setSupportActionBar(findViewById(R.id.this_toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        window.statusBarColor = ContextCompat.getColor(this, R.color.cairnStatusBarGreen)

        // Must come before setUpTimeframe, because choosing the initial spinner option counts
        // trips in allTrips.
        initializeTrips()
        setUpTimeframe()
    }

    override fun onResume() {
        super.onResume()
        updateTrips()
        // Redraws without the fade, since the spinner listener is the only path that animates.
        fillInData(false)
    }

    /**
     * Fills the track totals section from list-level aggregates over tracks only, so safety
     * notifications never add to distance, elevation or time.
     */
    private fun fillInTrackData() {
        var distVal = tracks.distanceInMeters
        findViewById<TextView>(R.id.distance).text = UnitsFormatHelper.toDistanceString(distVal, getString(R.string.miles_short), this)

        var elevGainVal = tracks.elevGainInMeters
        findViewById<TextView>(R.id.elevGain).text = UnitsFormatHelper.toElevString(elevGainVal, this)

        var elevLossVal = tracks.elevLossInMeters
        findViewById<TextView>(R.id.elevLoss).text = UnitsFormatHelper.toElevString(elevLossVal, this)

        var timeVal = tracks.tripTime
        findViewById<TextView>(R.id.time).text = UnitsFormatHelper.toDurationString(timeVal)

        findViewById<TextView>(R.id.activityLabel).text = customizeActivityLabel()
    }

    /**
     * Counts tracks per activity type and builds a comma-separated label in a fixed order: hikes,
     * runs, bikes, skis, horseback rides, snowshoes, rows. Tracks with a null type are skipped and
     * types outside these seven are ignored. The counts are only tested against zero, so they act
     * as presence flags. For example, with hikes, runs, skis and rows present, the counter reaches
     * 3 at skis and 4 at rows, so the label ends in skis followed by ", etc". The method never
     * returns null.
     */
    private fun customizeActivityLabel(): String? {
        var includedActivityCount = 0

        var hasHikes = 0
        var hasRuns = 0
        var hasSkis = 0
        var hasBikes = 0
        var hasHorseBikes = 0
        var hasSnowshoes = 0
        var hasRows = 0

        for (trip in tracks) {
            val type = trip.activityType ?: continue
            when (type) {
                TrackActivityType.Hike -> {
                    hasHikes += 1
                }
                TrackActivityType.Run -> {
                    hasRuns += 1
                }
                TrackActivityType.Ski -> {
                    hasSkis += 1
                }
                TrackActivityType.Bike -> {
                    hasBikes += 1
                }
                TrackActivityType.Horseback -> {
                    hasHorseBikes += 1
                }
                TrackActivityType.Snowshoe -> {
                    hasSnowshoes += 1
                }
                TrackActivityType.Row_Paddle -> {
                    hasRows += 1
                }
                else -> {}
            }
        }

        var label = ""

        val etc = getString(R.string.stats_etc)

        // At most three activity types are listed; a fourth one is replaced by "etc"
        if (hasHikes > 0) {
            label += getString(R.string.stats_hikes)
            includedActivityCount += 1
        }

        // No limit check is needed here, because at most two types can have been counted at this
        // point.
        if (hasRuns > 0) {
            if (includedActivityCount > 0) {
                label += ", "
            }
            includedActivityCount += 1
            label += getString(R.string.stats_runs)
        }

        // Each remaining type increments the counter first, so the fourth type present triggers
        // the early return and later types are never examined.
        if (hasBikes > 0) {
            includedActivityCount += 1
            if (includedActivityCount == 4) {
                label += ", ${etc}"
                return label
            }
            else {
                if (includedActivityCount > 1) {
                    label += ", "
                }
                label += getString(R.string.stats_bikes)
            }
        }

        if (hasSkis > 0) {
            includedActivityCount += 1
            if (includedActivityCount == 4) {
                label += ", ${etc}"
                return label
            }
            else {
                if (includedActivityCount > 1) {
                    label += ", "
                }
                label += getString(R.string.stats_skis)
            }
        }

        if (hasHorseBikes > 0) {
            includedActivityCount += 1
            if (includedActivityCount == 4) {
                label += ", ${etc}"
                return label
            }
            else {
                if (includedActivityCount > 1) {
                    label += ", "
                }
                label += getString(R.string.stats_horseback_rides)
            }
        }

        if (hasSnowshoes > 0) {
            includedActivityCount += 1
            if (includedActivityCount == 4) {
                label += ", ${etc}"
                return label
            }
            else {
                if (includedActivityCount > 1) {
                    label += ", "
                }
                label += getString(R.string.stats_snowshoes)
            }
        }

        if (hasRows > 0) {
            includedActivityCount += 1
            if (includedActivityCount == 4) {
                label += ", ${etc}"
                return label
            }
            else {
                if (includedActivityCount > 1) {
                    label += ", "
                }
                label += getString(R.string.stats_rows)
            }
        }

        // Reached when tracks is empty or contains none of the seven counted types.
        if (label == "") {
            label = getString(R.string.stats_others)
            return label
        }

        return label.capitalize()
    }

    /**
     * Shows the summed safety points of the given list as a plain integer.
     */
    private fun fillInNotifData(tripList: List<TripData>) {
        val primitiveVal = tripList.totalSafetyPointsCollected
        val vw: TextView = findViewById(R.id.notifsPoints)
        vw.text = primitiveVal.toString()
    }

    /**
     * Each record is searched in trips with selectedTimeFrame passed again. Each view is written
     * only when the record and its field are non-null, so a missing value leaves the view's
     * earlier text in place. Distance and elevation gain are converted to Double before
     * formatting, while highestElevReached is passed as it is.
     */
    private fun fillInPersonalBestsData() {
        longestTrack = trips.longestTrackWithin(selectedTimeFrame)
        longestTrack?.distance?.let { it ->
            val vw: TextView = findViewById(R.id.longestDistance)
            vw.text = UnitsFormatHelper.toDistanceString(it.toDouble(), getString(R.string.miles_short), this)
        }
        longestTrack?.name?.let { it ->
            val vw: TextView = findViewById(R.id.longestLabel)
            stylePersonalRecordLineItem(vw, R.string.stats_longest, it)
        }

        highestTrack = trips.highestTrackWithin(selectedTimeFrame)
        highestTrack?.let {
            val primitiveVal = (it.highestElevReached)
            val vw: TextView = findViewById(R.id.highestElev)
            vw.text = UnitsFormatHelper.toElevString(primitiveVal, this)
        }
        highestTrack?.name?.let { it ->
            val vw: TextView = findViewById(R.id.highestLabel)
            stylePersonalRecordLineItem(vw, R.string.stats_highest, it)
        }

        mostElevTrack = trips.mostElevGainTrackWithin(selectedTimeFrame)
        mostElevTrack?.elevGain?.let { it ->
            val vw: TextView = findViewById(R.id.mostElevValue)
            vw.text = UnitsFormatHelper.toElevString(it.toDouble(), this)
        }
        mostElevTrack?.name?.let { it ->
            val vw: TextView = findViewById(R.id.mostElevLabel)
            stylePersonalRecordLineItem(vw, R.string.stats_most_elev_gain, it)
        }
    }

    /**
     * The track count comes from countOfTracksWithin over trips, while the notification count is
     * simply the size of safetyNotifs. When both are zero the no-data label replaces the whole
     * stats layout and the method returns before any animation. Otherwise each section is filled
     * only when it has data and hidden when it does not.
     */
    private fun fillInData(shouldAnimate: Boolean) {

        var tracksCount = trips.countOfTracksWithin(selectedTimeFrame)
        findViewById<TextView>(R.id.activityCount).text = tracksCount.toString()

        var safetyNotifsCount = safetyNotifs.size
        findViewById<TextView>(R.id.notifsCount).text = safetyNotifsCount.toString()

        if (safetyNotifsCount == 0 && tracksCount == 0) {
            findViewById<LinearLayout>(R.id.statsLayout).visibility = View.GONE
            findViewById<TextView>(R.id.noDataLabel).visibility = View.VISIBLE
            updateNoDataLabel()
            return
        }
        else {
            findViewById<LinearLayout>(R.id.statsLayout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.noDataLabel).visibility = View.GONE
        }

        if (safetyNotifsCount == 0) {
            findViewById<LinearLayout>(R.id.safetyNotificationsLayout).visibility = View.GONE
        }
        else {
            fillInNotifData(safetyNotifs)
            findViewById<LinearLayout>(R.id.safetyNotificationsLayout).visibility = View.VISIBLE
        }

        if (tracksCount == 0) {
            findViewById<LinearLayout>(R.id.tracksLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.personalRecordsLayout).visibility = View.GONE
        }
        else {
            fillInTrackData()

            fillInPersonalBestsData()
            findViewById<LinearLayout>(R.id.tracksLayout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.personalRecordsLayout).visibility = View.VISIBLE
        }

        // Resets the layout to transparent and fades it to full opacity over 900 ms; the listener
        // does nothing when the fade ends.
        if (shouldAnimate) {
            findViewById<LinearLayout>(R.id.statsLayout).alpha = 0f
            findViewById<LinearLayout>(R.id.statsLayout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.statsLayout).animate()
                ?.setDuration(900)
                ?.alpha(1f)
                ?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                    }
                })
        }
    }

    /**
     * Builds the spinner from the stats_timeframe_array resource, so a spinner position is the
     * index used by TimeFrameOption.from and getDateRangeString. The saved or best option is
     * applied before the listener is attached.
     */
    private fun setUpTimeframe() {
        val timeFrameArr = resources.getStringArray(R.array.stats_timeframe_array)
        val spinnerAdapter = ArrayAdapter(this, R.layout.light_background_dropdown_item, timeFrameArr)

        findViewById<Spinner>(R.id.timeFrameSpinner)!!.adapter = spinnerAdapter

        setSpinnerToUserPref()

        findViewById<Spinner>(R.id.timeFrameSpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, v: View?, position: Int, id: Long) {
                styleTimeframeLabel(position)

                (v as TextView?)?.text = ""
                // Saved before fillInData runs, because updateNoDataLabel reads this preference
                // rather than selectedTimeFrame.
                setTimeFramePref(position)

                findViewById<ScrollView>(R.id.stats_scrollview).fullScroll(View.FOCUS_UP)

                val timeFrameOption = TimeFrameOption.from(position)
                // If the position maps to no option, the method stops here and the previous frame
                // and its data stay on screen.
                val tf = timeFrameOption?.asTimeFrame() ?: return
                selectedTimeFrame = tf
                updateTrips()

                fillInData(true)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                //do nothing
            }
        }
    }

    /**
     * Uses the saved option only when it parses and allTrips has at least one trip in it. For
     * example, a saved last-month choice with no trips last month falls back to the best option
     * instead of opening on an empty screen.
     */
    private fun setSpinnerToUserPref() {
        val timeFramePref = this.stringPref.get("STATS_TIMEFRAME_PREF")
        val selectedTimeFrameOption = TimeFrameOption.from(timeFramePref ?: "")

        if (selectedTimeFrameOption != null && allTrips.countWithin(selectedTimeFrameOption) > 0) {
            setSpinnerToTimeFrameOption(selectedTimeFrameOption)
        }
        else {
            setSpinnerToBestOption()
        }
    }

    /**
     * Returns the first option in this recency order that has any trip in allTrips. For example,
     * with nothing this month but a trip last month, it returns LastMonth. If no option has a
     * trip, it falls back to AllTime.
     */
    private fun getBestTimeFrameOption(): TimeFrameOption {
        val orderedTimeFrameOptions = listOf(
                TimeFrameOption.ThisMonth,
                TimeFrameOption.LastMonth,
                TimeFrameOption.Last30Days,
                TimeFrameOption.ThisYear,
                TimeFrameOption.LastYear,
                TimeFrameOption.Last365
        )

        for (option in orderedTimeFrameOptions) {
            // This runs from onCreate, where trips is still empty because updateTrips has not yet
            // been called, so the unfiltered allTrips is checked instead.
            if (allTrips.countWithin(option) > 0) {
                return option
            }
        }

        return TimeFrameOption.AllTime
    }

    private fun setSpinnerToTimeFrameOption(timeFrameOption: TimeFrameOption?) {
        val t = timeFrameOption ?: TimeFrameOption.AllTime
        // This relies on the option's value being equal to its position in the spinner's string
        // array.
        findViewById<Spinner>(R.id.timeFrameSpinner).setSelection(t.value)
        selectedTimeFrame = t.asTimeFrame()
        updateTrips()
    }

    private fun setSpinnerToBestOption() {
        setSpinnerToTimeFrameOption(getBestTimeFrameOption())
    }

    /**
     * Stores the option's code. updateNoDataLabel compares the stored value against literal code
     * strings, so the two must stay in agreement.
     */
    private fun setTimeFramePref(selectionInt: Int) {
        val selection = TimeFrameOption.from(selectionInt)
        selection?.let {
            this.stringPref.set("STATS_TIMEFRAME_PREF", selection.code)
        }
    }

    /**
     * Puts the title and the trip name on two lines and sets the bold font on the title characters
     * only.
     */
    private fun stylePersonalRecordLineItem(vw: TextView, titleStringRef: Int, stringVal: String) {
        val title = getString(titleStringRef)
        val ssb = SpannableStringBuilder("$title\n$stringVal")
        val font = ResourcesCompat.getFont(this, R.font.nexa_bold)
        val cts = CustomTypefaceSpan(font)
        ssb.setSpan(cts, 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        vw.text = ssb
    }

    /**
     * Uppercases the frame name and adds the date range on a second line only when
     * getDateRangeString returns a non-empty string.
     */
    private fun styleTimeframeLabel(position: Int) {
        val stringArray = resources.getStringArray(R.array.stats_timeframe_array)
        selectedTimeFrameString = stringArray.get(position)
        val timeframeLabel = stringArray.get(position).uppercase(Locale.getDefault())
        val dateRangeLabel = getDateRangeString(position)

        val borderStr = if ( dateRangeLabel != "" ) "\n" else ""

        val ssb = SpannableStringBuilder("$timeframeLabel$borderStr$dateRangeLabel")
        val font = ResourcesCompat.getFont(this, R.font.nexa_bold)
        val cts = CustomTypefaceSpan(font)
        ssb.setSpan(cts, 0, timeframeLabel.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.timeframe).text = ssb
    }

    /**
     * The positions are hard-coded and must match the order of stats_timeframe_array. Position 0
     * shows the abbreviated current month from day 1 to today's day number, and position 2 spans
     * from 30 days ago to today. Position 5 covers 365 days, with years included. Any position
     * above 5 returns an empty string, so no second line is shown.
     */
    private fun getDateRangeString(position: Int): String {
        val format = SimpleDateFormat("MMMM d", Locale.getDefault())
        val todaysDate = format.format(Date())

        if (position == 0) {
            val thisYear = SimpleDateFormat("MMM 1 - d", Locale.getDefault()).format(Date())
            return thisYear
        }
        else if (position == 1) {
            return getLastMonthString()
        }
        else if (position == 2) {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DATE, -30)

            val thirtyDaysAgo = format.format(calendar.time)
            return "$thirtyDaysAgo - $todaysDate"
        }
        else if (position == 3) {
            return "${getString(R.string.jan1)} - $todaysDate"
        }
        else if (position == 4) {
            return getLastYearString()
        }
        else if (position == 5) {
            val bigFormat = SimpleDateFormat("MMMM d, yyyy", Locale.getDefault())
            val cal = Calendar.getInstance()
            cal.add(Calendar.DATE, -365)

            val todaysDateBigFormat = bigFormat.format(Date())
            val threeSixtyFiveDaysAgo = bigFormat.format(cal.time)

            return "$threeSixtyFiveDaysAgo - $todaysDateBigFormat"
        }

        return ""
    }

    /**
     * Subtracts one calendar month and formats only the month name, so day clamping at the end of
     * a month does not affect the result.
     */
    private fun getLastMonthString(): String {
        val cal = Calendar.getInstance()
        cal.add(Calendar.MONTH, -1)
        val format = SimpleDateFormat("MMMM", Locale.getDefault())
        return format.format(cal.time)
    }

    /**
     * Takes the year of the date 365 days before today.
     */
    private fun getLastYearString(): String {
        val format = SimpleDateFormat("yyyy", Locale.getDefault())
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DATE, -365)
        return format.format(calendar.time)
    }

    /**
     * Chooses the empty-state message from the saved preference code. The last-month and last-year
     * messages fill their placeholders through Phrase with the same helpers used for the date
     * labels. A missing or unknown code gets the generic message.
     */
    private fun updateNoDataLabel() {
        val ctx = this
        if (ctx.stringPref.get("STATS_TIMEFRAME_PREF") == "this_month") {
            findViewById<TextView>(R.id.noDataLabel).text = getString(R.string.stats_no_data_this_month)
        }
        else if (ctx.stringPref.get("STATS_TIMEFRAME_PREF") == "last_month") {
            findViewById<TextView>(R.id.noDataLabel).text = Phrase
                    .from(resources, R.string.stats_no_data_last_month)
                    .put("month", getLastMonthString())
                    .format()
                    .toString()
        }
        else if (ctx.stringPref.get("STATS_TIMEFRAME_PREF") == "last_30_days") {
            findViewById<TextView>(R.id.noDataLabel).text = getString(R.string.stats_no_data_last_30_days)
        }
        else if (ctx.stringPref.get("STATS_TIMEFRAME_PREF") == "this_year") {
            findViewById<TextView>(R.id.noDataLabel).text = getString(R.string.stats_no_data_this_year)
        }
        else if (ctx.stringPref.get("STATS_TIMEFRAME_PREF") == "last_year") {
            findViewById<TextView>(R.id.noDataLabel).text = Phrase
                    .from(resources, R.string.stats_no_data_last_year)
                    .put("year", getLastYearString())
                    .format()
                    .toString()
        }
        else if (ctx.stringPref.get("STATS_TIMEFRAME_PREF") == "last_365_days") {
            findViewById<TextView>(R.id.noDataLabel).text = getString(R.string.stats_no_data_last_365_days)
        }
        else if (ctx.stringPref.get("STATS_TIMEFRAME_PREF") == "all_time") {
            findViewById<TextView>(R.id.noDataLabel).text = getString(R.string.stats_no_data_ever)
        }
        else {
            findViewById<TextView>(R.id.noDataLabel).text = getString(R.string.stats_no_data)
        }
    }

    /**
     * A single track opens its details directly. Otherwise the title and list are handed to
     * TripListActivity through static fields, set before startActivity; this branch also handles
     * an empty list.
     */
    fun onClickTracks(view: View) {
        if (tracks.size == 1) {
            launchTripDetails(tracks[0])
        }
        else {
            val intent = Intent(this, TripListActivity::class.java)
            TripListActivity.tripTitle = selectedTimeFrameString.uppercase(Locale.getDefault())
            TripListActivity.trips = tracks
            startActivity(intent)
        }
    }

    /**
     * Mirrors onClickTracks for the safety notification list.
     */
    fun onClickSafetyNotifs(view: View) {
        if (safetyNotifs.size == 1) {
            launchTripDetails(safetyNotifs[0])
        }
        else {
            val intent = Intent(this, TripListActivity::class.java)
            TripListActivity.tripTitle = selectedTimeFrameString.uppercase(Locale.getDefault())
            TripListActivity.trips = safetyNotifs
            startActivity(intent)
        }
    }

    fun onClickHighest(view: View) {
        launchTripDetails(highestTrack)
    }

    fun onClickLongest(view: View) {
        launchTripDetails(longestTrack)
    }

    fun onClickMostElev(view: View) {
        launchTripDetails(mostElevTrack)
    }

    /**
     * Does nothing for null, which covers a record that was never found. The trip is handed over
     * through a static field rather than the Intent.
     */
    private fun launchTripDetails(t: TripData?) {
        t?.let {
            val detailsIntent = Intent(this, TripDetailsActivity::class.java)
            TripDetailsActivity.trip = it
            startActivity(detailsIntent)
        }
    }
}
