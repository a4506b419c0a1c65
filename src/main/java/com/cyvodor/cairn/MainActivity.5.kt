package com.cyvodor.cairn

import android.app.Dialog
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.PersistableBundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cyvodor.cairn.locationutil.LocationSystem
import com.cyvodor.cairn.locationutil.MyLog
import com.cyvodor.cairn.util.CellCoverageFilter
import com.cyvodor.cairn.util.RenderedTrackManager
import com.cyvodor.cairn.util.StyleHelper
import com.cyvodor.cairn.util.UnitLayerUpdater
import com.cyvodor.cairn.util.getCyvoDor
import com.cyvodor.cairn.util.getHasInternet
import com.cyvodor.cairn.util.getObjectPref
import com.cyvodor.cairn.util.getStringPref
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.offline.offline.OfflineDownloadChangeListener
import com.mapbox.mapboxsdk.plugins.offline.offline.OfflinePlugin
import com.squareup.phrase.Phrase
import kotlinx.android.synthetic.main.activity_main.*
import timber.log.Timber

class MainActivity : AppCompatActivity(), OfflineDownloadChangeListener, PermissionsListener, RouteChangeListener, WaypointFragmentDelegate, CellCoverageFragmentDelegate, SavePinFragmentDelegate, CairnStateChangeDelegate {

    var active = false
    private var mapboxMap: MapboxMap? = null
    private var unitLayerUpdater: UnitLayerUpdater? = null
    var downloadedRegionMapVersion: MapVersion? = null
    private var showEndTripSpinner = false

    private val initialOfflineDownloads = InitialOfflineDownloads()
    private var offlineRegion: OfflineRegion? = null
    private var offlinePlugin: OfflinePlugin? = null
    private var zoomMapToPaddedRouteOnResume = false

    private var droppedPinManager: SymbolManager? = null
    private var endCairnResponseHandler: EndCairnResponseHandlerManager? = null
    private var isTracking = false
    private lateinit var renderedTrackManager: RenderedTrackManager
    private val locationSystem = LocationSystem(this)

