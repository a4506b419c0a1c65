/*
 * Builds Waypoint objects from a map tap, a typed name with an optional area, or a device
 * location, and guesses a waypoint type from the words of a label. Each builder takes the current
 * value of Waypoint.nextCustomId and then lowers it by one. A waypoint without an area stores its
 * own latitude and longitude as both the minimum and the maximum of its bounds. Type guessing goes
 * through labelToType and the NAME_TO_WAYPOINT_TYPE table, which the Feature extensions also call.
 */
package com.cyvodor.cairn.database.model

import android.content.Context
import android.graphics.RectF
import android.location.Location

import com.cyvodor.cairn.R
import com.cyvodor.cairn.util.ElevationCalculator
import com.cyvodor.cairn.util.latMax
import com.cyvodor.cairn.util.latMin
import com.cyvodor.cairn.util.lngMax
import com.cyvodor.cairn.util.lngMin
import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.squareup.phrase.Phrase

import java.util.Locale

class WaypointFrom {
  companion object {
    /**
     * Words are checked left to right, and each word is checked against the table rows in list
     * order, so the first word that hits any row decides. For "Lake Creek" the word "lake" hits
     * the lake row and "water" is returned. A word also matches when adding "s" gives the key, so
     * "fall" matches "falls" and yields "waterfall". When nothing matches, an empty string is
     * returned.
     */
    fun labelToType(input: String): String {
      val label: String = input.toLowerCase(Locale.getDefault())
      // Splitting on single spaces keeps punctuation attached, so "Peak," matches no row, while
      // "mt." has its own row.
      val words = label.split(" ")
      // For word in title.
      for (word in words) {
        // Compare to each of the regex/type groups.
        for (group in NAME_TO_WAYPOINT_TYPE) {
          val match = group[0]
          val plural = word + "s"
          if (word == match || plural == match) {
            return group[1]
          }
        }
      }
      return ""
    }

    // Gets a waypoint from anywhere on the map.
    fun mapLocation(mapboxMap: MapboxMap, location: LatLng, context: Context): Waypoint {
      // The tap is converted to screen pixels because both the feature query box and the elevation
      // lookup work in screen space.
      val projection = mapboxMap.projection
      val point = projection.toScreenLocation(LatLng(location.latitude, location.longitude))
      // Create a 20 px square around the point.
      val touchWidth = 10f
      // With touchWidth 10, a tap at (100, 200) queries the box from (90, 190) to (110, 210).
      val box = RectF(point.x - touchWidth, point.y - touchWidth, point.x + touchWidth, point.y + touchWidth)
      // Build the waypoint's elevation.
      val elevation = ElevationCalculator(mapboxMap).calculateElevation(point)
      // Get all features, but as soon as we find one with a name, use that.
      val features = mapboxMap.queryRenderedFeatures(box)
      var name: String? = null
      // Type stays empty unless a named feature is found.
      var type: String = ""
      for (feature: Feature in features) {
        // Features whose name is missing or can't be read as a string give null and are skipped,
        // and the first named feature supplies both the name and the type.
        name = feature.getName()
        // If the feature has a name, determine if there's a type to go with it.
        if (name != null) {
          type = feature.getType()
          break
        }
      }
      // If we got no name, use the generic spot label.
      if (name == null) {
        name = context.getString(R.string.waypoint_this_spot)
      }
      // The resource's latitude and longitude placeholders are filled to four decimal places, so
      // 47.123456 becomes 47.1235.
      val meta = Phrase.from(context.resources, R.string.waypoint_pin_dropped_at)
                       .put("latitude", String.format("%.4f", location.latitude))
                       .put("longitude", String.format("%.4f", location.longitude))
                       .format()
                       .toString()
      // The name can't be null here because the fallback above replaced it. The bounds collapse to
      // the tapped point, and the name fills both name fields.
      return Waypoint(Waypoint.nextCustomId--, location.latitude, location.longitude, elevation.toDouble(), name, name!!, type,
                      null, "", 0, 0L,
                      location.latitude, location.latitude,
                      location.longitude, location.longitude, meta).apply {
        this.isUserLocation = false
      }
    }

    // Name a waypoint and place it, optionally spanning the given area.
    fun namePlaceAndRegion(name: String, regionName: String,
                           location: LatLng, areaBounds: LatLngBounds? = null): Waypoint {
      // Bounds start as the single point, so a waypoint with no area has min equal to max on both
      // axes.
      var latMin = location.latitude;
      var latMax = location.latitude;
      var lngMin = location.longitude;
      var lngMax = location.longitude;
      // When an area is given, its edges replace the point bounds, while the waypoint's own
      // latitude and longitude stay at the location.
      if (areaBounds != null) {
        latMin = areaBounds.latMin;
        latMax = areaBounds.latMax;
        lngMin = areaBounds.lngMin;
        lngMax = areaBounds.lngMax;
      }
      // Elevation is fixed at 0.0, and the type comes from the name, so "Mount Si" is typed
      // "peak".
      return Waypoint(
          Waypoint.nextCustomId--, location.latitude, location.longitude, 0.0, name, name,
          labelToType(name), null, "", 0, 0L,
          latMin, latMax,
          lngMin, lngMax, regionName).apply {
        this.isUserLocation = false
      }
    }

    /**
     * Builds the same coordinate line as mapLocation and passes it as the regionName with no area,
     * giving a point waypoint at elevation 0.0.
     */
    fun nameAndPlace(context: Context, name: String, location: LatLng): Waypoint {
      val meta = Phrase.from(context.resources, R.string.waypoint_pin_dropped_at)
                       .put("latitude", String.format("%.4f", location.latitude))
                       .put("longitude", String.format("%.4f", location.longitude))
                       .format()
                       .toString()
      return namePlaceAndRegion(name=name, regionName=meta, location=location)
    }

    /**
     * Unlike the other builders, this takes its elevation from the device altitude, uses a fixed
     * name and an empty type, and passes true as the last argument.
     */
    fun userLocation(location: Location, context: Context): Waypoint {
      // Manually create a user location.
      return Waypoint(
          Waypoint.nextCustomId--, location.latitude, location.longitude, location.altitude, "your current location", "your current location", "",
          null, null, 3, -1L,
          location.latitude, location.latitude,
          location.longitude, location.longitude, "",
          true)
    }

    /**
     * Each row is a label word followed by its waypoint type, and several words share one type;
     * for example "gap", "saddle" and "pass" all give "pass". Because labelToType returns on the
     * first matching row, the earlier row wins when a word appears more than once.
     */
    val NAME_TO_WAYPOINT_TYPE = listOf<List<String>>(
        listOf("memorial", "monument"), listOf("trailhead", "trailhead"), listOf("lookout", "lookout"),
        listOf("falls", "waterfall"), listOf("bridge", "bridge"), listOf("lake", "water"),
        listOf("peak", "peak"), listOf("mt", "peak"), listOf("mount", "peak"),
        listOf("summit", "peak"), listOf("butte", "peak"), listOf("mt.", "peak"),
        listOf("creek", "water"), listOf("pond", "water"), listOf("tarn", "water"),
        listOf("camp", "camp"), listOf("pass", "pass"), listOf("meadow", "meadow"),
        listOf("beach", "beach"), listOf("point", "vista"), listOf("view", "vista"),
        listOf("mine", "mine"), listOf("gap", "pass"), listOf("saddle", "pass"),
        listOf("rapids", "water"), listOf("flat", "meadow"), listOf("chalet", "cabin"),
        listOf("hill", "peak"), listOf("knob", "peak"),

        // Simple terms.
        listOf("trailhead", "trailhead"),
        listOf("peak", "peak"),
        listOf("water", "water"),
        listOf("arch", "arch"),
        listOf("beach", "beach"),
        listOf("bridge", "bridge"),
        listOf("cabin", "cabin"),
        listOf("camp", "camp"),
        listOf("dam", "dam"),
        listOf("glacier", "glacier"),
        listOf("lighthouse", "lighthouse"),
        listOf("meadow", "meadow"),
        listOf("mine", "mine"),
        listOf("monument", "monument"),
        listOf("pass", "pass"),
        listOf("rock", "rock"),
        listOf("vista", "vista"),
        listOf("waterfall", "waterfall"),

        listOf("campsite", "camp"),
        listOf("mountain", "peak"),
        listOf("shelter", "camp"),
        listOf("tree", "tree"),
        )
  }
}
