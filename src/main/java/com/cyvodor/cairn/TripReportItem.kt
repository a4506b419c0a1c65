/*
 * List row that shows a WtaPointLink's wtaName in the waypointName text view of the waypoint list
 * layout; the safe call leaves the row unchanged if that view is missing.
 */
package com.cyvodor.cairn

import android.view.View
import android.widget.TextView
import com.cyvodor.cairn.database.model.WtaPointLink
import com.cyvodor.cairn.util.SimpleFlexibleItem

data class TripReportItem(val tripReport: WtaPointLink) : SimpleFlexibleItem() {
    override fun getLayoutRes(): Int =
        R.layout.layout_waypoint_list

    override fun fillInView(itemView: View) {
        itemView.findViewById<TextView>(R.id.waypointName)?.text = tripReport.wtaName
    }
}
