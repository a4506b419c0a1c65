/*
 * Builds the label and checkmark for one row of a day picker from a Calendar and an optional
 * alternate label. fillInView reads the row's activated state, uses it as the "selected" flag for
 * getLabel, and shows or hides the checkmark to match. getLabel hands off to asDisplayText. When
 * the row is selected, the label is two lines: a bold heading over the "MMM d" date, built by
 * boldWithDate. When it is not selected, the label is a single line. The alternate text
 * "dayOfTheWeek" is a keyword that stands for the weekday name and is not shown literally.
 */
package com.cyvodor.cairn

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.cyvodor.cairn.util.CustomTypefaceSpan
import com.cyvodor.cairn.util.SimpleFlexibleItem

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Because this is a data class, equality and hashCode use both the Calendar and alternateText.
 */
data class DayPickerItem(val calendar: Calendar, val alternateText: String? = null) : SimpleFlexibleItem() {

    override fun getLayoutRes(): Int {

        return R.layout.layout_day_picker
    }

    override fun fillInView(itemView: View) {

        // The safe call skips the label when the row has no waypointName view.
        itemView.findViewById<TextView>(R.id.waypointName)?.apply {

            text = getLabel(itemView.context, itemView.isActivated)
        }

        // INVISIBLE keeps the checkmark's space in the layout, so the row does not shift when its
        // selection changes.
        if (itemView.isActivated) {

            itemView.findViewById<ImageView>(R.id.checkmark).visibility = View.VISIBLE
        } else {

            itemView.findViewById<ImageView>(R.id.checkmark).visibility = View.INVISIBLE
        }
    }

    /**
     * Joins dayString, a newline and dateString, then makes only the first dayString.length
     * characters bold. For example, "Thursday" and "Mar 2" give "Thursday\nMar 2" with characters
     * 0 to 7 bold. Note that the parameter order (date first) is the reverse of the display order.
     */
    fun boldWithDate(context: Context,
                     dateString: String,
                     dayString: String): SpannableStringBuilder {

        val finalStr = SpannableStringBuilder(dayString + "\n" + dateString)

        val nexaBold = ResourcesCompat.getFont(context, R.font.nexa_bold)

        // With INCLUSIVE_EXCLUSIVE, text inserted at the start of the span joins the bold span,
        // but text appended at its end does not.
        finalStr.setSpan(CustomTypefaceSpan(nexaBold),
                         0,
                         dayString.length,
                         Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        return finalStr
    }

    fun asDisplayText(context: Context, selected: Boolean): SpannableStringBuilder {

        // Locale.US fixes English names and order whatever the device locale is.
        val dayFormatter = SimpleDateFormat("EEEE", Locale.US) // Thursday
        val dateFormatter = SimpleDateFormat("MMM d", Locale.US) // Mar 2

        val dayOfWeek = dayFormatter.format(calendar.time) // Thursday
        val date = dateFormatter.format(calendar.time) // Mar 2

        // For Thursday Mar 2, the cases work out as follows. With no alternate text, a selected
        // row shows bold "Thursday" over "Mar 2" and an unselected row shows "Mar 2". With
        // "Today", a selected row shows bold "Today" over "Mar 2" and an unselected row shows
        // "Today". With "dayOfTheWeek", a selected row shows bold "Thursday" over "Mar 2" and an
        // unselected row shows "Thursday".
        val str = if (alternateText != null) {

            if (selected) {

                if (alternateText == "dayOfTheWeek") {

                    boldWithDate(context, date, dayOfWeek)

                } else {

                    boldWithDate(context, date, alternateText)
                }

            } else {

                if (alternateText == "dayOfTheWeek") {

                    SpannableStringBuilder(dayOfWeek)
                } else {

                    SpannableStringBuilder(alternateText)
                }
            }

        } else {

            if (selected) {

                boldWithDate(context, date, dayOfWeek)
            } else {

                SpannableStringBuilder(date)
            }
        }

        return str
    }

    fun getLabel(context: Context, selected: Boolean): SpannableStringBuilder {

        return asDisplayText(context, selected)
    }
}
