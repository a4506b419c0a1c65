/*
 * Keeps a route between an origin and a destination waypoint and draws it on a Mapbox map as
 * outlined polylines. Setting destination, forcedOrigin, userLocation or the activity settings
 * leads into updateRoute. updateRoute picks the origin, asks TrailDB for a route, calls
 * updateStats to redraw and tells registered listeners when the route changed. The origin is the
 * forced origin when one is set, otherwise the user location when it is near enough, otherwise a
 * waypoint found by a trailhead search. Drawing needs the style that arrives in the async map
 * callback in init; before that, polylines are built and stored but not shown.
 */
package com.cyvodor.cairn

import android.graphics.PointF
import com.cyvodor.cairn.database.model.NearbyWaypoint
import com.cyvodor.cairn.database.model.Waypoint
import com.cyvodor.cairn.traildb.Route
import com.cyvodor.cairn.traildb.TrailDB
import com.cyvodor.cairn.traildb.TrailStats
import com.cyvodor.cairn.traildb.safeDistanceTo
import com.cyvodor.cairn.util.GetEstimator
import com.cyvodor.cairn.util.StyleHelper
import com.cyvodor.cairn.util.TrackActivityType
import com.cyvodor.cairn.util.TravelTimeEstimator
import com.cyvodor.cairn.util.distanceTo
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap

