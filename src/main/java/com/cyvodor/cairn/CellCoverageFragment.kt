/*
 * Shows a panel listing which carriers do and do not have cell coverage at a tapped map point. The
 * host calls loadCoverageData with the map and tap location. It queries the rendered coverage
 * layers there and reads the encoded carrier lists from the first hit feature. It then decodes and
 * sorts those lists, writes a styled two-section text into carrierLabel and returns the feature's
 * point. That call needs the fragment's view to exist. fadeIn reveals the panel, and tapping
 * spotlight or filterlink hides it, with filterlink also notifying the delegate.
 */
package com.cyvodor.cairn

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.UnderlineSpan
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.cyvodor.cairn.util.CarrierEncoder
import com.cyvodor.cairn.util.CustomTypefaceSpan
import com.cyvodor.cairn.util.appendWithStyle
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap

import java.util.Locale

class CellCoverageFragment: Fragment() {
    var delegate: CellCoverageFragmentDelegate? = null
    /**
     * Pairs a section heading with the feature property holding its carriers; noCoverage sections
     * are drawn dimmed.
     */
    private class CoverageLabel(val label: String, val mapboxKey: String, val noCoverage: Boolean = false)

    companion object {
        fun newInstance() = CellCoverageFragment()

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface leaves delegate null, so filter taps only
        // hide the panel.
        if (context is CellCoverageFragmentDelegate) {
            this.delegate = context
        }
    }

    /**
     * The cast throws if the receiver is null or the id is not found in it.
     */
    fun View?.setOnClickListener(resourceId: Int, callback: () -> Unit) {
        (this?.findViewById<View>(resourceId) as View).setOnClickListener { callback() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_cell_coverage, container, false)

        // The whole fragment view is hidden, not just the tapped child.
        view.setOnClickListener(R.id.spotlight) {
            view.visibility = View.INVISIBLE
        }
        view.setOnClickListener(R.id.filterlink) {
            view.visibility = View.INVISIBLE
            delegate?.cellCoverageFragmentDidClickFilter(this@CellCoverageFragment)

        }

        return view
    }

    fun getClickedCCFeature (mapboxMap: MapboxMap, clickLocation: LatLng): Feature? {
        val screenLoc = mapboxMap.projection.toScreenLocation(clickLocation)
        // Only features from the two named coverage layers at that screen point are considered.
        val clickedMapFeatures = mapboxMap.queryRenderedFeatures(screenLoc, "callcoverage_yes", "callcoverage_no")
        if (clickedMapFeatures.size == 0) return null
        return clickedMapFeatures[0]
    }

    fun getCarrierList(feature: Feature, coverageType: String):List<String> {
        val coverageString = feature.getStringProperty(coverageType)
        if (coverageString.isBlank()) {
            return emptyList()
        }
        // For example, a property holding two encoded names joined by "|" gives two decoded names,
        // sorted alphabetically.
        return coverageString.split("|").map { decodeCarrierName(it) }.sorted()
    }

    fun decodeCarrierName(input: String): String {
        return CarrierEncoder.decodeCarrierName(input)
    }

    fun loadCoverageData(mapboxMap: MapboxMap, clickLocation: LatLng, context: Context): LatLng? {
        val feature = getClickedCCFeature(mapboxMap, clickLocation)
        // Returns null without touching the label when nothing was hit or the geometry is not a
        // Point.
        val pointGeocoordinates = feature?.geometry() as? Point?: return null

        val sp: SpannableStringBuilder = SpannableStringBuilder()
        for (coverage in listOf(
            CoverageLabel(getString(R.string.map_coverage), "ccY"),
            CoverageLabel(getString(R.string.map_no_coverage), "ccN", noCoverage = true)
        )) {
            // The non-null assertion holds because the previous line returned on a null feature;
            // names are uppercased and one per line.
            val carriers= getCarrierList(feature!!, coverage.mapboxKey)
                .joinToString("\n").uppercase(Locale.getDefault())
            // A section with no carriers is skipped entirely, heading included.
            if (carriers.isNotBlank()) {
                val carrierList: SpannableStringBuilder = SpannableStringBuilder();
                carrierList.appendWithStyle("${coverage.label}\n", RelativeSizeSpan(0.9F))
                // Carrier list uses custom font style.
                carrierList.appendWithStyle("${carriers}\n",
                    CustomTypefaceSpan(ResourcesCompat.getFont(context, R.font.nexa_bold)))
                if (coverage.noCoverage) {
                    // The tint covers the heading as well as the names.
                    carrierList.setSpan(ForegroundColorSpan(
                        ContextCompat.getColor(context, R.color.cairnWhite50Alpha)), 0, carrierList.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                // Every section ends in a newline. If both sections were skipped, sp stays empty
                // and the label is cleared.
                sp.append(carrierList)
            }
        }
        // Drop the trailing \n.
        view!!.findViewById<TextView>(R.id.carrierLabel).text = sp.dropLast(1)

        // Returns the feature's own coordinates rather than the tap location.
        return LatLng(pointGeocoordinates.latitude(), pointGeocoordinates.longitude())
    }

    private fun underlineFilterLink() {
        val filterLinkText = SpannableStringBuilder(getString(R.string.filter_link))
        filterLinkText.setSpan(UnderlineSpan(), 0, filterLinkText.length,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        view!!.findViewById<TextView>(R.id.filterLink).text = filterLinkText
    }

    fun fadeIn(delay: Int) {
        view?.alpha = 0f
        view?.visibility = View.VISIBLE
        // Duration is delay times 1.5, so a delay of 200 gives a 300 ms fade.
        view?.animate()?.setDuration((delay * 1.5).toLong())?.alpha(1F)
    }
}
