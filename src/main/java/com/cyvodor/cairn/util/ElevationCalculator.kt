/*
 * Estimates the ground elevation under a screen point from rendered map features that carry an
 * elevation property. calculateElevation tries several sources in order: the first feature exactly
 * at the point, then features in a tiny box around it, then four outward probes. Each probe is a
 * findContourLine call that widens a query box in one screen direction until elevation features
 * appear, and keeps the feature geographically closest to the point. The probe results are merged
 * by elevation, keeping the shortest distance for each. The nearest two are blended by inverse
 * distance weighting. Every query goes through the single MapboxMap the instance holds.
 */
package com.cyvodor.cairn.util

import android.graphics.PointF
import android.graphics.RectF

import com.mapbox.geojson.Feature
import com.mapbox.geojson.LineString
import com.mapbox.geojson.MultiLineString
import com.mapbox.geojson.MultiPoint
import com.mapbox.geojson.MultiPolygon
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap

class ElevationCalculator(val mapboxMap: MapboxMap) {

    /**
     * Pairs a distance, in whatever units safeDistanceTo returns, with an elevation;
     * findContourLine returns a negative distance to mean nothing was found.
     */
    data class DistanceAndElevation(val distance: Float, val elevation: Number)

    fun elevationsFrom(features: List<Feature>): List<Number> {
        /**
         * Input order is kept, so index 0 is the first feature the map query returned that has an
         * elevation.
         */
        return features.filter { it.hasElevation() }.map { it.getElevation() }
    }

    fun featuresWithElevations(features: List<Feature>): List<Feature> {
        return features.filter { it.hasElevation() }
    }

    fun visibleElevationsAt(point: PointF): List<Number> {
        // The point query searches all rendered layers, unlike the rect query, which is limited to
        // named elevation layers.
        return elevationsFrom(mapboxMap.queryRenderedFeatures(point))
    }

    fun visibleElevationsIn(rect: RectF): List<Number> {
        return elevationsFrom(queryElevationFeatures(rect))
    }

    /**
     * Grows only one side of a new rect; any direction other than UP, DOWN or LEFT is treated as
     * RIGHT. Screen y grows downward, so UP with amount 16 turns (10,10,20,20) into (10,-6,20,20).
     */
    fun expand(rectIn: RectF,
               direction: Int,
               amount: Float): RectF {
        return when (direction) {
            UP -> RectF(rectIn.left, rectIn.top - amount, rectIn.right, rectIn.bottom)
            DOWN -> RectF(rectIn.left, rectIn.top, rectIn.right, rectIn.bottom + amount)
            LEFT -> RectF(rectIn.left - amount, rectIn.top, rectIn.right, rectIn.bottom)
            else -> RectF(rectIn.left, rectIn.top, rectIn.right + amount, rectIn.bottom)
        }
    }

    fun queryElevationFeatures(rect: RectF): List<Feature> {
        // Limited to these style layer ids; features without an elevation property are dropped.
        return featuresWithElevations(mapboxMap.queryRenderedFeatures(rect, "elevation lines", "elevation lines darker", "mountain-peak-label", "elevation numbers not 10 and 5", "elevation numbers"))
    }

    fun findContourLine(nearCoordinate: LatLng, inDirection: Int, nearRect: RectF): DistanceAndElevation {
        var features: List<Feature> = listOf()
        var expandBy = 16.0f
        // Tries widths 16, 32, 64, 128 and 256, so at most five queries, and stops at the first
        // non-empty result.
        while (expandBy <= 256.0f && features.isEmpty()) {
            val rect = expand(nearRect, inDirection, expandBy)
            features = queryElevationFeatures(rect)
            expandBy *= 2.0f
        }

        if (features.isNotEmpty()) {
            // Starting at the sentinel lets any real distance win; on a tie the earlier feature
            // stays.
            var distanceToClosestFeature = REALLY_REALLY_FAR_AWAY
            var closestFeature: Feature? = null
            for (feature in features) {
                val distanceToThisOne = distanceToFeature(feature, nearCoordinate)
                if (distanceToThisOne < distanceToClosestFeature) {
                    distanceToClosestFeature = distanceToThisOne
                    closestFeature = feature
                }
            }

            // Stays null when every feature measures at least the sentinel, e.g. all geometries
            // null, and then falls through to the not-found result.
            if (closestFeature != null) {
                return DistanceAndElevation(distanceToClosestFeature.toFloat(), closestFeature.getElevation())
            }
        }

        // Nothing found; the negative distance tells the caller to ignore this result
        return DistanceAndElevation(-1.0f * 10.0f, ELEVATION_NOT_FOUND)
    }

    fun distanceTo(point: Point, coordinate: LatLng): Double {
        return coordinate.safeDistanceTo(point.latitude(), point.longitude())
    }

