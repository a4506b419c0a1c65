/*
 * TrailDB opens the trail database through TrailDatabaseHelper and answers waypoint, trail and
 * route queries on top of TrailDBInternal. Name search cleans the typed prefix into sound-alike
 * (metaphone) variants and text-compare variants and gathers candidates from both kinds of query
 * into one ordered set. It then drops trailheads that repeat a same-region waypoint, scores each
 * candidate by edit distance and distance from the given places, filters, sorts and keeps at most
 * 40. Spatial lookups turn bounds or radii into latitude/longitude boxes, then filter by
 * visibility and sort by distance. The helper is opened in the constructor and released by
 * close(), after which no query should run.
 */
package com.cyvodor.cairn.traildb

import android.content.Context
import com.cyvodor.cairn.database.TrailDBInternal
import com.cyvodor.cairn.database.TrailDatabaseHelper
import com.cyvodor.cairn.database.model.NearbyWaypoint
import com.cyvodor.cairn.database.model.Trail
import com.cyvodor.cairn.database.model.Waypoint
import com.cyvodor.cairn.database.model.WtaPointLink
import com.cyvodor.cairn.util.CairnStringUtil
import com.cyvodor.cairn.util.CrowFliesEstimator
import com.cyvodor.cairn.util.NumbersToWords
import com.cyvodor.cairn.util.TravelTimeEstimator
import com.cyvodor.cairn.util.latMax
import com.cyvodor.cairn.util.latMin
import com.cyvodor.cairn.util.lngMax
import com.cyvodor.cairn.util.lngMin
import com.cyvodor.cairn.util.latLngBoundsFromDistance
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import org.apache.commons.text.similarity.LevenshteinDistance
import java.util.Locale

class TrailDB(context: Context) {
    /**
     * Owns the database connection; trailDBInternal is built on the same database, so closing this
     * helper ends every query path in the class.
     */
    val dbHelper: TrailDatabaseHelper

    private val trailDBInternal: TrailDBInternal

    init {
        dbHelper = TrailDatabaseHelper(context)

        // Construction fails with an Error when the helper has no open database, so a TrailDB
        // instance always has a usable TrailDBInternal.
        val mDb = dbHelper.myDataBase ?: throw Error("Database is null")
        trailDBInternal = TrailDBInternal(mDb)
    }

    fun close() {
        dbHelper.close()
    }

    class DefaultSearchLocation(val name: String, val location: LatLng)

    /**
     * Each default location takes only the best-ranked match for its name near its own coordinate,
     * searched with visibility 2; names with no match are skipped, so the result can be shorter
     * than the input but keeps its order.
     */
    fun findDefaultLocations(searchLocations: List<DefaultSearchLocation>): List<Waypoint> {
        val locations = ArrayList<Waypoint>()
        for (location in searchLocations) {
            val results = findLocationsWithPrefix(location.name, location.location, 2)
            if (results.size > 0) {
                locations.add(results[0])
            }
        }
        return locations
    }


    fun getWTALinks(waypointId: Long): List<WtaPointLink> {
        return trailDBInternal.getWTALinks(waypointId)
    }


    fun findLocationsWithPrefix(prefix: String, near: LatLng, visibility: Int): List<Waypoint> {

        return findLocationsWithPrefixNearPlaces(prefix, listOf(near), visibility)
    }

    /**
     * A map center of exactly 0,0 is treated as unset and left out, so the near list may hold
     * zero, one or two places.
     */
    fun findLocationsWithPrefix(prefix: String, mapCenter: LatLng, currentLocation: LatLng?, visibility: Int): List<Waypoint> {
        val near = ArrayList<LatLng>()
        if (mapCenter.latitude != 0.0 || mapCenter.longitude != 0.0) {
            near.add(mapCenter)
        }
        if (currentLocation != null) {
            near.add(currentLocation)
        }

        return findLocationsWithPrefixNearPlaces(prefix, near, visibility)
    }

    fun findLocationsWithPrefixNearPlaces(prefix: String, near: List<LatLng>, visibility: Int): List<Waypoint> {
        return findWaypointsWithPrefix(prefix, near, visibility)
    }


