/*
 * Lets the user pick a route origin from the waypoints near the current destination, both read
 * from the shared MainActivity.routeSystem. Tapping a row stores that waypoint as forcedOrigin and
 * leaves the screen. If there is no destination, or no nearby waypoints are returned, the list
 * stays empty.
 */
package com.cyvodor.cairn

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvodor.cairn.util.useNoSelectAdapter
import unnamed.BackgroundImageManager

class ChooseOriginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_choose_origin)

        val myToolbar = findViewById<View>(R.id.my_toolbar)
                as Toolbar
        setSupportActionBar(myToolbar)
        var ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
        }

        BackgroundImageManager.setBackgroundImage(getWindow(), findViewById(R.id.backgroundPhoto), this, BackgroundImageManager.standardBlurRadius)

        findViewById<RecyclerView>(R.id.waypointRecyclerView).layoutManager = LinearLayoutManager(this)

        val destination = MainActivity.routeSystem?.destination
        if (destination != null) {
            val nearbyWaypoints = MainActivity.routeSystem?.getNearbyWaypoints(destination)
            val oldOrigin = MainActivity.routeSystem?.origin
            if (nearbyWaypoints != null) {
                // Each row also receives the route's current origin, which may be null.
                val itemList = nearbyWaypoints.map { WaypointItem(it, oldOrigin) }
                findViewById<RecyclerView>(R.id.waypointRecyclerView).useNoSelectAdapter(itemList) { _, position ->
                    val waypoint = itemList[position].waypoint.waypoint
                    // The choice is written to the shared routeSystem, not returned as an activity
                    // result, so the caller must read forcedOrigin after this screen closes.
                    MainActivity.routeSystem?.forcedOrigin = waypoint
                    onBackPressed()
                }
            }
        }
    }

    /**
     * The toolbar's up arrow behaves like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