    /**
     * Searches the offline maps for the region with this id and moves the map to its bounds.
     * Nothing happens if the list call reports an error or no region matches.
     */
    private fun loadOfflineRegion(intentID: Long) {
        getCyvoDor(this).offlineMapsManager.getListOfMaps { offlineRegions: Array<OfflineRegion>, error: String? ->
            if (error == null) {
                offlineRegions.forEach {
                    if (it.id == intentID) {
                        offlineRegion = it
                        val definition =
                            it.definition as OfflineTilePyramidRegionDefinition
                        val bounds = definition.bounds
                        moveMap(bounds)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        getCyvoDor(this).billingManager.checkForSubscriptionUpdateIfNeeded()
        MyLog.i("MainActivity", "onResume", this)
        active = true
        // Caches whether a track is active; the refresh methods below read the recorder state
        // again themselves.
        isTracking = getCyvoDor(this).trackRecorder.state != TrackRecorderState.NoTrack
        refreshMapType()
        unitLayerUpdater?.checkForUnitChange(this)
        renderedTrackManager.onResume()
        showEndTripSpinner = false
        // The intent is executed before the map and offline views refresh, so any state it sets is
        // seen by them on this resume.
        executeIntent(intent)
        locationSystem.onResume()
        getCyvoDor(this).setCairnStateChangeDelegate(this)
        userSettings.setUnitPreference(this)

        mapView.onResume()
        refreshButtonStates()
        refreshOfflineMaps()

        refreshWaypointOptionsView()
        refreshCallout()
        refreshRoute()
        requestMapLocationUpdates()
        refreshCellCoverageFiltering()
        refreshTracking()
        // The tracking timer runs only while the recorder holds a track.
        if (getCyvoDor(this).trackRecorder.state != TrackRecorderState.NoTrack) {
            startTrackingTimer()
        }
        refreshCairnDots()
        getCyvoDor(this).serverNoteManager.setDelegate(this)

        promptToTrack()

        // A pending update for the active cairn is retried on every resume, and the overdue button
        // check is rescheduled.
        if (getCyvoDor(this).activeCairn != null) {
            getCyvoDor(this).attemptPendingCairnUpdate(getCyvoDor(this).activeCairn!!)
            scheduleOverdueButtonCheck()
        }

        getCyvoDor(this).tripManager.sendPendingEdits()

        MyLog.i("MainActivity", "onResume calling uploadTracks", this)
        getCyvoDor(this).tripManager.uploadTracks(this)

        // Bottom controls and the what's-new setup wait until the map is ready.
        mapView.getMapAsync {
            repositionBottomControls()
            this.setUpWhatsNew()
        }
    }


    private fun showWhatsNewAlert() {
        val alertDialog = Dialog(this)
        alertDialog.setContentView(R.layout.cairn_alert_layout)
        val titleTextView = alertDialog.findViewById(R.id.title) as TextView
        titleTextView.text = getString(R.string.whats_new_tracking_title)
        val messageTextView = alertDialog.findViewById(R.id.message) as TextView
        messageTextView.text = getString(R.string.whats_new_tracking_message)
        alertDialog.findViewById<Button>(R.id.button1).setText(R.string.button_got_it)
        alertDialog.findViewById<Button>(R.id.button1).setOnClickListener {
            // Storing the alert's identifier on dismissal is what records this alert as shown.
            getStringPref(alertDialog.context).put(
                "LAST_WHATS_NEW_ALERT_DISPLAYED",
                CAIRN_WHATS_NEW_ALERT
            )
            alertDialog.dismiss()
        }
        // Only the single "got it" button is shown.
        alertDialog.findViewById<LinearLayout>(R.id.button2Layout).visibility = View.GONE
        alertDialog.findViewById<LinearLayout>(R.id.button3Layout).visibility = View.GONE

        alertDialog.show()
    }

    /**
     * Waits 700 ms before reapplying the filter and bar text.
     */
    private fun refreshCellCoverageFilteringDelayed() {
        Handler().postDelayed({
            refreshCellCoverageFiltering()
        }, 700)
    }

    private fun isFilteringCellCoverage(): Boolean {
        val cellCoverageFilter = getObjectPref(this).get(
            CellCoverageFilterActivity.CARRIER_FILTER,
            CellCoverageFilter::class.java
        )
        if (cellCoverageFilter?.hideNoCoverageDots == true) {
            return true
        }
        // A null filter or carrier list yields null here, which the next check treats as "no
        // carriers".
        val numberOfCarriers = cellCoverageFilter?.carrierList?.size ?: null
        // A non-empty carrier list filters only when applyCarrierList is true; hiding no-coverage
        // dots alone is enough to filter.
        if (numberOfCarriers != null && numberOfCarriers > 0 && cellCoverageFilter?.applyCarrierList == true) {
            return true
        }
        return false
    }

    private fun refreshCellCoverageFiltering() {
        // A missing stored filter falls back to a default one, so the map still gets a filter
        // applied.
        val cellCoverageFilter = getObjectPref(this).get(
            CellCoverageFilterActivity.CARRIER_FILTER,
            CellCoverageFilter::class.java
        ) ?: CellCoverageFilter()
        cellCoverageFilter.apply(mapView)

        // The bar text is chosen by carrier count. With hideNoCoverageDots off and zero carriers,
        // no branch matches and the previous text is kept.
        val numberOfCarriers = cellCoverageFilter.carrierList.size
        if (!cellCoverageFilter.hideNoCoverageDots) {
            if (numberOfCarriers > 2) {
                val numberOfCarriersText =
                    Phrase.from(this, R.string.cell_coverage_filter_multiple_carriers)
                        .put("number", numberOfCarriers.toString())
                        .format().toString()
                coverageFilterBar.text = numberOfCarriersText
            } else if (numberOfCarriers == 1) {
                val oneCarrierText = Phrase.from(this, R.string.cell_coverage_filter_one_carrier)
                    .put("carrier", carrierCodeToDisplayName(cellCoverageFilter.carrierList[0]))
                    .format().toString()
                coverageFilterBar.text = oneCarrierText
            } else if (numberOfCarriers == 2) {
                val twoCarrierText = Phrase.from(this, R.string.cell_coverage_filter_two_carriers)
                    .put("a", carrierCodeToDisplayName(cellCoverageFilter.carrierList[0]))
                    .put("b", carrierCodeToDisplayName(cellCoverageFilter.carrierList[1]))
                    .format().toString()
                coverageFilterBar.text = twoCarrierText
            }
        } else {
            // When dots are hidden, an empty or unapplied carrier list shows the plain "hide
            // coverage dots" text, whatever the list holds.
            if (numberOfCarriers == 0 || !cellCoverageFilter.applyCarrierList) {
                coverageFilterBar.text =
                    getString(R.string.cell_coverage_filter_hide_coverage_dots)
            } else if (numberOfCarriers == 1) {
                val oneCarrierText =
                    Phrase.from(this, R.string.cell_coverage_filter_hide_coverage_dots_carrier)
                        .put("carrier", carrierCodeToDisplayName(cellCoverageFilter.carrierList[0]))
                        .format().toString()
                coverageFilterBar.text = oneCarrierText
            } else if (numberOfCarriers > 1) {
                val multipleCarrierText = Phrase.from(
                    this,
                    R.string.cell_coverage_filter_hide_coverage_dots_multiple_carriers
                )
                    .put("number", numberOfCarriers)
                    .format().toString()
                coverageFilterBar.text = multipleCarrierText
            }
        }
        refreshFilteringBarVisibility()
    }

    private fun refreshFilteringBarVisibility() {
        runOnUiThread {
            val isFilteringCellCoverage = isFilteringCellCoverage()
            val isTracking = getCyvoDor(this).trackRecorder.state != TrackRecorderState.NoTrack
            // The bar is hidden while a track is being recorded or map download bounds are being
            // chosen, even if a filter is active.
            if (isFilteringCellCoverage && !isTracking && !isSettingDownloadingMapBounds()) {
                coverageFilterBar.visibility = View.VISIBLE
            } else {
                coverageFilterBar.visibility = View.GONE
            }
        }

    }

    private fun refreshRoute() {
        // The route zoom takes precedence; a pending zoom to current location stays set until a
        // resume with no route zoom pending.
        if (zoomMapToPaddedRouteOnResume) {
            zoomMapToPaddedRoute()
            zoomMapToPaddedRouteOnResume = false
        } else if (zoomMapToCurrentLocation) {
            // The flag is cleared before enabling the location plugin so the zoom happens on one
            // resume only.
            zoomMapToCurrentLocation = false
            enableLocationPlugin()
        }
    }

    private fun refreshTracking() {
        val isTracking =
            getCyvoDor(this).trackRecorder.state != TrackRecorderState.NoTrack
        // The tracking UI is not shown while the save-track dialog is visible, so it does not
        // cover the dialog.
        val savingTrack = saveTrackDialog?.view?.visibility == View.VISIBLE
        if (isTracking && !savingTrack) {
            showTrackingUI()
        }
        updateActiveTrackingRoute()
    }

    private fun refreshCairnDots() {
        getCyvoDor(this).let {
            if (it.activeCairn != null) {
                drawCairnDots()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        Timber.d("onStop")
        MyLog.i("MainActivity", "onStop", this)
        mapView.onStop()
        locationSystem.onStop()
        // The offline download listener is removed on stop.
        offlinePlugin?.removeOfflineDownloadStateChangeListener(this)
        println("offline maps: remove listener")

        this.removeLocationUpdates()
    }

    override fun onPause() {
        super.onPause()
        MyLog.i("MainActivity", "onPause", this)
        mapView.onPause()
        locationSystem.onPause()
        // These delegates are cleared on pause so this activity gets no callbacks while it is not
        // in the foreground.
        getCyvoDor(this).removeCairnChangeStateDelegate(this)
        removeLocationUpdates()
        endCairnResponseHandler?.stopHandlingResponse()
        getCyvoDor(this).serverNoteManager.setDelegate(null)
        active = false
        renderedTrackManager.onPause()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onDestroy() {
        super.onDestroy()
        removeLocationUpdates()
        mapView.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        mapView.onSaveInstanceState(outState)
    }

    fun refreshOfflineMaps() {
        println("refreshing offline maps")
        // This does nothing until a map has been assigned.
        this.mapboxMap?.let {
            getCyvoDor(this).offlineMapsManager.updateDownloadedMapBoxes(it, this)
            // Extra offline maps are deleted only after the downloaded map boxes are updated.
            getCyvoDor(this).offlineMapsManager.deleteExtraOfflineMaps()
        }
    }

    fun getMapVersionFromPreferences(): MapVersion {
        val styleURL = getStringPref(this).get("MAP_STYLE_PREF") as String?

        if (styleURL != "satellite") {
            return MapVersion.getCurrentTopo()
        }
        return MapVersion.getCurrentSatellite()
    }

    fun calculateMapVersion(mapboxMap: MapboxMap, callback: (MapVersion) -> Unit) {
        var mapVersion = getMapVersionFromPreferences()
        var viewingMapVersion = mapVersion

        //use the map version from the downloaded region, but only if you are viewing topo
        if (mapVersion.isSatellite) {
            viewingMapVersion = mapVersion
        } else {
            viewingMapVersion = downloadedRegionMapVersion ?: viewingMapVersion
        }

        //offline and the viewed topo version is newer than the latest loaded style:
        //wait for the map versions before calling back
        var shouldFetch = false
        try {
            // Only a topo version that differs from the downloaded region's version, viewed while
            // offline, can need a style that was never loaded. Any other case calls back at once
            // below.
            if (viewingMapVersion.isTopo && viewingMapVersion !== downloadedRegionMapVersion && !getHasInternet(
                    this
                )) {
                val lastMapStyleURL =
                    StyleHelper.getFrom(mapboxMap).getLatestTopoMapStyleLoaded(this)
                // For example, if the latest topo style loaded has value 3 and the viewed version
                // has value 4, the map versions are fetched first and the callback runs only after
                // they arrive. A null result from the helper counts as "never loaded".
                if (lastMapStyleURL === null || lastMapStyleURL.value < viewingMapVersion.value) {
                    shouldFetch = true
                    initialOfflineDownloads.getMapVersions {
                        callback(viewingMapVersion)
                    }
                }
            }
        } catch (error: Error) {
            println("Ignore error calculating style: $error")
        }
        // The callback runs exactly once: either from the fetch completion above or here, never
        // both. An Error thrown before shouldFetch is set still falls through to this immediate
        // callback.
        if (!shouldFetch) {
            callback(viewingMapVersion)
        }
    }

    fun _refreshMapTypeWithMap(mapboxMap: MapboxMap) {
        this.calculateMapVersion(mapboxMap, RefreshMapTypeCallback(this, mapboxMap))
    }

    fun setUpDroppedPinSymbolManager(mapboxMap: MapboxMap, style: Style) {
        // A new symbol manager replaces any previous one each time a style is set up.
        val droppedPinManager = SymbolManager(mapView, mapboxMap, style)
        // Dropped pins stay visible even when they collide with other symbols.
        droppedPinManager.iconAllowOverlap = true
        style.addImage(
            "wp_selected_star",
            BitmapFactory.decodeResource(this.getResources(), R.drawable.wp_selected_star)
        )
        this.droppedPinManager = droppedPinManager
    }

    fun refreshMapType() {
        mapView.getMapAsync { mapboxMap: MapboxMap ->
            _refreshMapTypeWithMap(mapboxMap)
        }
    }
}

/**
 * This is a top-level flag shared across instances. It is consumed and reset by refreshRoute on
 * the next resume.
 */
var zoomMapToCurrentLocation: Boolean = false
