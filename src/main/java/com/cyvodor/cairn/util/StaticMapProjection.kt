/*
 * Fits a bounding box into a screen size with padding, gets the zoom from
 * MercatorProjection.getZoom, and keeps a MercatorProjection at that zoom to turn coordinates into
 * screen pixels around the center of the box. The center is fixed by the bounds, but assigning
 * screenSize recomputes the zoom and replaces the projection, so pixel lookups and URLs made
 * afterwards follow the new size. The static image URLs are built from the same center and zoom,
 * so a fetched image and the computed pixels line up.
 */
package com.cyvodor.cairn.util

import android.graphics.PointF
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import kotlin.math.max
import kotlin.math.min

class StaticMapProjection(val fitBounds: LatLngBounds, private var _screenSize: PointF, val padding: Float) {
    val center: LatLng = fitBounds.center

    companion object {
        /**
         * Taking max and min per axis lets the two corners come in any order, e.g. (10, 5) and (8,
         * 7) give north 10, east 7, south 8, west 5.
         */
        private fun boundsFrom(l1: LatLng, l2: LatLng): LatLngBounds {
            return LatLngBounds.from(
                max(l1.latitude, l2.latitude),
                max(l1.longitude, l2.longitude),
                min(l1.latitude, l2.latitude),
                min(l1.longitude, l2.longitude)
            )
        }

        /**
         * Both lists are [longitude, latitude], so range [2, 1] with center [10, 50] gives north
         * 50.5, east 11, south 49.5, west 9.
         */
        private fun boundsFrom(range: List<Double>, center: List<Double>): LatLngBounds {
            return LatLngBounds.from(
                // have to switch y's around because LatLong...
                center[1] + range[1]/2.0,
                center[0] + range[0]/2.0,
                center[1] - range[1]/2.0,
                center[0] - range[0]/2.0
            )
        }
    }

    var zoom: Double = MercatorProjection.getZoom(fitBounds, _screenSize, padding)
        private set

    var screenSize: PointF
        get() = _screenSize
        set(size) {
            _screenSize = size
            zoom = MercatorProjection.getZoom(fitBounds, size, padding)
            _mp = MercatorProjection(zoom)
        }

    constructor(l1: LatLng, l2: LatLng, screenSize: PointF, padding: Float): this(boundsFrom(l1, l2), screenSize, padding)

    constructor(range: List<Double>, center: List<Double>, screenSize: PointF, padding: Float): this(boundsFrom(range, center), screenSize, padding)

    override fun equals(other: Any?): Boolean {
        val o = other as? StaticMapProjection ?: return false
        // Padding and fitBounds are not compared directly; they only count through the zoom and
        // center they produce.
        return this.zoom == o.zoom && this.center == o.center && this.screenSize == o.screenSize
    }

    override fun hashCode(): Int {
        // Uses the same three fields as equals, so equal projections hash alike.
        return zoom.hashCode() + 13*center.hashCode() + 13*13*screenSize.hashCode()
    }

    fun getMapUrl(): String {
        val size = screenSize / 2.0f
        // The image is requested one zoom level below the computed zoom.
        val zoom = zoom - 1
        return "https://api.mapbox.com/styles/v1/mapuser/YOUR_STYLE_ID/static/${this.center.longitude},${this.center.latitude},$zoom/${size.x.toInt()}x${size.y.toInt()}@2x?access_token=YOUR_MAPBOX_ACCESS_TOKEN"
    }

    fun getMapUrl2x(): String {
        val size = screenSize / 2.0f
        return "https://api.mapbox.com/styles/v1/mapuser/YOUR_STYLE_ID/static/${this.center.longitude},${this.center.latitude},${this.zoom}/${size.x.toInt()}x${size.y.toInt()}@2x?access_token=YOUR_MAPBOX_ACCESS_TOKEN"
    }

    /**
     * Declared after zoom, so property initializer order gives it the already computed zoom; the
     * screenSize setter swaps it out.
     */
    private var _mp = MercatorProjection(zoom)
    fun getMapPixelFor(latLng: LatLng): PointF {
        return _mp.coordinatesToScreenPixel(latLng, screenSize, center)
    }
}