open class RouteSystem(
    val mapView: MapView,
    activityType: TrackActivityType,
    speed: Int,
    val trailDB: TrailDB
) {
    /**
     * update replaces this when the activity type or speed changes; the _activityType and _speed
     * copies exist so update can detect that change.
     */
    open var travelTimeEstimator: TravelTimeEstimator = GetEstimator.with(activityType, speed)
    private var _activityType: TrackActivityType = activityType
    private var _speed: Int = speed

    var mapboxMap: MapboxMap? = null
    var styleHelper: StyleHelper? = null
    /**
     * Keyed by the companion's route keys; calculateRouteStats clears and refills it on every
     * redraw, so an entry lasts only until the next stats update.
     */
    var outlinedPolylinesByKey: MutableMap<String, OutlinedPolyline> = mutableMapOf()
    
    private var _units: String = "miles";
    open var subheading: String = "";

    private var _dest: Waypoint? = null

    open var route: Route? = null

    private var _origin: Waypoint? = null
    private var _userLocation: Waypoint? = null
    /**
     * When non-null this wins over the user location as the origin; setting a new destination
     * resets it to null.
     */
    private var _forcedOrigin: Waypoint? = null
    private var changeListeners: MutableList<RouteChangeListener> = mutableListOf()
    private var forcedOriginChangeHandler: (() -> Unit)? = null

    init {
        // The style only exists once the map is ready, so the three layers are created here; their
        // ids match the ids given to OutlinedPolyline in calculateRouteStats, and both crow-flies
        // layers share one line style.
        mapView.getMapAsync {
            mapboxMap = it
            val newStyleHelper = StyleHelper.getFrom(it)
            styleHelper = newStyleHelper
            OutlinedPolyline.createLayers(newStyleHelper, RouteLineStyle.line, RouteLineStyle.outline, "KnownRoute")
            OutlinedPolyline.createLayers(newStyleHelper, CrowFliesLineStyle.line, CrowFliesLineStyle.outline, "CrowFliesEnd")
            OutlinedPolyline.createLayers(newStyleHelper, CrowFliesLineStyle.line, CrowFliesLineStyle.outline, "CrowFliesStart")
        }
    }

    fun pixelsBetween(wp1: Waypoint?, wp2: Waypoint?): Float {
        if (wp1 == null || wp2 == null)
            // A missing waypoint counts as infinitely far, so the userLocation setter treats it as
            // a real move.
            return Float.MAX_VALUE;

        val projection = mapboxMap?.projection;
        if (null == projection)
            // Without a map projection the answer is fixed at 20, below the 50-pixel threshold in
            // the userLocation setter, so before the map is ready a change between two non-null
            // locations is not stored.
            return 20f;

        val pt1: PointF = projection.toScreenLocation(wp1.latLng);
        val pt2: PointF = projection.toScreenLocation(wp2.latLng);

        return pt1.distanceTo(pt2);
    }

    var userLocation:Waypoint?
        get() = _userLocation
        set(newUserLocation) {
            if (_forcedOrigin != null) {
                // when the forced origin is set, it becomes the origin
                // therefore, we shouldn't listen to the user's location
                // but rather store it in case the forced origin is removed
                _userLocation = newUserLocation
                return;
            }

            val currentUserLocation = _userLocation

            // if user location updated...
            if (newUserLocation != currentUserLocation) {

                // if they are slightly different...
                if (null == currentUserLocation || null == newUserLocation || pixelsBetween(
                        currentUserLocation,
                        newUserLocation
                    ) > 50
                ) {

                    // onTrail still reads the old _origin here, so the route is recomputed only
                    // when the user location was already the origin; moves under 50 pixels, such
                    // as a 30-pixel jitter, are neither stored nor routed.
                    _userLocation = newUserLocation;

                    // and if they were on-trail...
                    if (onTrail) {

                        // then update the route since they have moved
                        updateRoute()

                    }
                }

            }

        }

    var units:String
        get() = _units
        set(newUnits) {
            // Only a real change triggers updateStats, which rebuilds and re-adds the polylines.
            if (_units != newUnits) {
                _units = newUnits;
                updateStats();
            }
        }

    fun update(activityType: TrackActivityType, speed: Int) {
        // Both values are compared, so passing the same settings again neither rebuilds the
        // estimator nor recomputes and redraws the route.
        if (_speed != speed || _activityType != activityType) {
            travelTimeEstimator = GetEstimator.with(activityType, speed);
            _speed = speed;
            _activityType = activityType;
            updateRoute();
        }
    }

    open fun listenForSelectedChange(listener: RouteChangeListener) {
        changeListeners.add(listener);
    }

    open val hasCrowFliesPolylines: Boolean get() = outlinedPolylinesByKey[CrowFliesStartRouteKey] != null || outlinedPolylinesByKey[CrowFliesEndRouteKey] != null

    open var destination: Waypoint?
        get() = _dest
        set(newValue)  {
            // A new destination invalidates any previous start, so the forced and derived origins
            // are cleared before updateRoute picks a fresh one.
            if (_dest != newValue) {
                _dest = newValue;
                _forcedOrigin = null;
                _origin = null;
                updateRoute();
            }
        }

    open var forcedOrigin: Waypoint?
        get() = _forcedOrigin
        set(newForcedOrigin) {
            if (_forcedOrigin != newForcedOrigin) {
                _forcedOrigin = newForcedOrigin;

                // the user location keeps being stored while the forced origin is set,
                // so it can serve as the origin again once the forced origin is unset
                if (newForcedOrigin != _origin) {
                    // The callback fires only together with a recompute; setting the forced origin
                    // to the waypoint already serving as origin stores it but triggers neither.
                    updateRoute();
                    triggerForcedOriginChange();
                }
            }
        }

    /**
     * Holds a single handler; a later call replaces it and null removes it.
     */
    fun onForcedOriginChange(callback: (() -> Unit)?) {
        forcedOriginChangeHandler = callback;
    }

    fun triggerForcedOriginChange() {
        forcedOriginChangeHandler?.invoke()
    }

    open val origin: Waypoint? get()  {
        return _origin
    }

    /**
     * toInt truncates the elevation difference toward zero: origin 100.2 and destination 120.7
     * give 20; a descent gives a negative value.
     */
    val crowFliesElevChangeMeters: Int get() {
        val origin = _origin
        val dest = _dest
        return if (origin == null || dest == null) {
            0
        } else {
            (dest.elev - origin.elev).toInt()
        }
    }

    val crowFliesMeters: Double get() {
        val origin = _origin
        val dest = _dest
        return if (origin == null || dest == null) {
            0.0
        } else {
            dest.coordinate.safeDistanceTo(origin.coordinate)
        }
    }

    val originName: String get() {
        val origin = _origin
        return if (origin == null) {
            ""
        } else {
            origin.name ?: ""
        }
    }

    /**
     * True when the current origin is the user's own location, which is what lets userLocation
     * updates trigger a recompute.
     */
    val onTrail: Boolean get() {
        val origin = _origin
        return if (origin == null) {
            false
        } else {
            origin.isUserLocation
        }
    }



    /**
     * Recomputes route and _origin from the current destination, forced origin and user location;
     * with no destination the route becomes null but _origin keeps its value.
     */
    private fun updateRoute() {
        val previousRoute = route

        val currentDest = _dest
        if (currentDest == null) {
            route = null

        } else {
            if (null != _forcedOrigin) {
                _origin = _forcedOrigin!!;
                route = trailDB.getRoute(_forcedOrigin!!.coordinate, _dest!!.coordinate, travelTimeEstimator);
            } else {
                val userLoc = _userLocation
                val distance = if (userLoc == null) {
                    null
                } else {
                    currentDest.distanceTo(userLoc)
                }
                // Example: a user 40,000 m away exceeds 32186.88, so no user route is tried. At
                // 10,000 m a route is tried, but if it has no knownPath the 10,000 > 8046.72 test
                // still sends control to the trailhead search, which replaces that route.
                val crowFliesNeeded = if (distance == null || distance > MAX_METERS_FROM_DESTINATION_TO_LOOK_FOR_ROUTE) {
                    true
                } else {
                    route = trailDB.getRoute(userLoc!!.coordinate, currentDest.coordinate, travelTimeEstimator)
                    _origin = _userLocation;
                    // if they are fairly far away, we should draw a leftover grey line representing
                    // the part between the trail system and the actual dest
                    distance > MAX_METERS_FROM_DESTINATION_TO_DO_LONG_GRAY_LINE && route?.knownPath == null
                }
                if (crowFliesNeeded) {
                    // A trailhead destination gets no trailhead search, so the route ends null and
                    // _origin keeps any value set above.
                    if (currentDest.type == "trailhead") {
                        route = null;
                    } else {
                        route = trailDB.getRouteFromTrailhead(_dest!!.coordinate, 1, travelTimeEstimator)

                        if (null != route) {
                            // When the search finds nothing, _origin is not touched and may still
                            // be the user location or an earlier origin.
                            _origin = route?.foundWaypoint
                        }
                    }
                }
            }

        }
        updateStats();

        // Listeners run after the stats update, so they see the redrawn state; the check uses
        // Route equality, so a recomputed but equal route does not notify.
        if (route != previousRoute) {
            for (listener in changeListeners) {
                listener.onRouteChange(route)
            }
        }

    }

    fun updateStats() {
        calculateRouteStats()
    }

    fun resetOrigin() {
        _origin = null // forget your previous origin
        updateRoute()
    }

    val routeStats: TrailStats
        get() {
            return route?.stats ?: TrailStats()
        }

    /**
     * Falls back to straight-line distance when no route exists, for example for a trailhead
     * destination.
     */
    val totalDistance: Double get() {
        val origin = _origin
        return if (origin == null || null == _dest) {
            0.0
        } else if (route != null) {
            route?.totalDistance ?: 0.0
        } else {
            safeDistanceBetween(this._dest, origin) ?: 0.0
        }
    }

    fun safeDistanceBetween(wp1: Waypoint?, wp2: Waypoint?): Double? {
        return if (wp1 == null || wp2 == null) {
            null
        } else {
            wp1.coordinate.safeDistanceTo(wp2.coordinate)
        }
    }

    fun getTotalSeconds(travelTimeEstimator: TravelTimeEstimator): Double {
        val currentRoute = route
        val currentOrigin = origin
        val currentDestination = destination
        return if (currentRoute != null && currentOrigin != null && currentDestination != null) {

            // Origin and destination elevations are passed so the route can account for climb; the
            // estimator argument is used rather than the travelTimeEstimator field.
            currentRoute.getTotalOneWaySeconds(
                currentOrigin.elev,
                currentDestination.elev,
                travelTimeEstimator
            )

        } else {
            0.0
        }
    }


    fun getTotalRoundTripSeconds(travelTimeEstimator: TravelTimeEstimator): Double {
        val currentRoute = route
        val currentOrigin = origin
        val currentDestination = destination
        return if (currentRoute != null && currentOrigin != null && currentDestination != null) {
            currentRoute.getTotalRoundTripSeconds(
                currentOrigin.elev,
                currentDestination.elev,
                travelTimeEstimator
            )
        } else {
            0.0
        }
    }

    fun getNearbyWaypoints(waypoint: Waypoint?): List<NearbyWaypoint> {
        if (waypoint == null) {
            return emptyList()
        }

        // When the user location is close enough it is inserted at index 0 of the list returned
        // here, so it appears first.
        val nearbyWaypoints: MutableList<NearbyWaypoint> = trailDB.getConnectedWaypoints(waypoint.coordinate, 1)

        // add user location to list if near
        val userLoc = userLocation
        return if (null != userLoc) {

            val dist = userLoc.distanceTo(waypoint)

            // Measures the straight distance from the user to the waypoint, not a route, against
            // the same limit used for looking for a route.
            if (dist < MAX_METERS_FROM_DESTINATION_TO_SHOW_YOUR_CURRENT_LOCATION_IN_NEARBY) {
                nearbyWaypoints.add(0, NearbyWaypoint(userLoc, dist))
            }

            nearbyWaypoints

        } else {

            nearbyWaypoints

        }
    }

    fun calculateRouteStats() {
        // Every line is removed from the map and dropped from the map of polylines first, so old
        // segments do not survive a route or origin change.
        for (key in allRouteKeys) {
            outlinedPolylinesByKey[key]?.remove()
            outlinedPolylinesByKey.remove(key)
        }

        val currentRoute = route
        val currentDestination = _dest

        if (currentRoute != null && currentDestination != null) {
            val currentOrigin = _origin

            if (currentOrigin != null) {
                val knownPath = currentRoute.knownPath
                if (knownPath != null) {
                    outlinedPolylinesByKey[KnownRouteKey] = OutlinedPolyline(knownPath.locations, "KnownRoute")
                    val distFromKnownEndToDest = knownPath.toCoord.safeDistanceTo(currentDestination.coordinate)
                    // Gaps of 20 m or less are not drawn; a path ending 15 m from the destination
                    // gets no end segment, and one ending 60 m away does.
                    if (distFromKnownEndToDest > MIN_DISTANCE_GRAY_POLYLINE) {
                        val key = CrowFliesEndRouteKey
                        val stringIsGrayLine = "CrowFliesEnd"
                        outlinedPolylinesByKey[key] = getGapPolyline(
                            knownPath.toCoord,
                            currentDestination.coordinate,
                            stringIsGrayLine
                        )
                    }
                    val distFromUserToKnownStart = knownPath.fromCoord.safeDistanceTo(currentOrigin.coordinate)
                    if (distFromUserToKnownStart > MIN_DISTANCE_GRAY_POLYLINE) {
                        outlinedPolylinesByKey[CrowFliesStartRouteKey] = getGapPolyline(
                            knownPath.fromCoord,
                            currentOrigin.coordinate,
                            "CrowFliesStart"
                        )
                    }
                } else {
                    // With no known path, one straight segment joins origin and destination, drawn
                    // in the end-gap layer.
                    val key = CrowFliesEndRouteKey
                    val stringIsGrayLine = "CrowFliesEnd"
                    outlinedPolylinesByKey[key] = getGapPolyline(
                        currentOrigin.coordinate,
                        currentDestination.coordinate,
                        stringIsGrayLine
                    )
                }
            }
        }

        for (key in allRouteKeys) {
            val polyline = outlinedPolylinesByKey[key]
            // Before the map is ready styleHelper is null, so the lines stay in the map of
            // polylines but are not shown until a later redraw.
            styleHelper?.let {
                polyline?.addTo(it)
            }
        }
    }

    /**
     * Returns a two-point straight segment, with the points stored as fromCoordinate then
     * toCoordinate.
     */
    fun getGapPolyline(toCoordinate: LatLng, fromCoordinate: LatLng, id: String): OutlinedPolyline {
        return OutlinedPolyline(listOf(fromCoordinate, toCoordinate), id);
    }

    companion object {
        /**
         * These are keys into outlinedPolylinesByKey, separate from the layer ids passed to
         * OutlinedPolyline.
         */
        const val KnownRouteKey = "routeKey"
        const val CrowFliesStartRouteKey = "crowFliesStartRouteKey"
        const val CrowFliesEndRouteKey = "crowFliesEndRouteKey"
        /**
         * This order sets the order in which calculateRouteStats adds the lines to the style.
         */
        val allRouteKeys = listOf(KnownRouteKey, CrowFliesStartRouteKey, CrowFliesEndRouteKey);

        /**
         * Meter limits compared against waypoint distances in updateRoute and getNearbyWaypoints.
         */
        val MAX_METERS_FROM_DESTINATION_TO_LOOK_FOR_ROUTE = 32186.88

        val MAX_METERS_FROM_DESTINATION_TO_DO_LONG_GRAY_LINE = 8046.72

        val MAX_METERS_FROM_DESTINATION_TO_SHOW_YOUR_CURRENT_LOCATION_IN_NEARBY = 32186.88

        val MIN_DISTANCE_GRAY_POLYLINE = 20.0; // chill if below this meter amount

        private fun initStyles() {
        }

        private fun logEvent(category: String, action: String, label: String) {
        }
    }
}
