package com.cyvodor.cairn.traildb

import com.cyvodor.cairn.util.TravelTimeEstimator
import com.cyvodor.cairn.util.expandedBy
import com.cyvodor.cairn.util.latLngBoundsFromDistance
import com.mapbox.mapboxsdk.geometry.LatLng

/**
 * A route from a point to a type of Trail feature. The end point is automatically determined by the algorithm.
 */
open class RouteToType(
    location: LatLng,
    val findType: String,
    val visibility: Int,
    val includeType: Boolean,
    val reverseStats: Boolean,
    maxDistanceOffTrail: Double,
    travelTimeEstimator: TravelTimeEstimator, trailDB: TrailDB
) : Route(location, location, travelTimeEstimator, trailDB)
{
    init
    {
        // Stored on the base route so later path calculations use this limit rather than a default
        // one.
        this.maxDistanceOffTrail = maxDistanceOffTrail
    }
    /**
     * Kept after calculateKnownPath so callers can look up waypoints in the same node set the
     * route used.
     */
    var nodeSet: NodeSet? = null

    /** Get a path to a waypoint near the given location that is along the shortest path that roughly follows trails. */
    override fun calculateKnownPath(): KnownPath?
    {
        val p = coordinateSystem.toPoint(fromCoord)
        val searchBounds = latLngBoundsFromDistance(fromCoord, 15.0)
        val matchingTrails = trailDB.findTrailsOverlappingBounds(searchBounds)
        if (matchingTrails.isEmpty()) return null

        val trailSet = TrailSet(matchingTrails, coordinateSystem)
        // Returns no path when no trail segment lies within maxDistanceOffTrail of the start
        // point.
        val nearPoint = trailSet.getNearestSegment(p, maxDistanceOffTrail) ?: return null

        // The node set covers a slightly larger area than the trail search.
        val nodeSet = NodeSet(trailDB, searchBounds.expandedBy(5.0))
        this.nodeSet = nodeSet

        // Only the connected web containing the nearest trail is searched, so features on
        // unconnected trails are never found.
        val trailWeb = TrailWebSystem(matchingTrails, travelTimeEstimator, coordinateSystem).getTrailWeb(nearPoint.trail)
        var route =
            trailWeb.getRoute(
                nearPoint,
                findType,
                visibility,
                includeType,
                nodeSet,
                reverseStats,
                travelTimeEstimator
            )

        if (route != null)
        {
            // Discard the route if it doesn't fit between the start point and the found point.
            val fit = if (reverseStats)
                // With reverseStats the found feature is the route's start, so the fit is measured
                // from it back to the search point.
                RouteFit.evaluate(route.fromNode.coordinate, fromCoord, route)
            else
                RouteFit.evaluate(fromCoord, route.toNode.coordinate, route)
            // A fit of 0.75 or more is treated as too poor and the whole route is rejected.
            if (fit >= 0.75)
            {
                return null
            }
            else if (reverseStats)
            {
                // The route start replaces the search point so later stages see the found feature
                // as the origin.
                fromCoord = route.fromCoord
                foundWaypoint = nodeSet.getWaypoint(fromCoord)
            }
            else
            {
                toCoord = route.toCoord
                foundWaypoint = nodeSet.getWaypoint(toCoord)
            }
        }
        return route
    }
}
