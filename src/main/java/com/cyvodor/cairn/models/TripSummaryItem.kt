/*
 * Fills one row of a FlexibleAdapter RecyclerView list with a trip's name, the signed-in user's
 * name, dates, either track stats or notes, and a route preview. While bound, the item registers
 * itself with the trip manager as a change listener and unregisters on unbind. A trip change
 * replaces the held trip and posts fillInView to the main looper for the view in boundItemView,
 * which comes from TripListItemBase. Profile photo changes go through onProfilePhotoChange and are
 * loaded with Glide.
 */
package com.cyvodor.cairn.models

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.cyvodor.cairn.DrawTripView
import com.cyvodor.cairn.MyTripsImageView
import com.cyvodor.cairn.R
import com.cyvodor.cairn.TripChangeListener
import com.cyvodor.cairn.TripType
import com.cyvodor.cairn.util.SimpleViewHolder
import com.cyvodor.cairn.util.TrackActivityType
import com.cyvodor.cairn.util.UnitsFormatHelper
import com.cyvodor.cairn.util.cyvoDor

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.IFlexible

/**
 * trip is mutable because onTripChanged swaps in the updated instance, so each later fillInView
 * reads the newest data.
 */
class TripSummaryItem(var trip: TripData) : TripListItemBase(), TripChangeListener {
    /**
     * Set to the last URL handed to replaceProfilePhoto, whether it came from setProfilePhoto or
     * from onProfilePhotoChange.
     */
    var prevPhotoUrl = ""

    override fun getLayoutRes(): Int =
        R.layout.layout_trip_summary

    /**
     * Copied from trip.displayName on each fillInView, so toString gives the base text followed by
     * the name in brackets.
     */
    var debugName = ""

    override fun toString(): String {
        return super.toString() + "[" + debugName + "]"
    }

    /**
     * Items match by tripId alone, so an item built from an updated TripData for the same trip
     * equals the existing row.
     */
    override fun equals(other: Any?): Boolean {
        return other is TripSummaryItem && other.trip.tripId == trip.tripId
    }

    override fun theTrip(): TripData? {
        return trip
    }

