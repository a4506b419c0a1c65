package com.cyvodor.cairn

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.PointF
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvodor.cairn.database.model.Waypoint
import com.cyvodor.cairn.models.SwipeToDeleteCallback
import com.cyvodor.cairn.models.WaypointSearchResult
import com.cyvodor.cairn.traildb.Route
import com.cyvodor.cairn.util.CustomTypefaceSpan
import com.cyvodor.cairn.util.OnFinishedOrCancel
import com.cyvodor.cairn.util.SearchWaypointItem
import com.cyvodor.cairn.util.getBoolPref
import com.cyvodor.cairn.util.getHasInternet
import com.cyvodor.cairn.util.getObjectPref
import com.cyvodor.cairn.util.onClose
import com.cyvodor.cairn.util.onSubmitAndChange
import com.cyvodor.cairn.util.updateDataSet
import com.cyvodor.cairn.util.useNoSelectAdapter
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.offline.offline.OfflineDownloadChangeListener

class MainActivity : AppCompatActivity(),
                     OfflineDownloadChangeListener,
                     PermissionsListener,
                     RouteChangeListener,
                     WaypointFragmentDelegate,
                     CellCoverageFragmentDelegate,
                     SavePinFragmentDelegate,
                     CairnStateChangeDelegate {

    companion object {
        private lateinit var SELECTED_WAYPOINT_PREF_KEY: String
        private var routeSystem: RouteSystem? = null

    }

    private var itemTouchHelper: ItemTouchHelper? = null
    internal var searchingGoogleNow = false
    internal val ANIMATION_DELAY = 300
    private val MIN_GOOGLE_SEARCH_QUERY_LENGTH = 4


    // ================== Map things ================

    private var mapboxMap: MapboxMap? = null
    private var droppedPinManager: SymbolManager? = null
    private var temporaryPin: Symbol? = null
    private var waypointSystem: WaypointSystem? = null

    // ================ Search things ================

    private var recentlyUsedWaypoints: List<Waypoint> = listOf()
    private var displayedWaypointItems: List<SearchWaypointItem> = listOf()

    private fun removeTemporaryPin() {
        if (temporaryPin != null && droppedPinManager != null) {
            droppedPinManager!!.delete(temporaryPin!!)
        }
    }

    fun deselectWaypoint() {
        getWaypointDetailsFragment()?.collapseMenu()
        waypointSystem?.setSelected(null)
    }

    /**
     * Decides whether a remote places search is worth making, given the query length and how many
     * local matches already exist. Fewer than 10 local results need at least
     * MIN_GOOGLE_SEARCH_QUERY_LENGTH characters (4), 10 to 19 need more than that (5 or more), and
     * 20 or more never trigger it. For example, 12 local hits with a 4-character query returns
     * false.
     */
    fun doGooglePlacesSearch(textLength: Int, localResults: Int): Boolean {
        return if (localResults < 10)
            textLength >= MIN_GOOGLE_SEARCH_QUERY_LENGTH
        else if (localResults < 20)
            textLength > MIN_GOOGLE_SEARCH_QUERY_LENGTH
        else
            false
    }

    fun setUpSearch() {
        // Set up the search view
        findViewById<SearchView>(R.id.searchView).isIconified = true

        val searchText = SpannableStringBuilder(getString(R.string.search_hint))
        val typeFace = ResourcesCompat.getFont(this@MainActivity, R.font.nexa_light)
        searchText.setSpan(CustomTypefaceSpan(typeFace), 0, searchText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<SearchView>(R.id.searchView).queryHint = searchText

        // The inner text field of SearchView has no public accessor, so its framework id is looked
        // up by name to apply the same typeface as the hint.
        val searchViewTextId = findViewById<SearchView>(R.id.searchView).context.resources
                .getIdentifier("android:id/search_src_text", null, null)
        val textView = findViewById<SearchView>(R.id.searchView).findViewById<View>(searchViewTextId) as TextView
        textView.typeface = typeFace

        // Holds the latest query text so the item click handler can refresh the error message
        // against what the user actually typed.
        var searchResults = ""

        // The ItemTouchHelper must exist before enableSwipeToDelete runs, since enabling works on
        // a null helper and would otherwise attach nothing.
        setUpSwipeToDelete()
        enableSwipeToDelete()
        findViewById<SearchView>(R.id.searchView).onSubmitAndChange(null) { newText ->
            searchResults = newText
            updateSearchErrorMessage(newText)
        }
        findViewById<SearchView>(R.id.searchView).onClose { }
        findViewById<RecyclerView>(R.id.searchResultsRecyclerView).layoutManager = LinearLayoutManager(this)
        // This list is built before useNoSelectAdapter, so the adapter starts out showing the
        // recently used waypoints.
        this.displayedWaypointItems = recentlyUsedWaypoints.map { SearchWaypointItem(WaypointSearchResult(it)) }
        findViewById<RecyclerView>(R.id.searchResultsRecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Hide the keyboard while the results are scrolled
                val view = currentFocus
                if (view != null) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    imm?.hideSoftInputFromWindow(view.windowToken, 0)
                }
            }
        })
        findViewById<RecyclerView>(R.id.searchResultsRecyclerView).useNoSelectAdapter(displayedWaypointItems) { _, _ ->
            hideKeyboard(this)
            updateSearchErrorMessage(searchResults)
        }
     }

    // ================== Helper functions for search ================

    private fun setUpSwipeToDelete() {
        itemTouchHelper = ItemTouchHelper(object: SwipeToDeleteCallback() {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Captured before any prompt is shown so the same row is removed after the dialog
                // is confirmed.
                val position = viewHolder.adapterPosition
                val hasSeenPrompt = viewHolder.itemView.context.getBoolPref()["SEEN_SWIPE_TO_DELETE"]
                // The preference is read as a nullable Boolean, so an unset key counts as not yet
                // seen and the user gets the prompt once.
                if (hasSeenPrompt == true) {
                    removeFromSavedWaypoints(position)
                } else {
                    hideKeyboard(viewHolder.itemView.context)
                    promptToDeleteSavedWaypoint(position)
                }
            }
        })
    }

    /**
     * Accepts a Context but casts it to Activity, and any failure from that cast or the input
     * manager is caught and only printed.
     */
    fun hideKeyboard(context: Context) {
        try {
            (context as Activity).window
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            val currentFocusedView = context.currentFocus
            if (currentFocusedView != null) {
                val windowToken = currentFocusedView.windowToken
                if (windowToken != null) {
                    val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                    inputManager.hideSoftInputFromWindow(windowToken, 0)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun promptToDeleteSavedWaypoint(position: Int) {
        // Marked as seen before the user answers, so cancelling the prompt still lets later swipes
        // delete without asking.
        getBoolPref()["SEEN_SWIPE_TO_DELETE"] = true
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.cairn_alert_layout)
        dialog.findViewById<TextView>(R.id.title).text = getString(R.string.dialog_delete_saved_search_item)
        dialog.findViewById<TextView>(R.id.message).visibility = View.GONE
        dialog.findViewById<Button>(R.id.button1).setText(R.string.button_delete_trip)
        dialog.findViewById<Button>(R.id.button1).setOnClickListener {
            removeFromSavedWaypoints(position)
            dialog.dismiss()
        }
        dialog.findViewById<Button>(R.id.button2).setText(R.string.dialog_cancel)
        dialog.findViewById<Button>(R.id.button2).setOnClickListener {
            // The swiped row has already slid out of view, so cancelling reloads the list to bring
            // it back.
            loadRecentlyUsedWaypoints()
            dialog.dismiss()
        }
        dialog.findViewById<LinearLayout>(R.id.button3Layout).visibility = View.GONE
        dialog.show()
    }

    internal fun enableSwipeToDelete() {
        itemTouchHelper?.attachToRecyclerView(findViewById<RecyclerView>(R.id.searchResultsRecyclerView))
    }

    internal fun disableSwipeToDelete() {
        itemTouchHelper?.attachToRecyclerView(null)
    }

    /**
     * The checks run in priority order. Any displayed result clears the message, then a missing
     * connection wins over query length. Only queries long enough for a remote search report
     * "searching" or "no results", and anything shorter asks the user to keep typing.
     */
    fun updateSearchErrorMessage(newText: String) {
        if (displayedWaypointItems.isNotEmpty()) {
            findViewById<TextView>(R.id.searchErrorMessage).text = ""
        } else if (!this.getHasInternet()) {
            findViewById<TextView>(R.id.searchErrorMessage).text = getString(R.string.search_no_internet)
        } else if (newText.length >= MIN_GOOGLE_SEARCH_QUERY_LENGTH) {
            if (searchingGoogleNow)
                findViewById<TextView>(R.id.searchErrorMessage).text = getString(R.string.searching_now)
            else
                findViewById<TextView>(R.id.searchErrorMessage).text = getString(R.string.search_no_results)
        } else {
            findViewById<TextView>(R.id.searchErrorMessage).text = getString(R.string.search_keep_typing)
        }
    }

    fun selectWaypoint(waypoint: Waypoint, save: Boolean, animate: Boolean) {
        println("item selected: ${waypoint.name}")
        if (mapboxMap != null) {
            waypointSystem?.setSelected(waypoint)
            // A delay of 1 rather than 0 is used when not animating, so the camera still moves
            // through the same easing call.
            val delay = if (animate) ANIMATION_DELAY else 1

            // An area is framed by its bounding box when no route is loaded, or when it is wider
            // than 50 miles, even if a route is loaded. Smaller areas with a route fall through to
            // the route zoom.
            if (waypoint.isArea && (routeSystem?.route == null || waypoint.getBiggestAreaSideInMiles() > 50)) {
                println("item selected: is area")
                val northeast = LatLng(waypoint.latMax, waypoint.lngMax)
                val southwest = LatLng(waypoint.latMin, waypoint.lngMin)
                val bounds = LatLngBounds.Builder()
                        .include(northeast)
                        .include(southwest)
                        .build()
                // The 50 here is padding in pixels around the bounds, not the 50-mile threshold
                // above.
                mapboxMap?.easeCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50),
                                 delay, OnFinishedOrCancel {
                    println("Done easing!")
                    // Resetting the bearing to north runs only after the ease finishes or is
                    // cancelled, so it does not fight the camera animation.
                    resetToNorth(null)
                })
                hideCallout()
            } else if (routeSystem?.route != null) {
                zoomMapToPaddedRoute()
            } else {
                println("item selected: no route")
                val newCameraPosition = CameraPosition.Builder()
                        .target(waypoint.latLng)
                        .zoom(12.0)
                        .bearing(0.0)
                        .build()
                mapboxMap?.animateCamera(CameraUpdateFactory.newCameraPosition(newCameraPosition),
                        delay, OnFinishedOrCancel { })
                hideCallout()
            }
            // Saving updates the recent list, the persisted selection and the analytics log
            // together. A selection without save leaves all three untouched.
            if (save) {
                addToSavedWaypoints(waypoint)
                getObjectPref<Waypoint>().set(SELECTED_WAYPOINT_PREF_KEY, waypoint)
                findViewById<RecyclerView>(R.id.searchResultsRecyclerView).updateDataSet(displayedWaypointItems, false)
                waypointSystem?.logWaypointSelected(waypoint)
            }
        }
        // The name is shown even when the map is not ready yet, so the search field reflects the
        // selection either way.
        if (waypoint.name != null) {
            findViewById<TextView>(R.id.searchText).text = waypoint.name ?: ""
        }
        repositionBottomControls()

    }

    /**
     * The callout is shown only when a route with known bounds exists. Otherwise the camera is
     * left where it is.
     */
    fun zoomMapToRoute(animate: Boolean, leftPadding: Int, topPadding: Int, rightPadding: Int, bottomPadding: Int) {
        val delay = if (animate) ANIMATION_DELAY else 1
        val route = routeSystem?.route
        val bounds = route?.bounds
        if (route != null && bounds != null) {
            mapboxMap?.easeCamera(
                    CameraUpdateFactory.newLatLngBounds(bounds, leftPadding, topPadding, rightPadding, bottomPadding),
                    delay, OnFinishedOrCancel {
                println("Done easing!")
            })
            showCallout(route)
        }
    }

    fun hideCallout() {
        getCalloutFragment()?.hide()
    }

    fun updateCalloutPosition(route: Route) {
        getCalloutFragment()?.updatePosition(getPointForCallout(route))
    }

    /**
     * Returns (0,0) when the map or its projection is unavailable. Otherwise it projects the map
     * view's center to a LatLng, snaps it to the nearest route point and converts that point back
     * to screen pixels. For a 1080x1920 view, the center probed is (540, 960).
     */
    fun getPointForCallout(route: Route): PointF {
        if (mapboxMap == null) {
            return PointF(0f, 0f)
        }
        val mapView = findViewById<MapView>(R.id.mapView)
        val center = PointF((mapView.width / 2).toFloat(), (mapView.height / 2).toFloat())
        val centerLatLng = mapboxMap?.projection?.fromScreenLocation(center) ?: return PointF(0f, 0f)
        val point = route.getClosestPointInRouteTo(centerLatLng)
        return mapboxMap?.projection?.toScreenLocation(point) ?: return PointF(0f, 0f)
    }

}
