package com.cyvodor.cairn

import android.animation.ValueAnimator
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.cyvodor.cairn.util.cyvoDor
import com.cyvodor.cairn.util.estimateTileCount
import com.cyvodor.cairn.util.hasInternet
import com.cyvodor.cairn.util.inflated
import com.cyvodor.cairn.util.OnFinishedOrCancel
import com.cyvodor.cairn.util.setSize
import com.cyvodor.cairn.util.setTo
import com.cyvodor.cairn.util.toIntRect
import com.cyvodor.cairn.util.toScreenLocation
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.plugins.offline.offline.OfflineDownloadChangeListener
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity(),
    OfflineDownloadChangeListener,
    PermissionsListener,
    RouteChangeListener,
    WaypointFragmentDelegate,
    CellCoverageFragmentDelegate,
    SavePinFragmentDelegate,
    CairnStateChangeDelegate
{

    companion object {
        private var routeSystem : RouteSystem? = null
        private var DOWNLOAD_MAP_DEFAULT_SIZE = 12.0 // The default size in miles of the download map box
    }

    val ANIMATION_DELAY = 1750 // The time over which camera animations should occur in milliseconds

    var waypointSystem : WaypointSystem? = null

    var downloadBounds : LatLngBounds? = null

    var mapboxMap : MapboxMap? = null

    // Supports rate prompt

    fun promptForRating() {

        runOnUiThread {
            AppRatePrompt(this)
                .setminDaysBetweenPrompts(1)
                .setMinTriggersUntilPrompt(3)
                .init(this)
        }

    }

    fun showSearchUI() {
        deselectWaypoint()
        toggleSearchUI(true)
        var searchView = searchView as SearchView
        searchView.setIconified(false)
        tipFragment?.hide()
        whatsNewFragment?.hide()
        // The search field text doubles as a placeholder: the hint means nothing to restore, the
        // "this spot" label means recent waypoints are shown with an empty field, and any other
        // text is put back into the query.
        if (searchText.text != getString(R.string.search_hint)) {
            if (searchText.text == getString(R.string.waypoint_this_spot)) {
                loadRecentlyUsedWaypoints()
                clearSearchText()
            } else {
                searchView.setQuery(searchText.text,false)
            }
        }
        updateLocationComponentOptions(false)
        resetToNorth(null)
    }

    fun toggleSearchUI(show: Boolean) {
        cellCoverageFragment?.view?.visibility = View.INVISIBLE
        (searchView as SearchView).visibility = if (show) View.VISIBLE else View.GONE
        val viewsToHide = listOf(searchResultsRecyclerView, backArrow, searchErrorMessage)
        for (view in viewsToHide) {
            view.visibility = if (show) View.VISIBLE else View.INVISIBLE
        }
        val viewsToShow = listOf(searchText, searchIcon)
        for (view in viewsToShow) {

            // The notify button is not in this list, so these checks never match.
            if (view == notifyButton && show) {
                println("(button) hiding the notify button")
            }
            if (view == notifyButton && !show) {
                println("(button) showing the notify button")

            }

            view.visibility = if (show) View.INVISIBLE else View.VISIBLE
        }
        if (cyvoDor.trackRecorder.state != TrackRecorderState.NoTrack) {
        }

        if(!show) {
            (searchView as SearchView).onActionViewCollapsed()
        }
    }

    fun hideSearchUI() {
        toggleSearchUI(false)
        (searchView as SearchView).onActionViewCollapsed()
    }

    fun toggleDownloadMapUI(show: Boolean) {
        // While a download is running, the box is not opened: tapping the place already
        // downloading opens the downloads list, any other place shows an alert instead.
        if (show && cyvoDor.offlineMapsManager.getActivelyDownloading()) {
            if (waypointSystem?.selected == cyvoDor.offlineMapsManager.downloadLocation) {
                val mapDownloadsIntent = Intent(this, MapDownloadsActivity::class.java)
                startActivity(mapDownloadsIntent)
                return
            } else {
                if (hasInternet) {
                    showAlert(R.string.error_download_map_active_already_title,
                        R.string.error_download_map_active_already, this)
                } else {
                    showAlert(R.string.error_download_map_active_already_title,
                        R.string.error_download_map_active_already_no_internet, this)
                }
                return
            }
        }

        cellCoverageFragment?.view?.visibility = View.INVISIBLE
        downloadMapControls.visibility = if (show) View.VISIBLE else View.INVISIBLE
        downloadMapResizeableBox.visibility = if (show) View.VISIBLE else View.INVISIBLE
        whatsNewFragment?.hide()

        val viewsToHide = listOf(
            searchText, searchIcon, hamburger, currentLocation, toolbar, searchBar
        )

        for (view in viewsToHide) {
            if (view == notifyButton && show) {
                println("(button) hiding the notify button")
            }
            if (view == notifyButton && !show) {
                println("(button) showing the notify button")
            }
            view.visibility = if (show) View.INVISIBLE else View.VISIBLE
        }

        for (view in listOf(notifyButton, coverageFilterBar)) {

            // While a track is being recorded, the notify button and filter bar stay hidden when
            // leaving download mode instead of being restored.
            if (view == notifyButton && !show) {
                if (cyvoDor.trackRecorder.state != TrackRecorderState.NoTrack) {
                    view.visibility = View.INVISIBLE
                    continue
                }
            }

            if (view == coverageFilterBar) {
                if (!show) {
                    if (cyvoDor.trackRecorder.state != TrackRecorderState.NoTrack) {
                        view.visibility = View.INVISIBLE
                        continue
                    }
                }
            }

            view.visibility = if (show) {
                View.INVISIBLE
            } else {
                View.VISIBLE
            }
        }

        // Tracking controls are always hidden in download mode, and reshown on exit only when a
        // track is recording; with no track their visibility is left as it was.
        for (view in listOf(trackingControlsLayout, trackingStatsLayout)) {
            if (show) {
                view.visibility = View.INVISIBLE
                continue
            }

            if (cyvoDor.trackRecorder.state != TrackRecorderState.NoTrack) {
                view.visibility = View.VISIBLE
            }
        }

        if (show) {
            waypointDetailsFragment?.animateOut()
        } else {
            waypointDetailsFragment?.animateIn()

            // With no active cairn there is nothing to notify about, so the notify button stays
            // hidden even after the loop above showed it.
            if (cyvoDor.activeCairn == null) {
                notifyButton.visibility = View.INVISIBLE
            }

            // Hidden again here because the first visibility pass only covers the show case.
            downloadMapResizeableBox.visibility = View.INVISIBLE
        }

        if (show) {
            drawDownloadMapBox()
        } else {
            refreshFilteringBarVisibility()
        }

        // Map taps must not change the selection while the box is up, since the box is built from
        // the selected waypoint.
        waypointSystem?.selectionEnabled = !show
    }

    fun clearSearchText() {
        val searchText = searchText as TextView
        searchText.text = getString(R.string.search_hint)
    }

    fun drawDownloadMapBox() {
        val selected = waypointSystem?.selected
        // Cleared before the null check, so with no selection the box and the size check see no
        // bounds rather than stale ones.
        downloadBounds = null
        selected ?: return

        // Start from a square of the default size around the selected waypoint; an area's own
        // bounds, or otherwise the active route's bounds, replace it.
        downloadBounds = selected.getBoundsInMiles(DOWNLOAD_MAP_DEFAULT_SIZE)

        if (selected.isArea) {
            downloadBounds = selected.areaBounds
        } else {
            if (routeSystem?.route != null) {
                routeSystem?.route?.let {
                    downloadBounds = defaultDownloadBoundsForRoute(it)
                }
            }
        }

        val mapPadding = cyvoDor.scalePadding(240, this)

        downloadBounds?.let { bounds ->
            val position = CameraPosition.Builder()
                .bearing(0.0)
                .build()

            mapboxMap?.let {
                // Rotate to north first and fit the bounds only after that ease finishes or is
                // cancelled, so the second move starts from a zero bearing and the drawn rectangle
                // stays axis-aligned with the bounds; each half takes half the delay, 875 ms of
                // the 1750.
                it.easeCamera(CameraUpdateFactory.newCameraPosition(position), ANIMATION_DELAY / 2, OnFinishedOrCancel {
                    mapboxMap?.easeCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapPadding), ANIMATION_DELAY / 2)

                    // Keep the box over the bounds while the camera moves
                    val animator = ValueAnimator.ofFloat(0f, 1f)
                    // Runs for the same half delay as the bounds ease, so the box follows the
                    // camera on every frame of the fit animation.
                    animator.duration = ANIMATION_DELAY / 2L
                    animator.addUpdateListener {
                        updateDownloadMapBoxPosition()
                    }
                    animator.start()
                })
            }
        }
    }

    fun downloadBoundsTooBig() : Boolean {
        downloadBounds?.let {
            // Tiles are counted from zoom 0 through 14; the download is over the limit only when
            // the rounded count is strictly greater than the maximum.
            val numTiles = estimateTileCount(it, 0, 14)
            if (Math.round(numTiles) > OfflineMapsManager.MAXIMUM_TILE_COUNT) {
                return true
            }
            return false
        }
        // With no bounds the size check passes, so the box is drawn green.
        return false
    }

    fun updateDownloadMapBoxPosition() {
        val bounds = downloadBounds ?: return
        val rect = mapboxMap?.projection?.toScreenLocation(bounds)?.toIntRect()
        if (rect != null) {
            // The resizable frame is grown by the spacer width on each side so the corner handles
            // sit outside the rectangle, while the inner rectangle keeps the exact projected size.
            val inflatedRect = rect.inflated(marginSpacerNe.width)
            (downloadMapResizeableBox.layoutParams as FrameLayout.LayoutParams).setTo(inflatedRect)
            // Reassigning the same params object triggers a new layout pass; changing the fields
            // alone does not.
            downloadMapResizeableBox.layoutParams = downloadMapResizeableBox.layoutParams
            (downloadMapRectangle.layoutParams as ConstraintLayout.LayoutParams).setSize(rect)
            downloadMapRectangle.layoutParams = downloadMapRectangle.layoutParams
        }
        val handles = listOf(nwHandle, neHandle, swHandle, seHandle)

        if (downloadBoundsTooBig()) {
            downloadMapRectangle.setBackgroundResource(R.drawable.download_map_red_border)
            handles.forEach { it.setImageResource(R.drawable.offline_map_handle_red) }
        } else {
            handles.forEach { it.setImageResource(R.drawable.offline_map_handle) }
            downloadMapRectangle.setBackgroundResource(R.drawable.download_map_green_border)
        }
    }

    fun onClickFilterCoverage(view: View) {
        val intent = Intent(this, CellCoverageFilterActivity::class.java)
        startActivity(intent)
    }

    fun onClickDownloadMapAreaButton(view : View) {

        // Without premium access the subscription wall opens, tagged with the feature that was
        // attempted.
        if (cyvoDor.hasAccessToPremiumFeatures()) {

            waypointSystem?.let {
                it.selected?.let { selected ->
                    downloadBounds?.let { bounds ->
                        downloadMapWithBounds(selected, bounds)
                    }
                }
            }

        } else {
            val premiumFeaturesIntent = Intent(this, SubscriptionWallActivity::class.java)
            premiumFeaturesIntent.putExtra("ATTEMPT", "download_map")
            startActivity(premiumFeaturesIntent)
        }
    }

    fun onClickDownloadMapXButton(view : View) {
        toggleDownloadMapUI(false)
    }

    fun onClickSearchView(view: View) {
        showSearchUI()
    }

    fun onClickSearchCancel(view: View) {
        // An empty query resets the field to the hint; otherwise the typed text stays shown in the
        // collapsed bar.
        if ((searchView as SearchView).query.length < 1) {
            clearSearchText()
        }
        hideSearchUI()
    }

    fun onClickCurrentLocation(view: View) {
        whatsNewFragment?.hide()

        val currentLocationServices = DeviceServiceGroups.currentLocationServices
        // The location plugin is enabled only once the required device services are granted; a
        // refusal does nothing.
        DeviceServiceGroups.promptForServices(currentLocationServices, this, {
            enableLocationPlugin()
            PowerSaverOffForCurrentLocation().showSnackBarIfDisabled(this)
        }, { })

    }

    fun onClickHamburgerMenu(view : View) {
        waypointDetailsFragment?.collapseMenu()
        startActivity(Intent(this, SettingsActivity::class.java))
    }
}