    override fun onProfilePhotoChange(newUrl: String) {
        boundItemView?.let {
            replaceProfilePhoto(newUrl, it)
        }
    }

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
        holder: SimpleViewHolder?,
        position: Int,
        payloads: MutableList<Any?>
    ) {
        // The base bind runs first because the trip manager is reached through boundItemView; if
        // any link in that chain is null, no listener is registered.
        super.bindViewHolder(adapter, holder, position, payloads)
        boundItemView?.context?.cyvoDor?.tripManager?.listenForChangesTo(trip, this)
    }

    override fun unbindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
        holder: SimpleViewHolder?,
        position: Int
    ) {
        // Unregistering runs before the base unbind, so the context is read from boundItemView as
        // it stood while the row was bound.
        boundItemView?.context?.cyvoDor?.tripManager?.stopListeningForChangesTo(trip, this)
        super.unbindViewHolder(adapter, holder, position)
    }

    /**
     * If the row's context is a destroyed Activity, the item unregisters and returns without
     * touching views. Otherwise the new trip is stored only while a view is bound, and the redraw
     * is posted to the main looper, so views are updated on the main thread whatever thread made
     * the callback.
     */
    override fun onTripChanged(trip: TripData) {
        // Sometimes we get a callback after the app UI is destroyed.
        boundItemView?.context?.let { context ->
            if( (context as? Activity)?.isDestroyed ?: false ) {
                boundItemView?.context?.cyvoDor?.tripManager?.stopListeningForChangesTo(trip, this)
                return
            }
        }
        boundItemView?.let {
            this.trip = trip
            Handler(Looper.getMainLooper()).post {
                fillInView(it)
            }
        }
    }

    override fun fillInView(itemView: View) {
        itemView.findViewById<TextView>(R.id.tripName).text = trip.displayName
        debugName = trip.displayName

            // Builds the name line from the given name and surname, leaving out the surname when
            // it equals the placeholder string, e.g. "Ana" + "Ruiz" gives "Ana Ruiz" but "Ana" +
            // placeholder gives "Ana".
            val user = itemView.context.cyvoDor.userManager.user
            val fullName = user?.givenName
            var fullName2 = fullName
            if (itemView.context.cyvoDor.userManager.user?.surname != (itemView.context.getString(R.string.placeholder_surName))) {
                fullName2 = "$fullName ${itemView.context.cyvoDor.userManager.user?.surname}"
            }

            setProfilePhoto(itemView)

            // This text must be set before the non-track branch, which reads it back and appends
            // the safety contacts.
            itemView.findViewById<TextView>(R.id.userFullName).text = fullName2

        if( trip.tripType == TripType.Track ) {
            // Distance, elevation and duration are written only when trackTotal is non-null; null
            // values inside it become empty strings.
            trip.trackTotal?.let { trackTotal ->
                itemView.findViewById<TextView>(R.id.distance).text =
                    (toDistanceString(
                        trackTotal.distance,
                        itemView.context
                    ))
                itemView.findViewById<TextView>(R.id.elevationGain).text =
                    (toElevString(trackTotal.up, itemView.context))
                itemView.findViewById<TextView>(R.id.elevationLoss).text =
                    (toElevString(
                        trackTotal.down,
                        itemView.context
                    ))
                itemView.findViewById<TextView>(R.id.duration).text =
                    UnitsFormatHelper.toDurationString(trip.durationInMilis)
            }
            // The icon image is set only for a non-null activityType, but the icon is made visible
            // for every track.
            trip.activityType?.let { tat ->
                itemView.findViewById<ImageView>(R.id.icon).setImageResource(activityTypeDrawable(tat))
            }
            itemView.findViewById<ImageView>(R.id.icon).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.tripDate).text = UnitsFormatHelper.toDateString(trip.startDate, itemView.context)
            // Notes are hidden for tracks; fillInNotes shows them again for other trip types
            // that have a message.
            itemView.findViewById<TextView>(R.id.notes).visibility = View.GONE

            itemView.findViewById<LinearLayout>(R.id.statsLayout).visibility = View.VISIBLE

        } else {
            // Appends the contacts to the name set above, e.g. "Ana Ruiz ► Ben, Cara"; with no
            // contacts it ends in "► ".
            itemView.findViewById<TextView>(R.id.userFullName).text = (itemView.findViewById<TextView>(R.id.userFullName).text.toString() + " ► " + safetyCircleNames(trip))
            itemView.findViewById<TextView>(R.id.tripDate).text = (toDateRangeString(trip, itemView.context))
            itemView.findViewById<ImageView>(R.id.icon).visibility = View.GONE
            fillInNotes(trip, itemView)
            itemView.findViewById<LinearLayout>(R.id.statsLayout).visibility = View.GONE
        }

        // Data
        if (trip.simplePoints.coordinates.isEmpty()) {
            itemView.findViewById<ConstraintLayout>(R.id.mapPreviewLayout).visibility = View.GONE
            itemView.findViewById<ConstraintLayout>(R.id.noPointsLayout).visibility =
                View.VISIBLE // visibile for any new cairn/trip on trips view...
            // The "no points yet" message is set only when this trip is the active cairn.
            if (trip.tripId == itemView.context.cyvoDor.activeCairn?.cairnID) {
                itemView.findViewById<TextView>(R.id.noPointsMessage).text = itemView.context.getString(R.string.no_points_collected_yet)
            }
        } else {
            itemView.findViewById<ConstraintLayout>(R.id.mapPreviewLayout).visibility = View.VISIBLE
            itemView.findViewById<ConstraintLayout>(R.id.noPointsLayout).visibility = View.GONE
        }


        // The route view is attached to the preview before setTrip, so the preview has its drawing
        // target when it receives the trip.
        itemView.findViewById<MyTripsImageView>(R.id.tripPreview).drawTripView = itemView.findViewById<DrawTripView>(R.id.tripRouteView)
        itemView.findViewById<MyTripsImageView>(R.id.tripPreview).setTrip(trip)
    }

    /**
     * Shows notes only for a non-null, non-empty cairnMessage; otherwise the notes view is hidden.
     */
    private fun fillInNotes(trip: TripData, itemView: View) {
        if( trip.cairnMessage != null && trip.cairnMessage != "" ) {
            itemView.findViewById<TextView>(R.id.notes).text = trip.cairnMessage
            itemView.findViewById<TextView>(R.id.notes).visibility = View.VISIBLE
        } else {
            itemView.findViewById<TextView>(R.id.notes).visibility = View.GONE
        }
    }

    /**
     * Joins contact names with ", " and no trailing separator, e.g. [Ben, Cara] gives "Ben, Cara";
     * a null or empty list gives "".
     */
    private fun safetyCircleNames(trip: TripData): String {
        var names = ""
        trip.safetyContacts ?: return ""
        for (i in trip.safetyContacts.indices) {
            names = names + trip.safetyContacts[i].name
            if (i < trip.safetyContacts.size - 1) {
                names = "$names, "
            }
        }
        return names
    }

    /**
     * A null or empty URL skips loading and leaves whatever image the view already holds.
     */
    private fun setProfilePhoto(itemView: View) {
        itemView.context.cyvoDor.userManager.profilePhotoUrl?.let { newUrl ->
            if( newUrl != "") {
                replaceProfilePhoto(newUrl, itemView)
            }
        }
    }

    /**
     * Glide loads the URL into the profile image with a circle crop.
     */
    private fun replaceProfilePhoto(newUrl: String, itemView: View) {
        prevPhotoUrl = newUrl
        val optionsRequest = RequestOptions.circleCropTransform()

        Glide.with(itemView.context).load(newUrl).apply(
            optionsRequest
        ).into(itemView.findViewById<ImageView>(R.id.profilePhoto))
    }

    private fun activityTypeDrawable(activityType: TrackActivityType): Int {
        // Compares by identity against each listed activity type; any type not listed falls back
        // to the cairn icon.
        return if (activityType === TrackActivityType.Hike ) R.drawable.icon_trip_hike else if (activityType === TrackActivityType.Run) R.drawable.icon_trip_run else if (activityType === TrackActivityType.Ski) R.drawable.icon_trip_ski else if (activityType === TrackActivityType.Bike) R.drawable.icon_trip_bike else if (activityType === TrackActivityType.Horseback) R.drawable.icon_trip_horseback else if (activityType === TrackActivityType.Snowshoe) R.drawable.icon_trip_snowshoe else if (activityType === TrackActivityType.Row_Paddle) R.drawable.icon_trip_row else R.drawable.icon_trip_cairn
    }

    /**
     * A null distance gives ""; otherwise the helper formats it and is passed the short miles
     * label.
     */
    private fun toDistanceString(distance: Double?, context:Context): String {
        return if( distance == null ) ""
        else {
            val distance2 = distance
            UnitsFormatHelper.toDistanceString(
                distance2,
                context.getString(R.string.miles_short),
                context
            )
        }
    }

    /**
     * A null elevation gives ""; otherwise the helper formats it.
     */
    private fun toElevString(elev: Double?, context:Context): String {
        return if( elev == null ) ""
        else {
            val elev2 = elev
            UnitsFormatHelper.toElevString(elev2, context)
        }
    }

    /**
     * With no end date only the start date is shown; otherwise start and end are formatted as a
     * range.
     */
    private fun toDateRangeString(trip: TripData, context:Context): String {
        return if( trip.endDate == null ) UnitsFormatHelper.toDateString(trip.startDate, context)
        else UnitsFormatHelper.toDateRangeString(trip.startDate, trip.endDate!!, context)
    }
}
