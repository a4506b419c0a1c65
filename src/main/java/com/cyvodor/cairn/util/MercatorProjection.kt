/*
 * Converts between latitude/longitude and global pixels at one zoom level, where the world is
 * 256·2^zoom pixels square with its middle at PixelGlobeCenter. fromCoordinatesToPixel and
 * fromPixelToCoordinates are inverses, and coordinatesToScreenPixel uses the forward one to place
 * points around a screen center. getZoom measures bounds on a zoom-0 projection to pick a zoom
 * level for staticMapUrl.
 */
package com.cyvodor.cairn.util

import android.graphics.PointF
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.log
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min

// Web Mercator projection between coordinates and global pixels at a given zoom level
class MercatorProjection constructor(zoomLevel: Double) {
    val PixelTileSize = 256.0
    /**
     * Multiplying by this turns radians into degrees.
     */
    val DegreesToRadiansRatio = 180.0 / Math.PI
    val RadiansToDegreesRatio = Math.PI / 180.0
    val XPixelsToDegreesRatio: Double
    val YPixelsToRadiansRatio: Double
    val PixelGlobeCenter: PointF

    init {
        // At zoom 0 this is 256 px, giving about 0.711 px per degree across and 40.74 px per
        // radian vertically.
        val mapPixelWith = PixelTileSize * Math.pow(2.0, zoomLevel)
        XPixelsToDegreesRatio = mapPixelWith / 360.0
        YPixelsToRadiansRatio = mapPixelWith / (2 * Math.PI)
        PixelGlobeCenter = PointF(
                (mapPixelWith / 2).toFloat(),
                (mapPixelWith / 2).toFloat())
    }

    fun fromCoordinatesToPixel(coordinates: LatLng): PointF {
        val longitude = PixelGlobeCenter.x + coordinates.longitude * XPixelsToDegreesRatio

        var siny = Math.sin(coordinates.latitude * RadiansToDegreesRatio)
        // Clamping keeps the logarithm finite near the poles, and northern latitudes get a smaller
        // y than the center.
        siny = Math.min(Math.max(siny, -0.9999), 0.9999)
        val y = PixelGlobeCenter.y + log((siny + 1) / (1 - siny), Math.E) * 0.5 * -YPixelsToRadiansRatio

        return PointF(longitude.toFloat(), y.toFloat())
    }

    fun fromPixelToCoordinates(pixel: PointF): LatLng {
        val longitude = (pixel.x - PixelGlobeCenter.x) / XPixelsToDegreesRatio
        val latitude = (2 * atan(
                exp((pixel.y - PixelGlobeCenter.y) / -YPixelsToRadiansRatio)) - Math.PI / 2) * DegreesToRadiansRatio
        return LatLng(latitude, longitude)
    }

    fun coordinatesToScreenPixel(coordinates: LatLng, screenSize: PointF, center: LatLng): PointF {
        val halfSize = screenSize / 2.0F
        val centerPixel = fromCoordinatesToPixel(center)
        // The offset from the center is doubled before being placed around the screen middle, so
        // 10 px east on a 400x300 screen gives (220, 150).
        return halfSize + ((fromCoordinatesToPixel(coordinates) - centerPixel) * 2.0F)
    }

    companion object {


        fun getZoom(bounds: LatLngBounds, screenSize: PointF, padding: Float): Double {
            val mercator = MercatorProjection(0.0)
            val cornerPixelsSize =
                    abs(mercator.fromCoordinatesToPixel(bounds.northWest) -
                            mercator.fromCoordinatesToPixel(bounds.southEast)) *
                            (padding + 1.0F)
            val zoom = min(
                    screenSize.x / cornerPixelsSize.x,
                    screenSize.y / cornerPixelsSize.y)
            // For example, a 10x5 px extent with padding 0.1 becomes 11x5.5, and on a 1000x400
            // screen the ratios are 90.9 and 72.7. The smaller one, 72.7, has a log2 of 6.18, and
            // minus 1 gives 5.18. A zero-size box yields 17.
            return min(17.0, max(0.0, Math.rint(log2(zoom) * 100.0) / 100.0 - 1.0))
        }

        /**
         * Longitude comes before latitude in the path, and the size is truncated to whole pixels.
         */
        fun staticMapUrl(zoom: Double, screenSize: PointF, center: LatLng) =
                "https://api.mapbox.com/styles/v1/mapbox/streets-v11/static/" +
                        "${center.longitude},${center.latitude},$zoom/" +
                        "${screenSize.x.toInt()}x${screenSize.y.toInt()}" +
                        "?access_token=YOUR_MAPBOX_ACCESS_TOKEN"

    }
}
