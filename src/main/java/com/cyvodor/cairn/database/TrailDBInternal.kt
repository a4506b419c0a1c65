/*
 * Runs read queries against the trail SQLite database for waypoints, trails and WTA links. Name
 * search encodes prefixes with DoubleMetaphoneHelper and adds the matching rows to a set the
 * caller supplies, so several queries can merge their results. Waypoint box search goes through
 * one cached region. On a miss it widens the requested box, loads every point in that wider box,
 * and then filters the results in memory for this request and for later requests that fall inside
 * the region.
 */
package com.cyvodor.cairn.database

import com.cyvodor.cairn.database.model.Trail
import com.cyvodor.cairn.database.model.Waypoint
import com.cyvodor.cairn.database.model.WtaPointLink
import com.cyvodor.cairn.util.expandedByPercent
import com.cyvodor.cairn.util.latMax
import com.cyvodor.cairn.util.latMin
import com.cyvodor.cairn.util.lngMax
import com.cyvodor.cairn.util.lngMin
import com.cyvodor.cairn.util.latLngBoundsFromMinMax
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import org.sqlite.database.sqlite.SQLiteDatabase

class TrailDBInternal(val trailDB : SQLiteDatabase) {

    /**
     * Region the cached waypoints were loaded for; it starts as a zero-size box at 0,0, so the
     * first real lookup misses and loads.
     */
    private var _waypointCacheBounds : LatLngBounds = LatLngBounds.from(0.0, 0.0, 0.0, 0.0)
    /**
     * Points loaded for _waypointCacheBounds; each miss replaces the whole list and never merges
     * into it.
     */
    private var _waypointCache : List<Waypoint> = listOf()

    fun advancedMetaphone(cleanPrefix: String) : String =
        DoubleMetaphoneHelper.advanced(cleanPrefix)

    /**
     * Adds each row to the caller's set, so repeated calls build up results instead of replacing
     * them.
     */
    private fun addWaypointsWithQuery(query : String, waypointSet: MutableSet<Waypoint>) {
        Waypoint.rawQuery.cursor(trailDB, query).forEach {
            waypointSet.add(it)
        }
    }

    fun addWaypointsWithMetaphonePrefix(metaphone: String,
                                        waypointSet: MutableSet<Waypoint>) {
        // An empty code would turn the pattern into a bare % that matches every row, so no query
        // is run.
        if (metaphone.isNotEmpty()) {
            // The trailing % makes this a prefix match on the stored metaphone code.
            addWaypointsWithQuery("SELECT * FROM POINTS NATURAL JOIN REGIONS WHERE POINTS.metaphone like \'${metaphone.cleanForSQL}%\'", waypointSet)
        }
    }

    fun addWaypointsWithSimilarPrefixes(prefixes: List<String>, waypointSet: MutableSet<Waypoint>) {
        prefixes.forEach { this.addWaypointsWithMetaphonePrefix(this.advancedMetaphone(it), waypointSet) }

        // if nothing was found, retry prefixes starting with C (metaphone K) without their last character
        if (waypointSet.size == 0) {
            prefixes.forEach {
                // The shortened raw prefix is encoded again; the existing code is not simply cut
                // short.
                if (it.isNotEmpty() && it.startsWith("C") && this.advancedMetaphone(it).startsWith("K")) {
                    this.addWaypointsWithMetaphonePrefix(this.advancedMetaphone(it.dropLast(1)), waypointSet)
                }
            }
        }
    }

    fun addWaypointsWithSimilarPrefix(prefix: String, waypointSet: MutableSet<Waypoint>) {
        // The prefix is encoded inside addWaypointsWithSimilarPrefixes.
        this.addWaypointsWithSimilarPrefixes(listOf(prefix), waypointSet)
    }

    fun getWTALinks(waypointId : Long) : List<WtaPointLink> =
            WtaPointLink.rawQuery.all(trailDB, "SELECT * FROM WTA_POINT_LINKS WHERE pointId = $waypointId")

