/*
 * Shows a trip's static map image, which Picasso loads from a URL built by a StaticMapProjection
 * from the trip's simplified range and center points with 0.2 padding. Setting a new trip builds a
 * projection. A changed projection, or a changed view size in onLayout, marks the map dirty and
 * calls updateMapIfNeeded. That method loads only when the view has a nonzero size and a
 * projection; otherwise it cancels any pending load and shows a transparent image. An optional
 * DrawTripView receives the same trip and projection updates.
 */
package com.cyvodor.cairn

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.widget.ImageView

import com.cyvodor.cairn.models.TripData
import com.cyvodor.cairn.models.TripSimplePoints
import com.cyvodor.cairn.util.StaticMapProjection
import com.squareup.picasso.Picasso

class MyTripsImageView : ImageView {

    private var trip: TripData? = null
    private var mapProjection: StaticMapProjection? = null
    private var mapIsDirty: Boolean = false
    val imageSize = PointF(0f, 0f)

    var drawTripView: DrawTripView? = null

    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet? = null): super(context, attrs, 0, 0)

    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0):
            super(context, attrs, defStyleAttr, 0)

    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
                defStyleRes: Int = 0):
            super(context, attrs, defStyleAttr, defStyleRes)

    fun setTrip(trip: TripData) {
        // A trip with the same tripId is ignored, so binding it again does not rebuild the
        // projection or reload the image.
        if (this.trip?.tripId != trip.tripId) {
            this.trip = trip
            updateProjection()
            drawTripView?.setTrip(this.trip)
        }
    }

    private fun getUsableSimplePoints() =
        trip
            ?.simplePoints
            ?.takeIf { it.range.count() > 1 && it.center.count() > 1 }

    private fun updateProjection() {
        if (getUsableSimplePoints() == null) {
            setMapProjection(null)
            return
        }

        getUsableSimplePoints()?.let { usable ->
            setMapProjection(StaticMapProjection(
                    range = usable.range,
                    center = usable.center,
                    screenSize = findViewById<MyTripsImageView>(R.id.tripPreview).imageSize,
                    padding = 0.2f
            ))
        }
    }

    private fun setMapProjection(mapProjection: StaticMapProjection?) {
        // When the projections are equal, nothing is changed, which avoids reloading an identical
        // map.
        if (!projectionsEqual(this.mapProjection, mapProjection)) {
            this.mapProjection = mapProjection
            mapIsDirty = true
            updateMapIfNeeded()
            drawTripView?.setProjection(this.mapProjection)
        }
    }

    val hasSize: Boolean
        get() = imageSize.x > 0f && imageSize.y > 0f

    fun updateMapIfNeeded() {
        // With no size yet, e.g. before the first layout at 0x0, or with no projection, any
        // pending load is cancelled and the dirty flag cleared. onLayout sets the flag again once
        // a size arrives.
        if (!hasSize || mapProjection == null) {
            Picasso.get().cancelRequest(this)
            setImageResource(android.R.color.transparent)
            mapIsDirty = false
            return
        }

        val usableMapProjection = mapProjection

        if (usableMapProjection != null && mapIsDirty && hasSize) {
            mapIsDirty = false
            loadMapImage(usableMapProjection)
        }
    }

    fun loadMapImage(staticMap: StaticMapProjection) {
        val url = staticMap.getMapUrl()

        Picasso.get().load(url).into(this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        val w = width.toFloat()
        val h = height.toFloat()

        // Acts only when the size really changes, e.g. a first layout going from 0x0 to 300x200.
        // The same PointF instance is set as the projection's screenSize, the drawing view is
        // updated, and the map is reloaded.
        if (imageSize.x != w || imageSize.y != h) {
            imageSize.x = w
            imageSize.y = h
            mapProjection?.screenSize = imageSize
            drawTripView?.setProjection(mapProjection)
            mapIsDirty = true
            updateMapIfNeeded()
        }
    }
}
