/*
 * Callback contract for handing over a trip's points, keyed by trip id, to be cached.
 */
package com.cyvodor.cairn.util

import com.cyvodor.cairn.models.TripPoints

interface CacheLoader {
    fun setCache(tripId: String, tripPoints: TripPoints)
}