    //
    // key method, mangle strings from the database and user input before sending to metaphone.
    //
    fun simplifyName(name: String): String =
            CairnStringUtil.stripAccents(name).trim().toUpperCase(Locale.getDefault())

    //
    // shorten MOUNT / MT. to MT and SAINT to ST
    //
    fun cleanNameForMetaphone(name: String): String =
            ("" + " " + simplifyName(name))
                    .replace(" MT.", " MT", ignoreCase = false)
                    .replace(" MOUNT ", " MT ", ignoreCase = false)
                    .replace(" SAINT ", " ST ", ignoreCase = false).trim()


    //
    // expand the MT / MT. and ST abbreviations to full words
    //
    fun replaceAbrevsForTextCompare(clean: String): String {
        val comps = java.util.ArrayList<String>()

        // Splitting on single spaces means only whole words are expanded, e.g. "MT ST HELENS"
        // becomes "MOUNT SAINT HELENS"; empty tokens from repeated spaces are kept, so the spacing
        // survives the join.
        for (w in clean.split(" ")) {
            var temp = w
            if (w == "MT." || w == "MT") temp = "MOUNT"
            if (w == "ST") temp = "SAINT"
            comps.add(temp)
        }
        return comps.joinToString(separator = " ")
    }

    /**
     * Unlike the search prefixes, stored names get accents stripped, upper case and numbers as
     * words, but no abbreviation expansion.
     */
    fun cleanNameForTextCompare(name: String): String {
        val clean = NumbersToWords.replaceNumbersWithWords(simplifyName(name))
        return clean
    }

    //
    // text compare variants of the name, with abbreviations expanded and numbers turned into words
    //
    fun cleanNamesForTextCompare(name: String): List<String> {
        val clean = simplifyName(name)
        val temp = java.util.ArrayList<String>()
        val name1 = replaceAbrevsForTextCompare(clean)
        temp.add(name1)
        //
        // also try with a trailing space, so an abbreviation at the end is expanded as a whole word
        //
        val name2 = replaceAbrevsForTextCompare(clean + " ")
        // clean is already trimmed, so name2 ends with a space that name1 lacks and is added as a
        // second variant.
        if (name2 != name1) temp.add(name2)

        val result = ArrayList<String>()

        // Each variant may expand into several number-to-word prefixes; name1's expansions come
        // first, and the first entry is later used as the length threshold in
        // findWaypointsWithPrefix.
        for (t in temp) {
            result.addAll(NumbersToWords.replaceNumbersWithWordsInPrefix(t))
        }
        return result
    }

    fun cleanPrefixForMetaphone(prefix: String): List<String> {
        val clean = cleanNameForMetaphone(prefix)
        //
        // a partially typed MOUNT at the end of the prefix also matches MT
        //
        val results = mutableListOf(clean)
        // s runs through "MO", "MOU", "MOUN" and "MOUNT"; a prefix such as "MOU" yields ["MOU",
        // "MT"], so a half-typed MOUNT still reaches waypoints stored as MT.
        for (i in 2..5) {
            val s = ("" + "MOUNT").substring(0, i)
            if (clean.endsWith(s)) {
                results.add("" + clean.substring(0, clean.length - i) + "MT")
            }
        }
        return results
    }

    private fun levenshtein(s1: String, s2: String): Int {
        return LevenshteinDistance.getDefaultInstance().apply(s1, s2)
    }

    data class TextDistance(val levenshteinDist: Int, val lengthWeight: Int)

    private fun textDistance(prefix: String, compareTo: String): TextDistance {
        var compareTo1 = compareTo
        var weight = 0
        /**
         * Only the first prefix.length characters of the name are compared, so a partly typed name
         * is not penalised for what is still untyped; e.g. prefix "RAIN" against "RAINIER"
         * compares "RAIN", giving distance 0 and length weight 1.
         */
        if (compareTo1.length > prefix.length) {
            compareTo1 = compareTo1.substring(0, prefix.length)
            weight = 1 // names longer than the prefix rank slightly lower
        }

        // levenshtein distance
        val lv = levenshtein(prefix, compareTo1)
        return TextDistance(lv, weight)
    }

