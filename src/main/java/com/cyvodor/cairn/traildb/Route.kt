package com.cyvodor.cairn.traildb

import com.cyvodor.cairn.database.model.Waypoint
import com.cyvodor.cairn.util.Geometry
import com.cyvodor.cairn.util.LatLngBuilder
import com.cyvodor.cairn.util.TravelTimeEstimator
import com.cyvodor.cairn.util.average
import com.cyvodor.cairn.util.completelyContains
import com.cyvodor.cairn.util.expandedBy
import com.cyvodor.cairn.util.latLngBoundsFrom
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds

open class Route(
    var fromCoord: LatLng,
    var toCoord: LatLng,
    var travelTimeEstimator: TravelTimeEstimator,
    val trailDB: TrailDB) {

  /**
   * Local planar coordinates are centred between the two ends to keep distance distortion small
   * over the route.
   */
  val coordinateSystem = CoordinateSystem(fromCoord.average(toCoord))
  /**
   * Roughly three miles in meters; trail segments farther than this from either end are not used.
   */
  var maxDistanceOffTrail = 4828.032

  open var foundWaypoint: Waypoint? = null

  open fun calculateKnownPath(): KnownPath? {
    val fromPoint = coordinateSystem.toPoint(fromCoord)
    val toPoint = coordinateSystem.toPoint(toCoord)

    // if the distance is too far, don't try to find a route between points
    if (fromPoint.distanceTo(toPoint) / Geometry.metersPerMile > 25) {
      return null
    }

    // don't try to route over too large of an area
    val routeBounds = latLngBoundsFrom(fromCoord, toCoord).expandedBy(5.0)

    // figure out what trails are in this area
    val trails = trailDB.findTrailsOverlappingBounds(routeBounds)
    if (trails.isEmpty())
      return null

    // find the nearest segments to the from and to points
    val trailSet = TrailSet(trails, coordinateSystem)
    val toSegment = trailSet.getNearestSegment(toPoint, maxDistanceOffTrail) ?: return null
    val fromSegment = trailSet.getNearestSegment(fromPoint, maxDistanceOffTrail) ?: return null

    // get the "web" of connected trails that this route would be likely to use
    // and figure out the shortest route through the web
    var route: KnownPath?
    if (toSegment.trail == fromSegment.trail) {
      val trailWeb = TrailWebSystem(listOf(fromSegment.trail), travelTimeEstimator, coordinateSystem)
          .getTrailWeb(fromSegment.trail)
      route = trailWeb.getRoute(fromSegment, toSegment, travelTimeEstimator)

    } else {
      val trailWebSystem = TrailWebSystem(trails, travelTimeEstimator, coordinateSystem)
      val fromWeb = trailWebSystem.getTrailWeb(fromSegment.trail)
      if (fromWeb.containsTrail(toSegment.trail)) {
        route = fromWeb.getRoute(fromSegment, toSegment, travelTimeEstimator)
      } else {
        // The two ends are on unconnected webs; a route is tried from each side, each walking
        // off-trail to the other end, and the better-fitting one is kept (lower RouteFit score).
        route = fromWeb.getRoute(fromSegment, toPoint, maxDistanceOffTrail, travelTimeEstimator)
        val toRoute = trailWebSystem.getTrailWeb(toSegment.trail)
            .getRoute(fromPoint, toSegment, maxDistanceOffTrail, travelTimeEstimator)
        if (route != null && toRoute != null) {
          val egf = RouteFit.evaluate(this.fromCoord, this.toCoord, route)
          val egt = RouteFit.evaluate(this.fromCoord, this.toCoord, toRoute)
          if (egf > egt)
            route = toRoute
        } else if (route == null) {
          route = toRoute
        }
      }
    }

    // hack
    if (route != null && route.vectors.isEmpty())
      route = null

    // hack
    if (route != null && RouteFit.evaluate(this.fromCoord, this.toCoord, route) >= 1)
      route = null

    return route
  }

  private var calculated = false
  private var _knownPath: KnownPath? = null

  /**
   * Computed once on first access; a null result is cached too, so it is not recomputed.
   */
  val knownPath: KnownPath?
    get() {
      if (!calculated) {
        _knownPath = calculateKnownPath()
        calculated = true
      }
      return _knownPath
    }

  val stats: TrailStats get() = knownPath?.stats ?: TrailStats()

  val totalCrowFliesDistance: Double get() = fromCoord.safeDistanceTo(toCoord)

  /**
   * Off-trail legs are counted as straight lines to and from the ends of the known path.
   */
  val totalDistance: Double get() {
    var distance = 0.0
    if (knownPath == null) {
      // if there's no known path between origin and destination
      // crow flies is the best we can do
      distance += fromCoord.safeDistanceTo(toCoord)

    } else {
      // add in the part of the route from the origin to the
      // start of the known path
      distance += fromCoord.safeDistanceTo(knownPath?.fromCoord)

      // add in the part over the known path
      distance += knownPath?.stats?.distance ?: 0.0

      // add the part from the end of the known path to the destination
      distance +=  toCoord.safeDistanceTo(knownPath?.toCoord)
    }
    return distance
  }

  // returns whether this route is completely inside
  // the combined bounds of the given bounding boxes
  fun isContainedBy(boundList: List<LatLngBounds>): Boolean {
    return boundList.completelyContains(bounds)
  }

  /**
   * Cached after the first call.
   */
  val bounds: LatLngBounds get() {
    if (_bounds == null)
      _bounds = LatLngBuilder().apply {
        include(knownPath?.bounds)
        include(fromCoord)
        include(toCoord)
      }.build()
    return _bounds ?: LatLngBounds.world()
  }
  private var _bounds: LatLngBounds? = null

  fun getTotalOneWaySeconds(fromElev: Double, toElev: Double, travelTimeEstimator: TravelTimeEstimator): Double =
      getTotalSeconds(fromElev, toElev, false, travelTimeEstimator)

  fun getTotalRoundTripSeconds(fromElev: Double, toElev: Double, travelTimeEstimator: TravelTimeEstimator): Double =
      getTotalSeconds(fromElev, toElev, true, travelTimeEstimator)

  fun getTotalSeconds(fromElev: Double, toElev: Double, roundTrip: Boolean,
                      travelTimeEstimator: TravelTimeEstimator): Double {
    val (fromPoint, toPoint) = Pair(fromCoord, toCoord)

    var seconds = 0.0
    if (knownPath == null) {
      val crowFliesDistance = fromPoint.safeDistanceTo(toPoint)
      // if there's no known path between origin and destination
      // crow flies is the best we can do
      seconds += travelTimeEstimator.timeToTravelCrowFlies(crowFliesDistance, fromElev, toElev)
      if (roundTrip)
        seconds += travelTimeEstimator.timeToTravelCrowFlies(crowFliesDistance, toElev, fromElev)

    } else {
      // add in the part of the route over the known path
      seconds += knownPath?.stats?.time ?: 0.0
      if (roundTrip)
        seconds += knownPath?.stats?.timeBack ?: 0.0

      // add in crow flies parts
      // add a simple estimate of the effects of elevation change between origin-destination and known path to/from
      // if it's more than 10 meters
      val distToKnownPathFrom = fromPoint.safeDistanceTo(knownPath?.fromCoord)
      // Off-trail legs of 10 meters or less are ignored for time.
      if (distToKnownPathFrom > 10) {
        seconds += travelTimeEstimator.timeToTravelCrowFlies(distToKnownPathFrom, fromElev, knownPath?.fromElev?.toDouble() ?: 0.0)
        if (roundTrip)
          seconds += travelTimeEstimator.timeToTravelCrowFlies(distToKnownPathFrom, knownPath?.fromElev?.toDouble() ?: 0.0, fromElev)
      }

      val distFromKnownPathTo = toPoint.safeDistanceTo(knownPath?.toCoord)
      if (distFromKnownPathTo > 10) {
        seconds += travelTimeEstimator.timeToTravelCrowFlies(distFromKnownPathTo, knownPath?.toElev?.toDouble() ?: 0.0, toElev)
        if (roundTrip)
          seconds += travelTimeEstimator.timeToTravelCrowFlies(distFromKnownPathTo, toElev, knownPath?.toElev?.toDouble() ?: 0.0)
      }
    }
    return seconds
  }

  fun getClosestPointInRouteTo(coordinate: LatLng): LatLng? {
    val knownPathPoint = knownPath?.getClosestPointOnPathTo(coordinate)
    if (knownPathPoint != null)
      return knownPathPoint

    // A coordinate system centred on the origin is enough for a single straight segment.
    val coordinateSystem = CoordinateSystem(fromCoord)
    val zFrom = XYZPoint(coordinateSystem.toPoint(fromCoord), 0)
    val zTo = XYZPoint(coordinateSystem.toPoint(toCoord), 0)
    val zCoord = XYZPoint(coordinateSystem.toPoint(coordinate), 0)
    val zNearest = XYZPoint.nearestOnSegment(zFrom, zTo, zCoord)
    // elevation probably doesn't matter, but use the one on the nearest segment
    return coordinateSystem.toCoordinate(zNearest)
  }
}
