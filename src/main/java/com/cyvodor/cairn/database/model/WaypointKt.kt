package com.cyvodor.cairn.database.model

import com.mapbox.geojson.Feature

import java.util.Locale

import kotlin.math.min

// Any map feature may have a name, we just need to pull it out.
fun Feature.getName(): String? {
  // A name property that isn't a string makes getStringProperty throw. That is swallowed and
  // treated as no name.
  if (hasProperty("name")) {
    try {
      return getStringProperty("name")
    } catch (e: Exception) {
    }
  }
  return null
}

// We want to translate maki types into our waypoint types. There's a lot
// of possible maki types, so we assign them to a small number of types.
fun Feature.getType(): String {
  var type = ""
  if (hasProperty("maki")) {
    try {
      type = WaypointFrom.labelToType(getStringProperty("maki"))
    } catch (e: Exception) {
    }
  }
  // If the maki icon maps to no type, the name's words are tried next, such as "Mount X" becoming
  // "peak".
  if (type == "" && hasProperty("name")) {
    try {
      type = WaypointFrom.labelToType(getStringProperty("name"))
    } catch (e: Exception) {
    }
  }
  return type
}

fun List<Waypoint>.getIdMap(): Map<Long, Boolean> {
  val ids = mutableMapOf<Long, Boolean>()
  for (waypoint: Waypoint in this) {
    // Only waypoints already in the database count, so unsaved custom waypoints are never
    // subtracted, even when their ids match.
    if (waypoint.isInDatabase) {
      ids[waypoint.id] = true
    }
  }
  return ids
}

fun List<Waypoint>.subtractingWaypoints(
    subtract: List<Waypoint>): List<Waypoint> {
  val subtractIds = subtract.getIdMap()
  val remaining = mutableListOf<Waypoint>()
  for (waypoint: Waypoint in this) {
    if (!subtractIds.containsKey(waypoint.id)) {
      remaining.add(waypoint)
    }
  }
  return remaining
}

fun List<Waypoint>.getLowestId(): Long {
  // Starting at 0 means the result is never positive. An empty list or all-positive ids give 0,
  // which callers can use as a floor for negative custom ids.
  var lowest = 0L
  for (waypoint: Waypoint in this) {
    lowest = min(lowest, waypoint.id)
  }
  return lowest
}

fun List<Waypoint>.matchingPrefix(prefix: String, exclude: String?): List<Waypoint> {
  val filtered = mutableListOf<Waypoint>()
  val replacements = mapOf("mt" to "mount", "mt." to "mount", "st" to "saint", "st." to "saint")
  // An empty prefix returns nothing rather than everything.
  if (prefix.length > 0) {
    // Whole words are expanded before matching, so typing "mt rainier" matches "Mount Rainier". A
    // stored name that itself says "Mt" won't match "mt", and a partial word like "m" isn't
    // expanded.
    val filter = prefix.toLowerCase(Locale.getDefault()).split(" ").map { term ->
      replacements[term] ?: term
    }.joinToString(" ")
    for (waypoint: Waypoint in this) {
      if ((waypoint.name != null) && (waypoint.name != exclude) &&
          waypoint.name!!.toLowerCase(Locale.getDefault()).startsWith(filter)) {
        filtered.add(waypoint)
      }
    }
  }
  return filtered
}
