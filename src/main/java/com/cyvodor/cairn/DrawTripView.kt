/*
 * Draws a trip over a static map image as line segments, with dots added unless the trip is a
 * track. Callers give a StaticMapProjection and a TripData through the setters. Each setter turns
 * the trip's coordinates into pixel positions, caches them as float arrays and calls invalidate.
 * onDraw only replays the cached arrays. Nothing is drawn until both the trip and the projection
 * are set and the projection has a positive width.
 */
package com.cyvodor.cairn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.cyvodor.cairn.models.TripData
import com.cyvodor.cairn.util.StaticMapProjection
import com.mapbox.mapboxsdk.geometry.LatLng

class DrawTripView : View {

    private var _projection: StaticMapProjection? = null
    private var _trip: TripData? = null

    /**
     * Counts the mapped coordinates in all sets, tracks included, and is reset on every recompute.
     */
    private var numDrawCoords : Int = 0

    val linePaint = Paint()
    val pointPaint = Paint()

    /**
     * Flat x,y pairs in the layout that Canvas.drawPoints expects.
     */
    private var _drawPoints : FloatArray = floatArrayOf()
    /**
     * There is one array per coordinate set, so separate sets are never joined by a line.
     */
    private var _drawLines : MutableList<FloatArray> = mutableListOf()

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun init() {
        setBackgroundColor(Color.TRANSPARENT)

        linePaint.color = ContextCompat.getColor(context, R.color.cairnOrange)
        linePaint.strokeWidth = 8.0f
        linePaint.strokeCap = Paint.Cap.ROUND
        linePaint.strokeJoin = Paint.Join.ROUND

        pointPaint.color = ContextCompat.getColor(context, R.color.cairnOrange)
        // With a round cap, each point is drawn as a dot 24 pixels wide.
        pointPaint.strokeWidth = 24.0f
        pointPaint.strokeCap = Paint.Cap.ROUND
    }

    private fun updateDrawCoords() {

        // Resetting first means a null trip, a null projection or a zero width leaves nothing to
        // draw.
        numDrawCoords = 0
        _drawPoints = floatArrayOf()
        val pointsList = mutableListOf<Float>()
        _drawLines = mutableListOf()

        _trip?.let { trip ->
            _projection?.let { proj ->
                if (proj.screenSize.x <= 0) {
                    // This leaves only the projection block, and both arrays stay empty.
                    return@let
                }

                // Each pair is read as [longitude, latitude]. Pairs with fewer than two values are
                // dropped.
                trip.simplePoints.coordinates.forEach { coordSet ->
                    val mappedPoints = coordSet.filter { it.size > 1 }.map { coordPair ->
                        proj.getMapPixelFor(LatLng(coordPair[1], coordPair[0]))
                    }

                    numDrawCoords += mappedPoints.size
                    // A single point cannot form a segment, but it can still get a dot below.
                    if (mappedPoints.size > 1) {

                        val theseLines = mutableListOf<Float>()
                        var lastPoint = mappedPoints[0]
                        // Points A, B, C become [Ax,Ay,Bx,By,Bx,By,Cx,Cy], which is two segments
                        // with four floats each.
                        mappedPoints.subList(1, mappedPoints.size).forEach { curPoint ->
                            theseLines.add(lastPoint.x)
                            theseLines.add(lastPoint.y)
                            theseLines.add(curPoint.x)
                            theseLines.add(curPoint.y)
                            lastPoint = curPoint
                        }

                        _drawLines.add(theseLines.toFloatArray())
                    }

                    // tracks are drawn as lines only, without dots
                    if (!trip.isTrack) {
                        mappedPoints.forEach points@ { point ->
                            pointsList.add(point.x)
                            pointsList.add(point.y)
                        }
                    }
                }

                _drawPoints = pointsList.toFloatArray()
            }
        }

        // This runs even when the arrays were cleared, so an old drawing is erased.
        invalidate()
    }

    /**
     * Setting the projection and then the trip recomputes twice. Only the second pass has both
     * values set.
     */
    fun setProjection(mp: StaticMapProjection?) {
        _projection = mp
        updateDrawCoords()
    }

    fun setTrip(trip : TripData?) {
        _trip = trip
        updateDrawCoords()
    }

    /**
     * Dots are drawn before lines, so where they overlap the lines are painted on top.
     */
    override fun onDraw(canvas: Canvas) {
        if (_drawPoints.size > 0) {
            canvas.drawPoints(_drawPoints, pointPaint)
        }
        if (_drawLines.size > 0) {
            _drawLines.forEach { linePoints ->
                canvas.drawLines(linePoints, linePaint)
            }
        }

    }
}
