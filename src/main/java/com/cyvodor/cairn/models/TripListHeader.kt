/*
 * Header row at the top of the trip list that shows the user's name, email and profile photo and a
 * one-line distance total for a chosen time frame. fillInView fills the profile info, then the
 * stats bar, then sets the bar's visibility from the activity's no-trips layout. The user, photo
 * URL and trips are read from the context's cyvoDor managers. Tapping the photo opens the full
 * photo screen when a URL is stored, or a menu to take or pick one otherwise.
 */
package com.cyvodor.cairn.models

import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.cyvodor.cairn.MyTripsActivity
import com.cyvodor.cairn.R
import com.cyvodor.cairn.TimeFrameOption
import com.cyvodor.cairn.distanceeWithin
import com.cyvodor.cairn.profilePhotoActivity
import com.cyvodor.cairn.util.UnitsFormatHelper
import com.cyvodor.cairn.util.cyvoDor
import com.cyvodor.cairn.util.stringPref
import com.squareup.phrase.Phrase

import kotlinx.android.synthetic.main.layout_profile_header.view.*

import java.util.Locale

class TripListHeader(val theActivity: MyTripsActivity) : TripListItemBase() {
    override fun getLayoutRes(): Int {
        return R.layout.layout_profile_header
    }

    /**
     * Only redraws while a view is bound; otherwise the next fillInView loads whatever URL
     * userManager then holds.
     */
    override fun onProfilePhotoChange(newUrl:String) {
        val itemView = boundItemView
        if (itemView != null) {
            replaceProfilePhoto(newUrl, itemView)
        }
    }

    override fun fillInView(itemView: View) {
        populateProfileInfo(itemView)
        if (itemView.context.cyvoDor.userManager.user == null) {
            itemView.statsBarLayout.visibility = View.GONE
        } else {
            updateStatsBar(itemView)
        }

        // This check runs last, so it alone decides whether the stats bar shows, overriding the
        // signed-out GONE above.
        var noTripLayout: ConstraintLayout = this.theActivity.findViewById(R.id.noTripsLayout)
        if (noTripLayout.visibility == View.VISIBLE) {
            itemView.statsBarLayout.visibility = View.GONE
        } else {
            itemView.statsBarLayout.visibility = View.VISIBLE
        }

        itemView.profilePhoto.setOnClickListener(){
           onClickProfilePhoto(itemView)
        }

    }

    /**
     * Every header equals every other header, so the adapter treats any new header as the same
     * item.
     */
    override fun equals(other: Any?): Boolean {
        return other is TripListHeader
    }

    /**
     * The header carries no trip.
     */
    override fun theTrip(): TripData? {
        return null
    }

    fun populateProfileInfo(itemView: View) {
        //Setting user info and profile photo
        val userSignedIn: Boolean = (itemView.context.cyvoDor.userManager.user != null)
        var userInfo = itemView.context.cyvoDor.userManager.user?.givenName
            ?: itemView.context.getString(R.string.guest_account)
        if (userSignedIn) {
            // The surname is appended only when it differs from the placeholder surname string.
            if (itemView.context.cyvoDor.userManager.user?.surname != itemView.context.getString(R.string.placeholder_surName)) {
                userInfo = userInfo + " " + itemView.context.cyvoDor.userManager.user?.surname
            }
            val spannableStringStats =
                formatField("$userInfo", "${itemView.context.cyvoDor.userManager.user!!.email}")
            val profileInfo: TextView = itemView.profileInfoLabel
            profileInfo.text = spannableStringStats
            val localPhotoUrl = itemView.context.cyvoDor.userManager.profilePhotoUrl
            // Only a non-empty stored URL replaces the image shown in the layout.
            if (localPhotoUrl != "") {
                replaceProfilePhoto(localPhotoUrl, itemView)
            }
        } else {
            val profileInfo: TextView = itemView.profileInfoLabel
            profileInfo.text = userInfo
        }
    }

    fun replaceProfilePhoto(image: Any, itemView: View) {
        Glide.with(itemView)
            .load(image)
            .apply(RequestOptions.circleCropTransform())
            .into(itemView.profilePhoto)
    }

