/*
 * Shows a route summary bubble over a map. showCallout formats distance and travel time into a
 * styled label, places the fragment's container beside a screen point, and stores the map,
 * container and map view. Later updatePosition calls can then move the bubble without new text.
 * reposition picks a quadrant around the point by comparing free screen space with the container's
 * size, then sets the container's margins.
 */
package com.cyvodor.cairn

import android.graphics.PointF
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.cyvodor.cairn.util.CustomTypefaceSpan
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap

class CalloutFragment : Fragment() {

    /**
     * Set only by showCallout; updatePosition does nothing until all three are non-null, and hide
     * leaves them in place.
     */
    var thisMapboxMap: MapboxMap? = null
    var thisFrameLayout: FrameLayout? = null
    var thisMapView: MapView? = null

    var xOffset : Int = 0
    var yOffset : Int = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_callout, container, false)
    }

    /**
     * The point is in map view pixels, since reposition measures free space from it against
     * mapView's width and height; requireView throws if the fragment has no view yet.
     */
    fun showCallout(seconds: Int, meters: Double, point: PointF, units: String, showCrowFliesMessage: Boolean, mapboxMap: MapboxMap, frameLayout: FrameLayout, mapView: MapView) {
        // Zero time and zero distance hide the bubble and return before any map references are
        // stored or replaced.
        if (seconds == 0 && meters == 0.0) {
            hide()
            return
        }

        val routeText = constructRouteTextWithTime(seconds, meters, units, showCrowFliesMessage)

        requireView().findViewById<TextView>(R.id.calloutLabel).text = routeText

        // reposition reads the container's width and height as last laid out, not a size measured
        // for the text just set.
        reposition(point, frameLayout, mapView)

        view?.visibility = View.VISIBLE

        thisMapView = mapView
        thisFrameLayout = frameLayout
        thisMapboxMap = mapboxMap
    }

    fun hide() {
        view?.visibility = View.GONE
    }

    fun updatePosition(point: PointF) {
        if (thisMapboxMap != null && thisFrameLayout != null && thisMapView != null) {
            reposition(point, thisFrameLayout!!, thisMapView!!)
        }
    }

    /**
     * Builds text such as "1.2 km  /  15 min": the distance, then the separator and time only when
     * the time is at least a minute, then the optional crow-flies suffix.
     */
    fun constructRouteTextWithTime(seconds: Int, meters: Double, units: String, showCrowFliesMessage: Boolean): SpannableStringBuilder {

        val numberString: String
        var unitString: String
        val journeyTimeString: String
        val journeyTime: Int
        val crowFliesMessage: String
        val feet: Double
        val lineBreak: String

        feet = meters * 3.28084

        // Integer division drops leftover seconds: 59 s gives 0, so no time or separator is shown,
        // and 5400 s gives 90, shown below as "1hr 30m".
        journeyTime = seconds / 60
        if (journeyTime == 0) {
            journeyTimeString = ""
            lineBreak = ""
        } else {
            lineBreak = "  /  "
            if (journeyTime < 60) {
                // Don't want to display 0 hour in time
                journeyTimeString = journeyTime.toString() + " min"
            } else {
                val hours = journeyTime / 60
                val minutes = journeyTime % 60
                journeyTimeString = hours.toString() + "hr " + minutes.toString() + "m"
            }
        }


        if (units == "miles") {
            // Distances of 300 ft or less stay in whole feet; 80 m is about 262.47 ft and prints
            // as "262 ft".
            if (feet > 300) {
                numberString =
                    String.format("%.1f", feet / 5280.0)
                unitString = " miles"
                // The singular comes from the rounded text, so 5,300 ft (1.0038 miles) also reads
                // "1.0 mile".
                if (numberString == "1.0") {
                    unitString = " mile"
                }
            } else {
                numberString = String.format("%.0f", feet)
                unitString = " ft"
            }
        } else {
            if (meters > 500) {
                numberString = String.format("%.1f", meters / 1000.0 )
                unitString = " km"
            } else {
                numberString = String.format("%.0f", meters )
                unitString = " m"
            }
        }
        // Insert six-per-em spaces between a digit 1 and the decimal point
        var numString = numberString.replace("1.", String.format("1%C.", '\u2006'))
        // After both replacements "1.2" becomes "1", a six-per-em space, ".2"; the span offsets
        // below use this longer numString.
        numString = numString.replace(".1", String.format(".%C1", '\u2006'))

        if (showCrowFliesMessage) {
            crowFliesMessage = " as crow flies"
        } else {
            crowFliesMessage = ""
        }

        val returnString = SpannableStringBuilder(numString + unitString + lineBreak + journeyTimeString + crowFliesMessage)

        // Without an attached activity the font cannot be loaded, so the text is returned with no
        // spans.
        val currentActivity = activity
        if (currentActivity != null) {
            val requiredFont: Typeface? = ResourcesCompat.getFont(currentActivity, R.font.nexa_bold)
            returnString.setSpan(
                    CustomTypefaceSpan(requiredFont),
                    0,
                    (numString).length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // This span skips the unit and separator and covers only the time text.
            returnString.setSpan(
                    CustomTypefaceSpan(requiredFont),
                    (numString).length + unitString.length + lineBreak.length,
                    (numString).length + unitString.length + lineBreak.length + journeyTimeString.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        return returnString
    }

    /**
     * Tries south-east, north-east, south-west, then north-west, and falls back to south-west.
     * With a 1080×1920 map, a 400×150 container and point (900, 300), only 180 px remain to the
     * right, so south-west wins: left margin 500, top 300.
     */
    fun reposition(point: PointF, frameLayout: FrameLayout, mapView: MapView) {
        // Choose to display callout label to NW, NE, SE, or SW of the point
        // depending on where there is room to fit it within the bounds of the screen
        val mapRight = mapView.width - point.x
        val mapBottom = mapView.height - point.y

        val xOffset : Int
        val yOffset : Int

        // South placements need 100 px more room below than the container's height.
        val vertBuffer : Int = 100

        if (mapRight > frameLayout.width && mapBottom > frameLayout.height + vertBuffer) {
            // Display callout South and East of point
            xOffset = 0
            yOffset = 0
            requireView().findViewById<TextView>(R.id.calloutLabel).setPadding(53,42,42,28)
            // Each case sets both the bubble image and the label padding in pixels, keeping them
            // matched for the chosen quadrant.
            requireView().findViewById<ImageView>(R.id.calloutImage).setImageResource(R.drawable.callout_corner_bubble_nw)
        } else if (mapRight > frameLayout.width && point.y > frameLayout.height) {
            // Display callout North and East of point
            xOffset = 0
            yOffset = 0 - frameLayout.height
            requireView().findViewById<TextView>(R.id.calloutLabel).setPadding(52,30,42,40)
            requireView().findViewById<ImageView>(R.id.calloutImage).setImageResource(R.drawable.callout_corner_bubble_sw)
        } else if (point.x > frameLayout.width && mapBottom > frameLayout.height + vertBuffer) {
            // Display callout South and West of point
            xOffset = 0 - frameLayout.width
            yOffset = 0
            requireView().findViewById<ImageView>(R.id.calloutImage).setImageResource(R.drawable.callout_corner_bubble_ne)
            requireView().findViewById<TextView>(R.id.calloutLabel).setPadding(36,42,56,28)

        } else if (point.x > frameLayout.width && point.y > frameLayout.height) {
            // Display callout North and West of point
            xOffset = 0 - frameLayout.width
            yOffset = 0 - frameLayout.height
            requireView().findViewById<ImageView>(R.id.calloutImage).setImageResource(R.drawable.callout_corner_bubble_se)
            requireView().findViewById<TextView>(R.id.calloutLabel).setPadding(36,30,56,40)
        } else {
            // Display callout South and West of point
            xOffset = 0 - frameLayout.width
            yOffset = 0
            requireView().findViewById<ImageView>(R.id.calloutImage).setImageResource(R.drawable.callout_corner_bubble_ne)
            requireView().findViewById<TextView>(R.id.calloutLabel).setPadding(36,42,56,28)
        }

        // The cast throws ClassCastException unless the container has FrameLayout.LayoutParams;
        // reassigning layoutParams applies the new margins.
        val param = frameLayout.layoutParams as FrameLayout.LayoutParams
        param.leftMargin = point.x.toInt() + xOffset
        param.topMargin = point.y.toInt() + yOffset
        frameLayout.layoutParams = param
    }

    companion object {
        fun newInstance(): CalloutFragment {
            return CalloutFragment()
        }
    }
}
