/*
 * Pairs a waypoint with its straight-line distance, in meters.
 */
package com.cyvodor.cairn.database.model

data class NearbyWaypoint(val waypoint: Waypoint, val crowFliesMeters: Double)
