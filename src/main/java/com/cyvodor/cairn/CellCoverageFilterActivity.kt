/*
 * Builds its screen in code. onCreate reads the saved CellCoverageFilter, turns carrier codes into
 * CarrierItem rows and lays out a switch above a RecyclerView. A row tap flips one item, rebuilds
 * the filter's carrier list from the checked rows and saves it. carrierItems holds row state in
 * adapter order, and the adapter is given a fresh copy after each change.
 */
package com.cyvodor.cairn

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvodor.cairn.util.CarrierEncoder
import com.cyvodor.cairn.util.CellCoverageFilter
import com.cyvodor.cairn.util.NetworkHelper
import com.cyvodor.cairn.util.objectPref
import com.cyvodor.cairn.util.updateDataSet
import com.cyvodor.cairn.util.useNoSelectAdapter

/**
 * The cell coverage filter. A switch hides the no-coverage dots
 * and a checked list picks the carriers to show; every change is saved at once under
 * CARRIER_FILTER, where the map and settings read it.
 */
class CellCoverageFilterActivity : AppCompatActivity() {
    private var filter = CellCoverageFilter()
    private val carrierItems = mutableListOf<CarrierItem>()
    private lateinit var carrierRecyclerView: RecyclerView

    companion object {
        const val CARRIER_FILTER = "CELL_COVERAGE_CARRIER_FILTER"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Falls back to an empty filter when nothing has been stored yet.
        filter = objectPref.get<CellCoverageFilter>(CARRIER_FILTER, CellCoverageFilter::class.java) ?: CellCoverageFilter()

        // The user's own carrier comes first, then the known carriers and any already chosen,
        // sorted by display name.
        val userCarrier = NetworkHelper.getNetwork(this)
        // Adding the saved codes keeps earlier choices listed even if they are not among the
        // shortcut values; distinct drops codes present in both.
        val otherCarriers = (CarrierEncoder.carrierShortcuts.values + filter.carrierList)
            .filter { it != userCarrier }
            .distinct()
            .sortedBy { carrierCodeToDisplayName(it).lowercase() }
        // When the network equals defaultNetworkName it is left out entirely, because
        // otherCarriers has already filtered it out.
        val carrierCodes = if (userCarrier == NetworkHelper.defaultNetworkName) otherCarriers else listOf(userCarrier) + otherCarriers
        carrierCodes.mapTo(carrierItems) {
            CarrierItem(carrierCodeToDisplayName(it), it, it == userCarrier, filter.carrierList.contains(it))
        }

        val hideSwitch = Switch(this)
        hideSwitch.setText(R.string.cell_coverage_filter_hide_coverage_dots)
        hideSwitch.isChecked = filter.hideNoCoverageDots
        hideSwitch.setOnCheckedChangeListener { _, isChecked ->
            filter.hideNoCoverageDots = isChecked
            saveFilter()
        }

        carrierRecyclerView = RecyclerView(this)
        carrierRecyclerView.layoutManager = LinearLayoutManager(this)
        // toList passes a snapshot, so the adapter never shares the mutable list that
        // toggleCarrier edits.
        carrierRecyclerView.useNoSelectAdapter(carrierItems.toList()) { _, position ->
            toggleCarrier(position)
        }

        // Converts 16 dp to pixels; at density 2.0 this is 32 px.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(padding, padding, padding, padding)
        layout.addView(hideSwitch, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Zero height with weight 1 lets the list fill the space left under the switch.
        layout.addView(carrierRecyclerView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(layout)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The carrier list is applied whenever at least one carrier is checked.
     */
    private fun toggleCarrier(position: Int) {
        val item = carrierItems[position]
        // Items are immutable data classes, so the row is replaced with a copy that has the
        // flipped flag.
        carrierItems[position] = item.copy(isSelected = !item.isSelected)
        // The saved list follows row order, not the order in which carriers were tapped.
        filter.carrierList = carrierItems.filter { it.isSelected }.map { it.carrierCode }
        filter.applyCarrierList = filter.carrierList.isNotEmpty()
        saveFilter()
        carrierRecyclerView.updateDataSet(carrierItems.toList(), false)
    }

    private fun saveFilter() {
        objectPref.set(CARRIER_FILTER, filter)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}

/**
 * Exact, case-sensitive lookup; an unknown code is returned unchanged, so it still shows and sorts
 * by its raw code.
 */
fun carrierCodeToDisplayName(code: String): String {
    // Dictionary for carrier code and display names
    val displayNames = mapOf(
        "Telstra" to "Telstra",
        "OPTUS" to "Optus",
        "voda AU" to "Vodafone Australia",
        "Koodo" to "Koodo",
        "TELUS" to "Telus",
        "Rogers" to "Rogers",
        "fido" to "Fido",
        "EE" to "EE",
        "vodafone UK" to "Vodafone UK",
        "O2" to "O2",
        "Three" to "Three",
        "CC" to "Consumer Cellular",
        "TFW" to "TracFone",
        "cricket" to "Cricket",
        "AIS" to "AIS Mobile",
        "entel" to "Entel",
        "U. S. Cellular" to "U.S. Cellular",
        "vf es" to "Vodafone Spain",
        "Telenor HU" to "Telenor Hungary",
        "XFINITY Mobile" to "Xfinity",
        "CELCOM" to "Celcom",
        "VIVO" to "Vivo",
        "movistar" to "Movistar",
        "vodafone HU" to "Vodafone Hungary",
        "etisalet" to "Etisalat",
        "VODAFONE TR" to "Vodafone Turkey",
        "mt:s" to "MTS",
    )
    if (displayNames.containsKey(code)) {
        return displayNames[code] ?: code
    }
    return code
}