    fun addWaypointsWithExactPrefix(prefix: String, waypointSet: MutableSet<Waypoint>) {
        if (prefix.isNotEmpty()) {
            // Matches the raw prefix against cleanName with no phonetic encoding; an empty prefix
            // is skipped, as an empty code is.
            addWaypointsWithQuery("SELECT * FROM POINTS NATURAL JOIN REGIONS WHERE POINTS.cleanName like \'${prefix.cleanForSQL}%\'", waypointSet)
        }
    }



    fun findTrailsOverlappingBox(minLat: Double, maxLat: Double, minLng: Double, maxLng: Double) : List<Trail> {
        // R-tree overlap test, with X as longitude and Y as latitude: a trail is returned if its
        // bounding box meets the query box anywhere.
        return Trail.rawQuery.all(trailDB, "SELECT * from PATHS, PATHS_RTREE WHERE PATHS.id = PATHS_RTREE.id AND " +
                "minX <= $maxLng AND maxX >= $minLng " +
                "AND minY <= $maxLat AND maxY >= $minLat")
    }

    /**
     * Scans the whole cache in order and keeps each point whose coordinate lies in bounds.
     */
    private fun findPointsInCache(bounds: LatLngBounds): List<Waypoint> {
        val kept  = mutableListOf<Waypoint>()
        for (p in _waypointCache) {
            if (bounds.contains(p.coordinate)) {
                kept.add(p)
            }
        }

        return kept
    }

    private fun expandBoundsForCache(targetBounds: LatLngBounds): LatLngBounds {
        // Expand by at least 150%, and by more when the target latitude span is small
        val minWidthToAdd = 0.39519000000000304
        val latitudeDiff = targetBounds.latitudeSpan
        // The smaller the span, the larger the percentage. A span of 0.1 gives about 395%, which
        // beats the 150% floor. A span of 1.0 gives about 39.5%, so 150% is used.
        val minimumExpandPct = (minWidthToAdd / latitudeDiff) * 100.0
        return targetBounds.expandedByPercent(Math.max(100.0 * 1.5, minimumExpandPct))
    }

    private fun boundsInCache(bounds : LatLngBounds) : Boolean {
        return _waypointCacheBounds.contains(bounds)
    }

    fun findPointsInBox(minLat: Double, maxLat: Double, minLng: Double, maxLng: Double) : List<Waypoint> {
        // NaN input is logged and answered with an empty list before the cache is touched, so it
        // never replaces the cached region.
        if (minLat.isNaN() || maxLat.isNaN() || minLng.isNaN() || maxLng.isNaN()) {
            FirebaseCrashlytics.getInstance().log("WARNING: findPointsInBox called with NaN coordinates")
            return emptyList()
        }

        return try {
            val bounds = latLngBoundsFromMinMax(minLat, maxLat, minLng, maxLng)

            // This is a hit only if the cached region contains the whole request; a request that
            // only partly overlaps it reloads.
            if (! boundsInCache(bounds)) {
                // grow the bounds to improve cache hit rates
                _waypointCacheBounds = expandBoundsForCache(bounds)
                // Queries the expanded box rather than the requested one, so later nearby requests
                // can be served from memory.
                _waypointCache = internalFindPointsInBox(
                    _waypointCacheBounds.latMin,
                    _waypointCacheBounds.latMax,
                    _waypointCacheBounds.lngMin,
                    _waypointCacheBounds.lngMax
                )
            }

            // Hits and misses both filter the cached list down to the exact requested box.
            findPointsInCache(bounds)
        } catch (e: Exception) {
            // Any failure while building the bounds, querying or filtering is recorded and becomes
            // an empty list.
            FirebaseCrashlytics.getInstance().recordException(e)
            listOf()
        }
    }

    /**
     * Selects points whose R-tree X extent lies inside the longitude range and whose minY lies
     * inside the latitude range, along with their region name.
     */
    private fun internalFindPointsInBox(minLat: Double, maxLat: Double, minLng: Double, maxLng: Double) : List<Waypoint> =
            Waypoint.rawQuery.all(
                    trailDB,
                    "SELECT POINTS.*, REGIONS.regionname FROM POINTS_RTREE, POINTS NATURAL JOIN REGIONS WHERE " +
                            "POINTS.id = POINTS_RTREE.id AND " +
                            "minX >= $minLng AND maxX <= $maxLng " +
                            "AND minY >= $minLat AND minY <= $maxLat")


}
