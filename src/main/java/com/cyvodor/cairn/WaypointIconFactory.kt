/*
 * Turns a waypoint type and icon style into a drawable name, resolves that name to a resource id
 * at runtime, and hands out Mapbox Icons built from the resource. Icons are cached in a
 * process-wide map keyed by resource id, so repeated requests reuse one Icon object.
 */
package com.cyvodor.cairn

import android.content.Context
import android.util.Log

import com.mapbox.mapboxsdk.annotations.Icon
import com.mapbox.mapboxsdk.annotations.IconFactory

class WaypointIconFactory {

    companion object {

        private val resourceIdToIcon: MutableMap<Int, Icon> = mutableMapOf()

        /**
         * Known types map to themselves, while cape and spit reuse the water artwork; any other
         * type falls back to star.
         */
        private val typeToIconBaseMap: Map<String, String> by lazy {
            val waypointTypes = listOf("arch", "beach", "bridge", "cabin", "camp", "car", "lighthouse", "lookout", "meadow", "mine", "peak", "rock", "tree", "trailhead", "vista", "water", "waterfall")
            val map = waypointTypes.associateWith { it }  .toMutableMap()
            map["cape"] = "water"
            map["spit"] = "water"
            map
        }

        private fun getIconName(waypointType: String?, iconStyle: WaypointIconStyle): String {
            val waypointTypeIdentifier = waypointType ?: "star"
            val iconBase = typeToIconBaseMap[waypointTypeIdentifier] ?: "star"
            // For example, type cape with SELECTED gives wp_selected_water, while a null or
            // unlisted type with NORMAL gives wp_star.
            return if (iconStyle.prefix == null) "wp_" + iconBase
            else "wp_" + iconStyle.prefix + "_" + iconBase
        }

        fun getIconResourceId(waypointType: String?, iconStyle: WaypointIconStyle, context: Context): Int {
            return getIconResourceIdForName(getIconName(waypointType, iconStyle), context)
        }

        private fun getIconResourceIdForName(iconName: String, context: Context): Int {
            val iconId = context.resources.getIdentifier(iconName, "drawable", context.applicationInfo.packageName)
            // getIdentifier returns 0 when no drawable has that name, so missing artwork becomes
            // the star icon rather than an invalid id.
            return if (iconId == 0)
            {
                Log.w("WaypointSystem", "could not get valid resource for icon $iconName")
                R.drawable.wp_star
            }
            else
                iconId
        }

        private fun getIconFromName(iconName: String, context: Context): Icon {
            val resourceId = getIconResourceIdForName(iconName, context)
            // Because the key is the resolved id, every name that falls back to wp_star shares one
            // cached Icon.
            if (!resourceIdToIcon.contains(resourceId))
            {
                val icon = IconFactory.getInstance(context).fromResource(resourceId)
                resourceIdToIcon[resourceId] = icon
            }
            return resourceIdToIcon[resourceId]!!
        }

        fun getIcon(iconStyle: WaypointIconStyle, waypointType: String?, context: Context): Icon {
            val iconName = getIconName(waypointType, iconStyle)
            return getIconFromName(iconName, context)
        }

    }
}
