/*
 * Fills a waypoint list row from a search result by joining both text lines in one styled name
 * view and picking an icon by point type.
 */
package com.cyvodor.cairn.util

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.cyvodor.cairn.R
import com.cyvodor.cairn.WaypointIconFactory
import com.cyvodor.cairn.WaypointIconStyle
import com.cyvodor.cairn.models.SearchResult

data class SearchWaypointItem(val searchResult: SearchResult):
    SimpleFlexibleItem() {
    override fun getLayoutRes(): Int { return R.layout.layout_waypoint_list }

    override fun fillInView(itemView: View) {
        val txtLine1 = searchResult.firstLine
        // A missing second line becomes empty, so the text is the first line plus a trailing
        // newline.
        val txtLine2 = searchResult.secondLine ?: ""

        // Without a first line the name view is not set at all, though the icon below still is.
        if (txtLine1 != null) {
            val builder = SpannableStringBuilder("$txtLine1\n$txtLine2")
            val font = ResourcesCompat.getFont(itemView.context, R.font.nexa_bold)
            builder.setSpan(
                CustomTypefaceSpan(font),
                0,
                txtLine1.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The smaller span starts where the first line ends, so it covers the newline and
            // second line; for "Peak\nTrail" the font covers 0 to 4 and 90% size covers 4 to 10.
            builder.setSpan(
                RelativeSizeSpan(0.9f),
                txtLine1.length,
                builder.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            itemView.findViewById<TextView>(R.id.waypointName)?.text = builder
        }

        val iconId = WaypointIconFactory.getIconResourceId(searchResult.pointType,
            WaypointIconStyle.CROPPED, itemView.context)
        // This lookup is not null-safe like the name view's, so the layout must contain
        // waypointIcon.
        itemView.findViewById<ImageView>(R.id.waypointIcon).setImageResource(iconId)
    }
}