    private fun nearestTextDistance(prefixes: List<String>, compareTo: String): TextDistance {
        return if (prefixes.size == 1) {
            textDistance(prefixes[0], compareTo)
        } else {
            // if more than one, find the closest, based on a combo of length weight + levDist
            var textDistance = textDistance(prefixes[0], compareTo)
            for (index in 1 until prefixes.size) {
                val d = textDistance(prefixes[index], compareTo)
                // The score is lengthWeight plus twice the edit distance, so distance 1 with
                // weight 0 (score 2) loses to distance 0 with weight 1 (score 1); on a tie the
                // earlier prefix is kept.
                if ((d.lengthWeight + 2 * d.levenshteinDist) < (textDistance.lengthWeight + 2 * textDistance.levenshteinDist))
                    textDistance = d
            }
            textDistance
        }
    }


    fun findWaypointsWithPrefix(prefix: String, near: List<LatLng>, visibility: Int): List<Waypoint> {
        //
        // nothing to search for a blank prefix
        //
        if (cleanNameForMetaphone(prefix).isEmpty()) return ArrayList()

        // A LinkedHashSet drops waypoints that both queries return and keeps insertion order,
        // metaphone matches first.
        val allCandidates = LinkedHashSet<Waypoint>()
        //
        // primary search on the metaphone prefixes
        //
        trailDBInternal.addWaypointsWithSimilarPrefixes(cleanPrefixForMetaphone(prefix), allCandidates)

        // Starts high so the first scored candidate always lowers it.
        var minTextDistance = 100
        val resultsMatchedByLen = ArrayList<Waypoint>()

        //
        // secondary search::
        // find all candidates with a given prefix (MOUNT|MT)  and append to allCandidates list
        //
        // passed in uppercase
        val textSearchPrefixes = cleanNamesForTextCompare(prefix)
        for (text in textSearchPrefixes) {
            trailDBInternal.addWaypointsWithExactPrefix(text, allCandidates)
        }

        //
        // remove duplicate waypoints
        //
        val trailheads = ArrayList<Waypoint>()
        for (c in allCandidates) {
            if (c.isTrailhead) trailheads.add(c)
        }
        val toRemove = LinkedHashSet<Waypoint>()
        //
        // the map of all non trailhead points in the total list (they should be of type waypoint)
        //
        val nonHeadMap = LinkedHashMap<String, MutableList<Waypoint>>()
        for (t in allCandidates) {
            if (!t.isTrailhead) {
                val name = t.name ?: ""
                if (nonHeadMap[name] == null) nonHeadMap[name] = ArrayList()
                nonHeadMap[name]?.add(t)
            }
        }

        //
        // for all the trailheads with the same name as a non-head waypoint, remove them if the region is the same.
        //
        for (trailhead in trailheads) {
            // Removes the trailhead or car park suffix, e.g. "Lake Serene Trailhead" becomes "Lake
            // Serene"; the lookup below is an exact, case-sensitive name match.
            val nameToRemove = trailhead.name?.replace(" Trailhead", "", ignoreCase = false)?.replace(" trailhead", "", ignoreCase = false)?.replace(" Car Park", "", ignoreCase = false)?.replace(" car park", "", ignoreCase = false)
            // A trailhead with no name has nothing to match and is always kept.
            val trailHeadList = if (nameToRemove == null) null else nonHeadMap[nameToRemove]
            trailHeadList?.forEach { wayPoint ->
                if (wayPoint.regionname == trailhead.regionname) toRemove.add(trailhead)
            }
        }
        //
        // finally remove the trailheads
        //
        allCandidates.removeAll(toRemove)


        for (c in allCandidates) {
            val pointName = c.name ?: ""
            val textCompare = cleanNameForTextCompare(pointName)
            //
            // extra weight for trailheads, both in the exact match bonus and in the distance term
            //
            val headWeight = if (c.type == "trailhead") 10.0 else 0.0

            // Compares the cleaned stored name with every text-search variant and keeps the
            // closest, per nearestTextDistance.
            val textDistance = nearestTextDistance(textSearchPrefixes, textCompare)

            val levenshteinDist = textDistance.levenshteinDist
            val lengthWeight = textDistance.lengthWeight

            // sortValue lives on the waypoint objects themselves and is also written by
            // findPointsNear, so it is reset before scoring.
            c.sortValue = 0.0
            if (levenshteinDist == 0) {
                // An exact text match subtracts 2,000,000, or 1,000,000 when type is "trailhead",
                // placing exact matches ahead of any inexact one whatever the geography.
                c.sortValue -= 1000000 * (2 - (headWeight / 10))
            }

            val temp = lengthWeight + levenshteinDist
            // geo adds twice headWeight to the distance and divides by 8000; e.g. a non-trailhead
            // 16,000 away with temp 1 scores 1 + 4 = 5, and lower scores sort first.
            val geo = (c.coordinate.safeDistanceTo(near) + headWeight + headWeight) / (8 * 1000.0);
            c.sortValue += (temp * temp) + (geo * geo)


            // track the best text distance seen
            minTextDistance = Math.min(minTextDistance, temp)
            //
            // close matches are always kept, looser ones only if visible
            //
            if (levenshteinDist < 3 || (levenshteinDist < textSearchPrefixes[0].length / 2 && c.matchesVisibility(visibility))) {
                // Matches within edit distance 2 are always kept; looser ones need a distance
                // below half the first prefix's length (integer division, so 13 characters allow
                // up to 5) and must also match the visibility.
                resultsMatchedByLen.add(c)
            }
        }

        // minTextDistance covers every scored candidate, including ones not kept, so when even the
        // best has length weight plus distance of 5 or more, nothing is returned.
        if (minTextDistance >= 5) {
            // don't treat super differences as a mistake
            resultsMatchedByLen.clear()
        }

        // Ascending order puts the exact-match bonuses first, then the smallest combined text and
        // geographic scores.
        resultsMatchedByLen.sortBy { it.sortValue }


        // At most 40 results are returned; slice builds a new list of the first 40.
        return if (resultsMatchedByLen.size > 40) {
            resultsMatchedByLen.slice(0..39)
        } else {
            resultsMatchedByLen
        }
    }

