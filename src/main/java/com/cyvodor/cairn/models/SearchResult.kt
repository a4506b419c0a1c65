/*
 * Contract for a search hit: a type tag, two display lines and an asynchronous waypoint lookup.
 */
package com.cyvodor.cairn.models

import com.cyvodor.cairn.database.model.Waypoint

interface SearchResult {
    fun getWaypoint(callback: (Waypoint?, Exception?) -> Unit)

    val pointType: String?
    val firstLine: String?
    val secondLine: String?
}
