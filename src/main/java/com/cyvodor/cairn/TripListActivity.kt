/*
 * Shows a list of trips that the caller hands over through the companion fields: tripTitle and
 * trips are set first, then the activity is started. onCreate sets up the toolbar and calls
 * loadTrips, which either shows the empty-state layout or fills the RecyclerView. Tapping a row
 * stores that trip in TripDetailsActivity.trip and then opens the details screen.
 */
package com.cyvodor.cairn

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvodor.cairn.models.TripData
import com.cyvodor.cairn.models.TripSummaryItem
import com.cyvodor.cairn.util.useNoSelectAdapter

class TripListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_list)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        window.statusBarColor = ContextCompat.getColor(this, R.color.cairnStatusBarGreen)
        title = tripTitle

        loadTrips()
    }

    private fun loadTrips() {
        // If trips was never set, nothing is changed and the layout keeps its default
        // visibilities.
        val trips = trips ?: return
        if (trips.size == 0) {
            findViewById<RecyclerView>(R.id.tripsTracksRecyclerView).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.noTripsLayout).visibility = View.VISIBLE
        } else {
            findViewById<ConstraintLayout>(R.id.noTripsLayout).visibility = View.GONE
            populateTrips(trips)
        }
    }

    private fun populateTrips(allTrips: List<TripData>) {
        val trips = allTrips.map { TripSummaryItem(it) }

        findViewById<RecyclerView>(R.id.tripsTracksRecyclerView).layoutManager = LinearLayoutManager(this)
        // The click lambda indexes the same mapped list that is given to the adapter, so index i
        // maps back to the TripData at that row.
        findViewById<RecyclerView>(R.id.tripsTracksRecyclerView).useNoSelectAdapter(trips) { _, i ->
            val trip = trips[i].trip
            val intent = Intent(this, TripDetailsActivity::class.java)
            // Set before startActivity so that the details screen can find the trip when it is
            // created.
            TripDetailsActivity.trip = trip
            startActivity(intent)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Static state shared by every instance; both values stay in place until they are overwritten.
     */
    companion object {
        var tripTitle: CharSequence = ""
        var trips: List<TripData>? = null
    }
}