    fun findPointsInBounds(bounds: LatLngBounds, visibility: Int): List<Waypoint> {
        return findPointsInBox(bounds.latMin, bounds.latMax, bounds.lngMin, bounds.lngMax, visibility)
    }
    fun findPointsInBounds(bounds: LatLngBounds, visibility: Int,maxPoints:Int): List<Waypoint> {
        return findPointsInBox(bounds.latMin, bounds.latMax, bounds.lngMin, bounds.lngMax, visibility,maxPoints)
    }


    fun findPointsInBox(minLat: Double, maxLat: Double, minLng: Double, maxLng: Double, visibility: Int): List<Waypoint> {
        // The large maxPoints value leaves the box query effectively uncapped.
        return findPointsInBox( minLat,  maxLat,  minLng,  maxLng, visibility,10000000)
    }
    fun findPointsInBox(minLat: Double, maxLat: Double, minLng: Double, maxLng: Double, visibility: Int,maxPoints:Int): List<Waypoint> {
        val waypoints = trailDBInternal.findPointsInBox(minLat, maxLat, minLng, maxLng)
        val results = ArrayList<Waypoint>()
        for (p in waypoints) {
            // maxPoints counts only points that pass visibility, and results keep the order
            // TrailDBInternal returns them in.
            if ((results.size<maxPoints)&&p.matchesVisibility(visibility)) {
                results.add(p)
            }
        }
        return results
    }

    // get nearest waypoint just from simple distance comparison
    fun getWaypointNear(coord: LatLng, visibility: Int): Waypoint? {
        // The closest point is first because findPointsNear sorts by distance; null when the small
        // box holds no visible point.
        val near = findPointsNear(coord, .01, visibility)
        return if (near.isNotEmpty()) near[0] else null
    }

    fun findPointsNear(center: LatLng, withinMileRadius: Double, visibility: Int): List<Waypoint> {
        // A rectangular box is used, so points in its corners just beyond the radius are included;
        // each sortValue is overwritten with its distance from center.
        val bounds = latLngBoundsFromDistance(center, withinMileRadius)
        val waypoints = findPointsInBounds(bounds, visibility)
        // compute and store distances
        for (waypoint in waypoints) {
            waypoint.sortValue = center.safeDistanceTo(waypoint.latLng)
        }
        return waypoints.sortedBy { it.sortValue }
    }

