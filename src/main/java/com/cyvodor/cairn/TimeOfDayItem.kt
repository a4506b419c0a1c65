/*
 * A selectable list row for one time of day that holds its labels and the hour and minute it
 * stands for. setDay copies a chosen day into the item's own calendar and then replaces the hour
 * and minute. Binding draws the two labels with the second one dimmed, and adds bold text and a
 * checkmark when the row view is activated.
 */
package com.cyvodor.cairn

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.cyvodor.cairn.util.CustomTypefaceSpan
import com.cyvodor.cairn.util.SimpleFlexibleItem
import com.cyvodor.cairn.util.SimpleViewHolder
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.IFlexible
import java.util.Calendar

data class TimeOfDayItem(
    val primaryLabel: String,
    val secondaryLabel: String,
    val hours: Int,
    val minutes: Int = 0,
    val pickExactTime: Boolean = false
) : SimpleFlexibleItem() {
    override fun getLayoutRes(): Int = R.layout.layout_day_picker

    /**
     * Each item owns its own calendar, which holds the moment of creation until setDay is called.
     */
    var calendar: Calendar = Calendar.getInstance()

    /**
     * Seconds and milliseconds keep the values from dayCalendar and only the hour and minute are
     * replaced; for example, a day at 14:35:20 with hours 9 and minutes 0 becomes 09:00:20.
     */
    fun setDay(dayCalendar: Calendar) {
        calendar.timeInMillis = dayCalendar.timeInMillis
        calendar[Calendar.HOUR_OF_DAY] = hours
        calendar[Calendar.MINUTE] = minutes
    }

    override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?, holder: SimpleViewHolder?, position: Int, payloads: MutableList<Any?>) {
        holder?.itemView?.let {
            fillInView(it)
        }
    }

    override fun fillInView(itemView: View) {
        itemView.findViewById<TextView>(R.id.waypointName)?.let {
            it.text = getLabel(itemView.context, itemView.isActivated)
        }

        // Checkmark visibility follows the activated state and uses INVISIBLE, so the row keeps
        // the icon's space when it is not selected.
        val iconResId = if (itemView.isActivated) View.VISIBLE else View.INVISIBLE
        itemView.findViewById<ImageView>(R.id.checkmark).visibility = iconResId
    }

    fun getLabel(context: Context, selected: Boolean): SpannableStringBuilder {
        // The labels are joined by two spaces; with "Now" and a five-letter secondary label, the
        // text has length 10 and the dim span runs from index 4 to 10, covering the second space
        // and the whole secondary label.
        val value = SpannableStringBuilder("$primaryLabel  $secondaryLabel")

        // secondary label is drawn in a dimmed color
        value.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.cairnWhite50Alpha)),
            primaryLabel.length + 1,
            primaryLabel.length + secondaryLabel.length + 2,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )

        if (selected) {
            val font = ResourcesCompat.getFont(context, R.font.nexa_bold)
            // For a selected row the bold font covers the whole text and sits on top of the dim
            // color span.
            value.setSpan(CustomTypefaceSpan(font), 0, value.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }

        return value
    }
}
