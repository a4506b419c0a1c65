/*
 * Keeps the generic List<Waypoint> type for Gson, which erasure would otherwise lose.
 */
package com.cyvodor.cairn

import com.cyvodor.cairn.database.model.Waypoint
import com.google.gson.reflect.TypeToken

class WaypointListTypeToken : TypeToken<List<Waypoint>>()