    /**
     * Recurses through nested coordinate lists of any depth and keeps the minimum distance to any
     * Point vertex, not to segments between vertices; other elements are ignored, and null or
     * empty input gives the sentinel.
     */
    fun distanceToList(list: List<Any>?, coordinate: LatLng): Double {
        if (list == null) {
            return REALLY_REALLY_FAR_AWAY
        }

        var closest = REALLY_REALLY_FAR_AWAY
        for (subList in list) {
            if (subList is List<*>) {
                // Assume that we got a list of lists of points
                @Suppress("UNCHECKED_CAST")
                closest = closest.coerceAtMost(distanceToList(subList as List<Any>, coordinate))
            } else if (subList is Point) {
                closest = closest.coerceAtMost(distanceTo(subList, coordinate))
            }
        }

        return closest
    }

    fun distanceToFeature(feature: Feature, coordinate: LatLng): Double {
        // Every handled geometry's coordinates() is a Point or nested lists of Points, so all
        // funnel into distanceToList; any other geometry type measures as the sentinel.
        return when (val geom = feature.geometry()) {
            null -> REALLY_REALLY_FAR_AWAY
            is Point -> distanceTo(geom, coordinate)
            is MultiLineString -> distanceToList((geom as MultiLineString).coordinates(), coordinate)
            is MultiPoint -> distanceToList((geom as MultiPoint).coordinates(), coordinate)
            is MultiPolygon -> distanceToList((geom as MultiPolygon).coordinates(), coordinate)
            is Polygon -> distanceToList((geom as Polygon).coordinates(), coordinate)
            is LineString -> distanceToList((geom as LineString).coordinates(), coordinate)
            else -> REALLY_REALLY_FAR_AWAY
        }
    }

    fun calculateElevation(mapPoint: PointF): Number {
        // Converted once; the LatLng is only used to measure distances in the directional probes.
        val coordinate = mapboxMap.projection.fromScreenLocation(mapPoint)

        // Can we find it at the exact point?
        val atPoint = visibleElevationsAt(mapPoint)

        if (atPoint.isNotEmpty()) {
            return atPoint[0]
        }

        // Can we find it nearby?
        val nearPoint = RectF(mapPoint.x - 0.15f, mapPoint.y - 0.15f, mapPoint.x + 0.15f, mapPoint.y + 0.15f)
        // This 0.3-wide box is also the starting rect that each directional probe expands from.
        val nearby = visibleElevationsIn(nearPoint)
        if (nearby.isNotEmpty()) {
            return nearby[0]
        }

        // Find the nearest contour line in each direction: up/down/left/right
        val lines = mutableMapOf<Number, Float>()
        // 0 to 3 are the values of UP, DOWN, LEFT and RIGHT.
        for (direction in 0..3) {
            val lineNearby = findContourLine(coordinate, direction, nearPoint)
            // Skips not-found probes (distance -10); a distance of exactly 0 is skipped as well.
            if (lineNearby.distance > 0) {
                // Keys use Number equality, so an Int 100 and a Double 100.0 become separate
                // entries.
                val existingValue = lines[lineNearby.elevation]
                if (existingValue != null) {
                    lines[lineNearby.elevation] = existingValue.coerceAtMost(lineNearby.distance)
                } else {
                    lines[lineNearby.elevation] = lineNearby.distance
                }
            }
        }

        val closeLines = mutableListOf<DistanceAndElevation>()
        for (elevation in lines) {
            closeLines.add(DistanceAndElevation(elevation.value, elevation.key))
        }
        if (closeLines.size == 0) {
            // No contour in any direction gives 0, not ELEVATION_NOT_FOUND.
            return 0
        }

        if (closeLines.size == 1) {
            return closeLines[0].elevation
        }

        if (closeLines.size > 1) {
            closeLines.sortBy { it -> it.distance }
        }

        // Take the nearest two and do an inverse distance weighted average to calculate elevation
        val nearest = closeLines[0]
        val nextNearest = closeLines[1]

        // Each elevation is weighted by the other line's distance, so the closer line dominates.
        // Example: 100 at distance 10 and 200 at distance 30 give (100*30 + 200*10)/40 = 125,
        // truncated by toInt.
        return (((nearest.elevation.toFloat() * nextNearest.distance) +
                (nextNearest.elevation.toFloat() * nearest.distance)) /
                (nearest.distance + nextNearest.distance)).toInt()
    }

    companion object {
        const val DOWN = 1
        const val LEFT = 2
        const val RIGHT = 3
        const val UP = 0

        /**
         * hasElevation compares against this, so a real property equal to -999999 reads as absent.
         */
        val ELEVATION_NOT_FOUND: Number = -999999

        const val REALLY_REALLY_FAR_AWAY = 99999999.0

        /**
         * Builds a fresh calculator for each call.
         */
        fun getElevation(mapboxMap: MapboxMap, point: PointF): Number {
            return ElevationCalculator(mapboxMap).calculateElevation(point)
        }
    }

}
