/*
 * Wraps a Waypoint as a map annotation, exposing its position, name, region and elevation, and
 * building MarkerOptions with an icon chosen from its state. The caller assigns the resulting
 * Marker, after which changing the selected or cairnDestination flag swaps that marker's icon in
 * place.
 */
package com.cyvodor.cairn

import android.content.Context

import com.cyvodor.cairn.database.model.Waypoint
import com.mapbox.mapboxsdk.annotations.Icon
import com.mapbox.mapboxsdk.annotations.IconFactory
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.geometry.LatLng

class WaypointAnnotation(val waypoint: Waypoint,
                         val context: Context,
                         val iconFactory: IconFactory)
{
    val coordinate: LatLng
        get() = waypoint.coordinate
    val title: String?
        get() {
            return waypoint.name
        }
    val subtitle: String?
        get() {
            return waypoint.regionname
        }
    val elevation: Int
        get() = waypoint.elev.toInt()

    fun getIcon(): Icon {
        // Selected wins over cairn destination, so a waypoint that is both shows the SELECTED
        // icon.
        val style = if (selected) WaypointIconStyle.SELECTED else (if (cairnDestination) WaypointIconStyle.CAIRN_DEST else WaypointIconStyle.NORMAL)
        return WaypointIconFactory.getIcon(style, waypoint.type, context)
    }

    val markerOptions: MarkerOptions get() {
        return MarkerOptions()
            .position(coordinate)
            .icon(getIcon())


    }

    fun remove() {
        marker?.remove()
    }

    var marker: Marker? = null

    var cairnDestination = false
        set(newValue) {
            // Only a real change refreshes the icon; before a marker is assigned, the flag just
            // affects the next markerOptions.
            if (field != newValue)
            {
                field = newValue
                marker?.setIcon(getIcon())
            }
        }

    var selected = false
        set(newValue) {
            if (field != newValue)
            {
                field = newValue
                marker?.setIcon(getIcon())
            }
        }

}