    fun getConnectedWaypoints(fromCoord: LatLng, visibility: Int): MutableList<NearbyWaypoint> {
        // A local coordinate system centered on fromCoord is used to project positions for the
        // segment search.
        val cs = CoordinateSystem(fromCoord)
        val fromPos = cs.toPoint(fromCoord)
        val bounds = latLngBoundsFromDistance(fromCoord, 20.0)
        val trails = findTrailsOverlappingBounds(bounds)
        val result = ArrayList<NearbyWaypoint>()
        if (trails.isEmpty()) {
            return result
        } else {
            val set = TrailSet(trails, cs)
            // Without a trail segment within maxOffTrailMeters of the start, the result stays
            // empty.
            val startingSegment = set.getNearestSegment(fromPos, maxOffTrailMeters)
            if (startingSegment != null) {
                val webSystem = TrailWebSystem(trails, CrowFliesEstimator(), cs)
                val web = webSystem.getTrailWeb(startingSegment.trail)

                val nodeSet = NodeSet(this, bounds)
                // using a set will make it distinct
                val coords = LinkedHashSet<Waypoint>()
                // Trails that share endpoints produce the same waypoint more than once, and the
                // LinkedHashSet keeps one copy in first-seen order.
                for (trail in web.trails) {
                    nodeSet.getWaypoint(trail.headCoord)?.let { coords.add(it) }
                    nodeSet.getWaypoint(trail.tailCoord)?.let { coords.add(it) }
                }
                for (c in coords) {
                    if (!c.matchesVisibility(visibility)) continue
                    val d = c.coordinate.safeDistanceTo(fromCoord)
                    // skip points right at the starting coordinate
                    if (d > 10) {
                        // The distance is stored as crowFliesMeters, which the result is sorted
                        // by, nearest first.
                        result.add(NearbyWaypoint(c, d))
                    }
                }
                result.sortBy{it.crowFliesMeters}
            }
        }
        return result
    }

    fun getRouteFromTrailhead(destination: LatLng, visibility: Int, travelTimeEstimator: TravelTimeEstimator): RouteToType? {
        // Looks for the "trailhead" type itself, with stats reversed and up to 1000 off trail.
        return getRouteToType(destination, "trailhead", visibility, true, true, 1000.0,travelTimeEstimator)
    }

    fun getRouteToNearestNonTrailhead(origin: LatLng, visibility: Int, travelTimeEstimator: TravelTimeEstimator): RouteToType? {
        // Passes includeType false with "trailhead", so the target is the nearest point that is
        // not a trailhead, allowed 400 off trail.
        return getRouteToType(origin, "trailhead", visibility, false, false, 400.0,travelTimeEstimator)
    }

    fun getRoute(from: LatLng, to: LatLng, travelTimeEstimator: TravelTimeEstimator): Route? {
        return Route(from, to, travelTimeEstimator, this)
    }

    fun getRouteToType(fromCoord: LatLng, type: String, visibility: Int, includeType: Boolean, reverseStats: Boolean, maxDistanceOffTrail: Double,travelTimeEstimator: TravelTimeEstimator): RouteToType? {
        val result = RouteToType(fromCoord, type, visibility, includeType, reverseStats, maxDistanceOffTrail,travelTimeEstimator, this)
        val knownPath = result.knownPath
        // A route with no known path, or a path of zero or negative distance, is reported as null.
        return if (knownPath == null || knownPath.stats.distance <= 0) {
            null
        } else {
            result
        }
    }


    fun findTrailsOverlappingBounds(bounds: LatLngBounds): List<Trail> {
        return findTrailsOverlappingBox(bounds.latMin, bounds.latMax, bounds.lngMin, bounds.lngMax)
    }

    fun findTrailsOverlappingBox(minLat: Double, maxLat: Double, minLng: Double, maxLng: Double): List<Trail> {
        return trailDBInternal.findTrailsOverlappingBox(minLat, maxLat, minLng, maxLng)
    }

    companion object {
        /**
         * Upper limit on how far the start may be from the nearest trail segment in
         * getConnectedWaypoints.
         */
        const val maxOffTrailMeters = 4828.032
    }
}
