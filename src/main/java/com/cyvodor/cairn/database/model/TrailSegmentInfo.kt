/*
 * One histogram entry holds the segment length, the elevation change and where the segment starts.
 */
package com.cyvodor.cairn.database.model

import com.mapbox.mapboxsdk.geometry.LatLng

data class TrailSegmentInfo(val distance: Double,
                            val elevationChange: Int,
                            val location: LatLng)
