/*
 * Callbacks a WaypointDetailsFragment uses to report taps on its map button, waypoint icon,
 * elevation and green button to its owner.
 */
package com.cyvodor.cairn

interface WaypointFragmentDelegate {
    fun waypointFragmentDidClickMapButton(waypointFragment: WaypointDetailsFragment)
    fun waypointFragmentDidClickWaypointIcon(waypointFragment: WaypointDetailsFragment)
    fun waypointFragmentDidClickElevation(waypointFragment: WaypointDetailsFragment)
    fun waypointFragmentDidClickGreenButton(waypointFragment: WaypointDetailsFragment)
}