    /**
     * The span starts at label.length, so it covers the newline and the value; with a 6-character
     * label and a 10-character value the text is 17 long and the span runs from 6 to 17 at 60%
     * size.
     */
    private fun formatField(label: String, value: String): SpannableStringBuilder {
        val allStats = "$label\n$value"
        val value = SpannableStringBuilder(allStats)
        val proportion = RelativeSizeSpan(0.6f) // shrinking the text that follows the label
        value.setSpan(proportion, label.length, value.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return value
    }

    fun updateStatsBar(itemView: View){
        val selectedTimeframe =
            itemView.context.stringPref.get("STATS_TIMEFRAME_PREF") ?: ""

        // A missing preference becomes an empty string, and whenever from returns null the This
        // year frame is used.
        val timeFrameOption = TimeFrameOption.from(selectedTimeframe) ?: TimeFrameOption.ThisYear
        //updated user stats at top of page
        val intDistance = distanceInTimePeriod(itemView, timeFrameOption)
        // At or below 1300 the label is cleared instead of showing a total.
        if (intDistance > 1300) {
            val unitsName = itemView.context.getString(R.string.miles_long)
            val distance = UnitsFormatHelper.toDistanceString(intDistance, unitsName, itemView.context)

            val this_time_period = when (timeFrameOption) {
                TimeFrameOption.ThisYear ->
                    itemView.context.getString(R.string.this_year).lowercase(Locale.getDefault())
                TimeFrameOption.ThisMonth ->
                    itemView.context.getString(R.string.this_month).lowercase(Locale.getDefault())
                // All time gets no period text, so only the distance fills the phrase.
                TimeFrameOption.AllTime ->
                    ""
                TimeFrameOption.LastYear ->
                    itemView.context.getString(R.string.last_year).lowercase(Locale.getDefault())
                TimeFrameOption.Last365 ->
                    itemView.context.getString(R.string.last_365).lowercase(Locale.getDefault())
                TimeFrameOption.Last30Days ->
                    itemView.context.getString(R.string.last_30).lowercase(Locale.getDefault())
                TimeFrameOption.LastMonth ->
                    itemView.context.getString(R.string.last_month).lowercase(Locale.getDefault())
                else ->
                    ""
            }
            // Phrase replaces the {distance} and {period} keys in the string resource; both keys
            // must appear in it, or format throws.
            val totalDistance = Phrase.from(itemView.context.resources, R.string.distance_this_time_period)
                    .put("distance", distance)
                    .put("period", this_time_period)
                    .format()
            val statsOverviewLabel: TextView = itemView.findViewById<TextView>(R.id.statsOverviewLabel)
            statsOverviewLabel.text = totalDistance
        } else {
            itemView.findViewById<TextView>(R.id.statsOverviewLabel).text = ""
        }
    }

    private fun distanceInTimePeriod(view: View, timeFrameOption: TimeFrameOption): Double {
        return view.context.cyvoDor.tripManager.allTrips.distanceeWithin(timeFrameOption.asTimeFrame())
    }

    private fun onClickProfilePhoto(view: View) {
        // With a photo set, open the full view; otherwise offer ways to set one
        if(view.context.cyvoDor.userManager.profilePhotoUrl!= ""){
            val intent = Intent(theActivity, profilePhotoActivity::class.java)
            // After populateProfileInfo this label holds the name and, when signed in, the email
            // line.
            intent.putExtra("USER_NAME", view.profileInfoLabel.text)
            theActivity.startActivity(intent)
        } else {
            val popupMenu = PopupMenu(view.context, view.profilePhoto)
            popupMenu.inflate(R.menu.set_profile_photo_menu)
            popupMenu.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    // Each branch returns true, so the menu treats every click as handled.
                    R.id.take_photo -> {
                        view.context.cyvoDor.userManager.profilePhotoManager.askPermissionToAccessCamera(view.context, theActivity)
                        true
                    }
                    R.id.action_select_from_gallery -> {
                        view.context.cyvoDor.userManager.profilePhotoManager.askPermissionToAccessGallery(view.context, theActivity)
                        true
                    }
                    else -> true
                }

            }
            popupMenu.show()
        }
    }
}
