/*
 * Binds one nearby waypoint to a list row, showing its name and cropped type icon, and
 * highlighting the row when its id matches the optional origin waypoint.
 */
package com.cyvodor.cairn

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.cyvodor.cairn.database.model.NearbyWaypoint
import com.cyvodor.cairn.database.model.Waypoint
import com.cyvodor.cairn.util.SimpleFlexibleItem

data class WaypointItem(val waypoint: NearbyWaypoint, val originWaypoint: Waypoint?): SimpleFlexibleItem()
{
    override fun getLayoutRes(): Int {
        return R.layout.layout_waypoint_list
    }

    override fun fillInView(v:View) {

        v.findViewById<TextView>(R.id.waypointName)?.text = waypoint.waypoint.name

        // The match is by id, so a null origin leaves every row in the plain style.
        if (originWaypoint != null && waypoint.waypoint.id == originWaypoint.id)
        {
            val boldNexa = ResourcesCompat.getFont(v.context, R.font.nexa_bold)
            v.findViewById<TextView>(R.id.waypointName)?.typeface = boldNexa
            v.findViewById<ImageView>(R.id.checkmark2).visibility = View.VISIBLE
        }
        else {

            v.findViewById<TextView>(R.id.waypointName)?.setTextColor(ContextCompat.getColor(v.context, R.color.cairnWhite))

            val nexa = ResourcesCompat.getFont(v.context, R.font.nexa_light)
            v.findViewById<TextView>(R.id.waypointName)?.typeface = nexa
            // INVISIBLE rather than GONE keeps the checkmark's space, so names stay aligned
            // whether or not a row is highlighted.
            v.findViewById<ImageView>(R.id.checkmark2).visibility = View.INVISIBLE
        }

        // The CROPPED style resolves to names like wp_cropped_peak, with the star drawable used if
        // that resource is missing.
        val iconId = WaypointIconFactory.getIconResourceId(waypoint.waypoint.type, WaypointIconStyle.CROPPED, v.context)
        v.findViewById<ImageView>(R.id.waypointIcon).setImageResource(iconId)

    }
}
