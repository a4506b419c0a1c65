/*
 * Manages offline topo map regions: it starts and resumes downloads through the offline plugin,
 * keeps at most five regions, and draws both downloaded areas and a live progress box on a map.
 * Each region's name, bounds and version travel in its metadata and are read back through the
 * settings extension. updateDownloadedMapBoxesWithCallback is the central refresh: it clears the
 * outlines and cached maps, lists regions, and sorts each of the newest five into complete,
 * resumable or actively downloading. areaAlreadyDownloaded and getOverlappingOfflineMapVersion
 * read the list that refresh fills.
 */
package com.cyvodor.cairn

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cyvodor.cairn.database.model.Waypoint
import com.cyvodor.cairn.util.airplaneModeOn
import com.cyvodor.cairn.util.cyvoDor
import com.cyvodor.cairn.util.estimateTileCount
import com.cyvodor.cairn.util.expandedByPercent
import com.cyvodor.cairn.util.hasInternet
import com.mapbox.mapboxsdk.annotations.Polygon
import com.mapbox.mapboxsdk.annotations.PolygonOptions
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineManager.ListOfflineRegionsCallback
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegion.OfflineRegionDeleteCallback
import com.mapbox.mapboxsdk.offline.OfflineRegion.OfflineRegionStatusCallback
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition
import com.mapbox.mapboxsdk.plugins.offline.model.NotificationOptions
import com.mapbox.mapboxsdk.plugins.offline.model.OfflineDownloadOptions
import com.mapbox.mapboxsdk.plugins.offline.offline.OfflinePlugin
import com.squareup.phrase.Phrase
import kotlin.math.absoluteValue

/**
 * Decodes the metadata on every access, so each read of settings parses it again. Every caller
 * here relies on it yielding name, bounds and mapVersion.
 */
val OfflineRegion.settings
    get() = RegionSettings.fromMetadata(metadata)

open class OfflineMapsManager(context: Context) {

    companion object {
        /**
         * Upper limit on the estimated tile count from zoom 0 to 14. The setter is private, so
         * outside code can read the value but not change it.
         */
        var MAXIMUM_TILE_COUNT = 1200
            private set
    }

    // Set when a listed region turns out to be mid-download, and cleared at the start of each
    // listing in the refresh.
    public var activelyDownloadingRegion: OfflineRegion? = null
    // Outline polygons now on the map for completed regions, kept so the next refresh can remove
    // them before redrawing.
    public var downloadedMapPolygons: ArrayList<Polygon> = ArrayList<Polygon>()
    // Cleared at the start of each refresh and refilled only as completed regions report their
    // status, so lookups that read it can see a partial list in between.
    public var downloadedMapRegions: ArrayList<OfflineMap> = ArrayList<OfflineMap>()
    // Versions already logged as viewed, so each version logs at most one event per manager
    // instance.
    public var loggedDownloadVersions: MutableSet<MapVersion> = mutableSetOf()
    public var updatedOfflineRegions: Boolean = false

    // The two progress polygons live as a pair: updateProgress creates both together, and
    // removeProgressIndicators removes both.
    public var downloadingNowProgressBox: Polygon? = null
    public var downloadingNowBackgroundBox: Polygon? = null

    // Options of the last download built here. deleteOfflineRegion resets it and rebuilds it
    // before asking the plugin to cancel.
    private var offlineDownload: OfflineDownloadOptions? = null

    // Every use is a safe call, so with no manager the listing methods do nothing and invoke no
    // callback.
    private var offlineManager: OfflineManager?

    public var downloadBounds: LatLngBounds? = null
    // Waypoint of a download started here. resumeMapDownload sets it to null because a resumed
    // region has only its metadata.
    public var downloadLocation: Waypoint? = null
    // Blocks a second download in startOfflineMapDownload. It is set by setUpActivelyLoadingRegion
    // and reset whenever a refresh lists regions.
    public var activelyDownloading = false
    private var regionSelected = 0
    private var isEndNotified = false
    // Used for logging and plugin calls made from callbacks that are not given a context.
    private val theContext: Context = context

    init {
        this.offlineManager = OfflineManager.getInstance(context)
    }

    // Number of newest regions kept and drawn; deleteExtraOfflineMaps removes any older ones.
    public val MAX_OFFLINE_MAPS = 5
    // Top zoom for every download definition and for the tile estimate; the bottom zoom is always
    // 0.
    public val OFFLINE_MAP_DOWNLOAD_ZOOM_LEVEL = 14

    public fun cancelMapDownload() {
        offlineManager?.listOfflineRegions(object : ListOfflineRegionsCallback {
            override fun onList(regions: Array<OfflineRegion>) {
                if (regions.isEmpty()) return
                // Only the last listed region is checked, and it is deleted only if its state is
                // active. An empty list or a status error does nothing.
                val region = regions.get(regions.size - 1)
                region.getStatus(object : OfflineRegionStatusCallback {
                    override fun onStatus(status: OfflineRegionStatus) {
                        if (status.downloadState ==
                            OfflineRegion.STATE_ACTIVE) {
                            deleteRegion(region)
                            println("Region: Cancel and delete currently downloading map")
                        }
                    }
                    override fun onError(error: String) {}
                })
            }

            override fun onError(error: String) {
                println("Region: error listing download regions: " + error)
            }
        })
    }

    fun areaAlreadyDownloaded(bounds: LatLngBounds): Boolean {
        // The stored map must contain the bounds returned by expandedByPercent(-1.0), not the raw
        // request.
        var paddedBounds = bounds.expandedByPercent(-1.0)
        for (map in downloadedMapRegions) {
            // True only when one stored map reaches at least as far north, east, south and west as
            // the request. An area covered only by several maps together still counts as new, and
            // with an empty list the result is false.
            if (
                map.bounds.latNorth >= paddedBounds.northEast.latitude &&
                map.bounds.lonEast >= paddedBounds.northEast.longitude &&
                map.bounds.latSouth <= paddedBounds.southWest.latitude &&
                map.bounds.lonWest <= paddedBounds.southWest.longitude
            ) {
                return true
            }
        }
        return false
    }

    public fun deleteExtraOfflineMaps() {
        println("offline maps: deleting extras")
        offlineManager?.listOfflineRegions(object : ListOfflineRegionsCallback {
            override fun onList(regions: Array<OfflineRegion>) {
                // With n regions the first n − 5 in list order are deleted and the last five kept,
                // matching the five the refresh draws. For 7 regions, indices 1 and 0 go; with
                // five or fewer the loop does not run.
                var regionToDelete = regions.size - MAX_OFFLINE_MAPS
                var regionsToDeleteArray = ArrayList<OfflineRegion>()
                while (regionToDelete > 0) {
                    regionsToDeleteArray.add(regions.get(regionToDelete - 1))
                    regionToDelete -= 1
                }
                for (region in regionsToDeleteArray) {
                    deleteRegion(region)
                }
            }

            override fun onError(error: String) {
                println("Region: error getting list of maps for deleting extras: " + error)
            }
        })
    }

    public fun deleteRegion(region: OfflineRegion) {
        // Settings are decoded once, before the delete call, and the name is reused in both log
        // lines.
        var settings = region.settings
        region.delete(object : OfflineRegionDeleteCallback {
            override fun onDelete() {
                println("Region deleted " + settings.name)
            }
            override fun onError(error: String) {
                println("Region: Error deleting " + settings.name)
            }}
        )
    }

    public fun downloadAreaTooLarge(bounds: LatLngBounds):Boolean  {
       // For example, an estimate of 1,500 tiles over zooms 0 to 14 is above 1,200, so that area
       // is refused.
       return bounds.estimateTileCount(0, OFFLINE_MAP_DOWNLOAD_ZOOM_LEVEL) >
               MAXIMUM_TILE_COUNT
    }

    public fun updateProgress(progressPercentage: Int, mapboxMap: MapboxMap, context: Context) {

        // A progress value of exactly 1 leaves the boxes untouched; any other value redraws them.
        // Without downloadBounds nothing is drawn.
        if (progressPercentage != 1) {
            downloadBounds?.let {
                // The green box grows east from the west edge in steps of one hundredth of the
                // longitude span. Bounds from −122 to −121 at 40 percent put the moving edge at
                // −121.6.
                var progressBoxLongSpan = it.northEast.longitude - it.northWest.longitude
                var progressBoxLongStep = progressBoxLongSpan.absoluteValue/100
                var progressBoxLongEast = it.southWest.longitude + progressPercentage * progressBoxLongStep
                var progressBoxNE = LatLng(it.northEast.latitude  , progressBoxLongEast)
                var progressBoxSE = LatLng(it.southWest.latitude  , progressBoxLongEast)
                var coordinates = ArrayList<LatLng>()
                coordinates.add(progressBoxNE)
                coordinates.add(progressBoxSE)
                coordinates.add(it.southWest)
                coordinates.add(it.northWest)
                coordinates.add(progressBoxNE)
                // Later calls only move the existing green polygon's points. The translucent white
                // background is created once, together with it, on the first call.
                if (downloadingNowProgressBox != null) {
                    downloadingNowProgressBox!!.points = coordinates
                } else {
                    var backgroundCoordinates = ArrayList<LatLng>()
                    backgroundCoordinates.add(it.northEast)
                    backgroundCoordinates.add(it.southEast)
                    backgroundCoordinates.add(it.southWest)
                    backgroundCoordinates.add(it.northWest)
                    backgroundCoordinates.add(progressBoxNE)
                    var backgroundColor = ContextCompat.getColor(
                        context, R.color.cairnWhite)
                    downloadingNowBackgroundBox = mapboxMap.addPolygon(
                        PolygonOptions()
                            .addAll(backgroundCoordinates)
                            .alpha(0.3f)
                            .strokeColor(backgroundColor)
                            .fillColor(backgroundColor)
                    )
                    var progressColor = ContextCompat.getColor(
                        context,R.color.cairnGreen)
                    downloadingNowProgressBox = mapboxMap.addPolygon(
                        PolygonOptions()
                            .addAll(coordinates)
                            .alpha(0.5f)
                            .fillColor(progressColor)
                    )
                }
            }
        }
    }

    public fun listAllOfflineMaps() {
        println("****************** OFFLINE MAPS ***********************")
        // Only prints each region's name and bounds to standard output; no state changes.
        offlineManager?.listOfflineRegions(object : ListOfflineRegionsCallback {
            override fun onList(regions: Array<OfflineRegion>) {
                for (region in regions) {
                    var settings = region.settings
                    println(
                        "Region name: " + settings.name + ", " + settings.bounds.toString() + " "
                    )
                }
            }

            override fun onError(error: String) {
                println("Region: error listing download regions: " + error)
            }
        })
    }

    public fun deleteAllOfflineMaps() {
        println("****************** DELETING OFFLINE MAPS ***********************")
        // Deletes every listed region, including one being downloaded, but leaves the cached lists
        // and drawn polygons in place until the next refresh.
        offlineManager?.listOfflineRegions(object : ListOfflineRegionsCallback {
            override fun onList(regions: Array<OfflineRegion>) {
                for (region in regions) {
                    var settings = region.settings
                    // The name is copied before delete so each callback logs the region it belongs
                    // to.
                    var nameToPassThrough = settings.name
                    region.delete(object : OfflineRegionDeleteCallback {
                        override fun onDelete() {
                            println("Region deleted " + nameToPassThrough)
                        }
                        override fun onError(error: String) {
                            println("Region: Error deleting " + nameToPassThrough)
                        }}
                    )


                }
            }

            override fun onError(error: String) {
                println("Region: error listing download regions: " + error)
            }
        })
    }

    public fun startOfflineMapDownload(
        waypoint: Waypoint,
        bounds: LatLngBounds,
        context: Context
    ): Boolean {
        // The checks run in order, and each failure shows one alert and returns false: area
        // already inside a stored map, a download already active, too many tiles.
        val canBeDownloaded =  !areaAlreadyDownloaded(bounds)
        if (!canBeDownloaded) {
            showAlert(R.string.error_download_map_already_downloaded_title,
                R.string.error_download_map_already_downloaded,
                context
            )
            return false
        }



        // Shows the airplane-mode or no-internet alert when offline. Its result is not checked, so
        // the checks below still run.
        hasInternetConnection(context)

        // abort download if already downloading
        if (activelyDownloading) {
            if (context.hasInternet) {
                showAlert(R.string.error_download_map_active_already_title,
                   R.string.error_download_map_active_already,
                   context
                )
            } else {
                showAlert(R.string.error_download_map_active_already_title,
                    R.string.error_download_map_active_already_no_internet,
                    context
                )
            }
            return false
        }

        // show alert if tiles to download exceed maximum
        val tooLargeMap = downloadAreaTooLarge(bounds)

        if (tooLargeMap) {
            showAlert(R.string.error_download_map_area_too_large_title,
                R.string.error_download_map_area_too_large,
                context
            )
            return false
        }

        // Stored before the plugin starts so updateProgress has bounds to draw the progress box
        // over.
        downloadLocation = waypoint
        downloadBounds = bounds

        // Create offline definition using the current
        // style and the given boundaries
        var minimumZoom = 0.0
        // Same zoom range of 0 to 14 that downloadAreaTooLarge estimated, so the tile check
        // matches what is fetched.
        var maximumZoom = OFFLINE_MAP_DOWNLOAD_ZOOM_LEVEL.toDouble()
        val currentTopoVersion = MapVersion.currentTopo
        val metadata: ByteArray?
        val definition = OfflineTilePyramidRegionDefinition(
            currentTopoVersion.toStyleUri(context),
            bounds,
            minimumZoom,
            maximumZoom,
            context.getResources().getDisplayMetrics().density
        )

        // The event is logged once the request has passed every check, before the metadata is
        // encoded.
        context.cyvoDor.logEvent("DownloadedMap", currentTopoVersion.value.toString())

        // Encode the region name, bounds and map version as region metadata
        metadata = try {
            // A waypoint without a name is stored with an empty name, while the plugin's region
            // name and notification text receive the raw name.
            val regionName = waypoint.name ?: ""
            val regionSettings = RegionSettings(regionName, bounds, currentTopoVersion.value)
            regionSettings.toMetadata()
        } catch (exception: Exception) {
            println("Region: Failed to encode metadata: $exception")
            null
        }

        // The download starts only when the metadata encoded. Its notification uses the app icon
        // and returns to MainActivity.
        if (metadata != null) {
            val notificationOptions = NotificationOptions.builder(context)
                .smallIconRes(R.drawable.cairn_logo_icon)
                    .contentText(waypoint.name)
                    .returnActivity(MainActivity::class.java.name)
                .build()

            offlineDownload = OfflineDownloadOptions.builder().definition(definition)
                .metadata(metadata)
                .regionName(waypoint.name)
                .notificationOptions(notificationOptions)
                .build()
            OfflinePlugin.getInstance(context).startDownload(offlineDownload)
        }
        return true
    }

    public fun getLatestMapVerision(maps: List<OfflineMap>): MapVersion? {
        // Takes the highest version by value; an empty list gives null.
        return maps.map {it.mapVersion}.sortedBy { it.value }.lastOrNull()
    }

    public fun getLatestDownloadedMapVersion(
        context: Context,
        callback: (MapVersion?) -> Unit
    ) {
        // The callback runs only when updatedOfflineRegions is true and at least one map is
        // stored; otherwise it is not called at all.
        if (updatedOfflineRegions && downloadedMapRegions.size > 0) {
            callback(getLatestMapVerision(downloadedMapRegions))
            return
        }
    }

    public fun updateDownloadedMapBoxes(
        mapboxMap: MapboxMap,
        context: Context
    ) {
        // Passes a no-op callback rather than null, so the version list is still gathered.
        updateDownloadedMapBoxesWithCallback(mapboxMap, context) { }
    }

    public fun updateDownloadedMapBoxesWithCallback(
        mapboxMap: MapboxMap,
        context: Context,
        callback: ((List<MapVersion>) -> Unit)? = null
    ) {

        // Outlines and cached maps are cleared before listing, so both are rebuilt only from the
        // status callbacks below.
        for (map in downloadedMapPolygons) {
            mapboxMap.removePolygon(map)
        }

        downloadedMapPolygons.clear()
        downloadedMapRegions.clear()

        offlineManager?.listOfflineRegions(object : ListOfflineRegionsCallback {
            override fun onList(regions: Array<OfflineRegion>) {
                var mapsToListNumber = regions.size
                // Any successful listing resets the active-download state and progress boxes. A
                // region still downloading sets them again through setUpActivelyLoadingRegion.
                activelyDownloading = false
                activelyDownloadingRegion = null
                removeProgressIndicators(mapboxMap)
                var maps = mutableListOf<MapVersion>()
                // Walks backwards from the last region over at most five. With 7 regions it visits
                // indices 6 to 2; with 3 regions it visits 2 to 0.
                while (mapsToListNumber > regions.size - MAX_OFFLINE_MAPS &&
                    mapsToListNumber > 0) {

                    mapsToListNumber = mapsToListNumber - 1
                    var region = regions.get(mapsToListNumber)
                    if (callback != null) {
                        var settings = region.settings
                        // Versions come from metadata, not from status results, so the callback
                        // gets them even for regions that are incomplete.
                        maps.add(MapVersion.fromIntValidated(settings.mapVersion))
                    }
                    region.getStatus(object : OfflineRegionStatusCallback {
                        override fun onStatus(status: OfflineRegionStatus) {
                            if (status.isComplete) {
                                // draw all complete regions
                                drawPolygon(region, mapboxMap, context)
                                storeOfflineMap(region, status)
                            } else if (
                                status.downloadState != OfflineRegion.STATE_ACTIVE &&
                                !region.isDeliveringInactiveMessages) {
                                promptResumeMapDownload(region, mapboxMap, context)
                            } else {
                                setUpActivelyLoadingRegion(
                                    region, status, mapboxMap, context)
                            }
                        }
                        override fun onError(error: String) {}
                    })
                }
                // Runs once per successful listing, with an empty list when there are no regions.
                // On a listing error it is never called.
                callback?.invoke(maps)
            }

            override fun onError(error: String) {
                println("Region: error getting list of maps: " + error)
            }
        })
    }

    public fun setUpActivelyLoadingRegion(
        region: OfflineRegion,
        status: OfflineRegionStatus,
        mapboxMap: MapboxMap,
        context: Context
    ) {
        activelyDownloading = true
        activelyDownloadingRegion = region
        // The cast matches the tile pyramid definition that every download method here builds.
        var definition = region.definition as OfflineTilePyramidRegionDefinition
        downloadBounds = definition.bounds
        // The percent is truncated to an integer, so 150 of 600 resources gives 25; a negative
        // required count gives 0.
        var percentageProgress = if (status.requiredResourceCount >= 0)
            (100.0 * status.completedResourceCount / status.requiredResourceCount).toInt()
        else 0
        updateProgress(percentageProgress, mapboxMap, context)
    }

    public fun drawPolygon(
        region: OfflineRegion,
        mapboxMap: MapboxMap,
        context: Context
    ) {
        var settings = region.settings
        // The ring runs NE, SE, SW, NW and back to NE under these variable names as they stand.
        // The transparent fill leaves the map beneath visible.
        val north = settings.bounds.northEast
        val south = settings.bounds.southEast
        val east = settings.bounds.southWest
        val west = settings.bounds.northWest
        val coordinates = ArrayList<LatLng>()
        coordinates.add(north)
        coordinates.add(south)
        coordinates.add(east)
        coordinates.add(west)
        coordinates.add(north)
        var clearColor = ContextCompat.getColor(
            context, android.R.color.transparent)

        val drawPolygon = mapboxMap.addPolygon(
            PolygonOptions()
                .addAll(coordinates)
                .fillColor(clearColor)
        )
        downloadedMapPolygons.add(drawPolygon)
    }

    public fun storeOfflineMap(region: OfflineRegion, status: OfflineRegionStatus) {
        val settings = region.settings
        // byteCount is filled with the status's completed resource count.
        var storedRegion = OfflineMap(
            settings.name,
            status.completedResourceCount,
            settings.bounds,
            MapVersion.fromIntValidated(settings.mapVersion)
        )
        downloadedMapRegions.add(storedRegion)
    }

    public fun getOverlappingOfflineMapVersion(mapBounds: LatLngBounds): MapVersion? {
        // Keeps only stored maps whose bounds contain the given bounds and returns the highest
        // version by toInt, or null when none match.
        var mapVersions = downloadedMapRegions
            .filter{ it.contains(mapBounds) }
            .map{ it.mapVersion }.sortedBy { it.toInt() }

        if (mapVersions.size >= 1) {
            var lastVersion = mapVersions.last()
            // log event if has not done so already for this version
            if (!loggedDownloadVersions.contains(lastVersion)) {
                loggedDownloadVersions.add(lastVersion)
                this.theContext.cyvoDor.logEvent(
                    "ViewDownloadedMap",
                    lastVersion.value.toString()
                )
            }

            return lastVersion
        } else {
            return null
        }
    }

    public fun removeProgressIndicators(mapboxMap: MapboxMap) {
        println("removing progress indicators")
        // Removes the pair only when both exist. Both are nulled together so the next
        // updateProgress creates them again.
        if (downloadingNowBackgroundBox != null &&
            downloadingNowProgressBox != null) {
            mapboxMap.removePolygon(downloadingNowBackgroundBox!!)
            mapboxMap.removePolygon(downloadingNowProgressBox!!)
            downloadingNowProgressBox = null
            downloadingNowBackgroundBox = null
        }
    }

    public fun hasInternetConnection(context: Context): Boolean {
        // Offline with airplane mode on gives the airplane title; offline otherwise gives the
        // no-internet title; online shows nothing. The return value reads hasInternet again.
        if (context.airplaneModeOn &&
            !context.hasInternet) {
            showAlert(R.string.error_airplane_mode_title,
               R.string.error_no_internet_map_download,
               context
            )
        } else if (!context.hasInternet) {
            showAlert(R.string.error_no_internet_title,
              R.string.error_no_internet_map_download,
              context
            )
        }
        return context.hasInternet
    }

    public fun showAlert(errorTitle: Int, errorMessage: Int, context: Context) {
        // A one-button dialog: OK cancels it, and the second and third button rows of the shared
        // layout are hidden.
        var dialog = Dialog(context)
        dialog.setContentView(R.layout.cairn_alert_layout)
        dialog.findViewById<TextView>(R.id.title).setText(errorTitle)
        dialog.findViewById<TextView>(R.id.message).setText(errorMessage)
        dialog.findViewById<Button>(R.id.button1).setText(R.string.dialog_OK)
        dialog.findViewById<Button>(R.id.button1).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View?) {
                    dialog.cancel()
                }
            })
        dialog.findViewById<LinearLayout>(R.id.button2Layout).visibility = View.GONE
        dialog.findViewById<LinearLayout>(R.id.button3Layout).visibility = View.GONE
        dialog.show()
    }


    public fun promptResumeMapDownload(
        region: OfflineRegion,
        mapboxMap: MapboxMap,
        context: Context
    ) {

        // Without internet it returns with no prompt and leaves the region as it is, so a later
        // refresh can prompt again.
        if (!context.hasInternet) {
            return
        }

        val dialog = Dialog(context)
        dialog.setContentView(R.layout.cairn_alert_layout)
        dialog.findViewById<TextView>(R.id.title).setText(R.string.resume_download_map_prompt_title)
        // The region name from metadata fills the place key of the prompt string.
        val message = Phrase.from(context.resources, R.string.resume_download_map_prompt)
            .put("place", region.settings.name)
            .format().toString()
        dialog.findViewById<TextView>(R.id.message).text = message

        dialog.findViewById<Button>(R.id.button1).setText(R.string.dialog_DOWNLOAD)
        dialog.findViewById<Button>(R.id.button1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                resumeMapDownload(region, context)
                // After resuming, the camera eases over 1000 ms to the region bounds, with padding
                // scaled from 240 on every side.
                var padding = context.cyvoDor.scalePadding(240, context)
                var loadingBounds = region.settings.bounds
                mapboxMap.easeCamera(
                    CameraUpdateFactory.newLatLngBounds(loadingBounds, padding, padding, padding, padding),
                    1000, null
                )
                dialog.dismiss()
            }
        })
        dialog.findViewById<Button>(R.id.button2).setText(R.string.dialog_NO_THANKS)
        dialog.findViewById<Button>(R.id.button2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Declining deletes the incomplete region.
                deleteRegion(region)
                dialog.dismiss()
            }
        })
        dialog.findViewById<LinearLayout>(R.id.button3Layout).visibility = View.GONE
        dialog.show()
    }

    public fun resumeMapDownload(region: OfflineRegion, context: Context) {

        hasInternetConnection(context)
        // Cleared because a resumed download has no waypoint, only the name kept in its metadata.
        downloadLocation = null
        var settings = region.settings
        downloadBounds = settings.bounds

        // Build offline map definition

        var minimumZoom = 0.0
        var maximumZoom = OFFLINE_MAP_DOWNLOAD_ZOOM_LEVEL.toDouble()
        val currentTopoVersion = MapVersion.currentTopo
        val definition = OfflineTilePyramidRegionDefinition(
            currentTopoVersion.toStyleUri(context),
            downloadBounds,
            minimumZoom,
            maximumZoom,
            context.getResources().getDisplayMetrics().density
        )


        // A region without metadata is left alone. Otherwise a new download starts from the old
        // metadata with the current topo style, and then the old region is deleted, so the partial
        // region is replaced rather than continued.
        if (region.metadata != null) {
            val notificationOptions = NotificationOptions.builder(context)
                .smallIconRes(R.drawable.mapbox_logo_icon)
                .contentText(settings.name)
                .returnActivity(MainActivity::class.java.name)
                .build()

            offlineDownload = OfflineDownloadOptions.builder()
                .definition(definition)
                .regionName(settings.name)
                .metadata(region.metadata)
                .notificationOptions(notificationOptions)
                .build()
            OfflinePlugin.getInstance(context).startDownload(offlineDownload)
            deleteRegion(region)
        }
    }

    fun getListOfMaps(callback: (Array<OfflineRegion>?, String?) -> Unit) {

        // On error the callback gets an empty array plus the message; on success the error is
        // null.
        offlineManager?.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>) {
                callback(offlineRegions, null)
            }

            override fun onError(error: String) {
                callback(arrayOf(), error)
                println("Region: error listing download regions: " + error)
            }
        })
    }

    fun getStatus(
        region: OfflineRegion,
        callback: (OfflineRegionStatus?, String?) -> Unit) {
        // Exactly one of status and error is non-null in each callback call.
        region.getStatus(object: OfflineRegion.OfflineRegionStatusCallback {
            override fun onStatus(status: OfflineRegionStatus) {
                callback(status, null)
            }

            override fun onError(error: String) {
                callback(null, error)
                println("Region: getting status: " + error)
            }

        })
    }

    public fun deleteOfflineRegion(
        region: OfflineRegion,
        context: Context,
        callback: (Boolean, String?) -> Unit
    ) {
        // The callback reports false with the error when the delete fails or when no options could
        // be built. It reports true once cancel has been requested from the plugin.
        region.delete(object: OfflineRegion.OfflineRegionDeleteCallback {
            override fun onDelete() {
                // Saved options belong to the last download started, so options are rebuilt from
                // the region settings so the plugin has something to cancel.
                offlineDownload = null
                if (offlineDownload == null) {
                    val notificationOptions = NotificationOptions.builder(context)
                        .smallIconRes(R.drawable.mapbox_logo_icon)
                        .contentText("deleting downloaded map")
                        .returnActivity(MainActivity::class.java.name)
                        .build()
                    var settings = region.settings
                    // Overwrites downloadBounds, which updateProgress also reads for the progress
                    // box.
                    downloadBounds = settings.bounds

                    // Build offline map definition
                    var minimumZoom = 0.0
                    var maximumZoom = OFFLINE_MAP_DOWNLOAD_ZOOM_LEVEL.toDouble()
                    val currentTopoVersion = MapVersion.currentTopo
                    val definition = OfflineTilePyramidRegionDefinition(
                        currentTopoVersion.toStyleUri(context),
                        downloadBounds,
                        minimumZoom,
                        maximumZoom,
                        context.getResources().getDisplayMetrics().density
                    )

                    val metadata = try {
                        // Re-encodes the region's own settings, so the rebuilt options carry its
                        // name, bounds and version.
                        settings.toMetadata()
                    } catch (exception: Exception) {
                        println("Region: Failed to encode metadata: $exception")
                        null
                    }

                    if (metadata != null){
                        offlineDownload = OfflineDownloadOptions.builder()
                            .definition(definition)
                            .metadata(metadata)
                            .regionName(settings.name)
                            .notificationOptions(notificationOptions)
                            .build()
                    }
                }

                if (offlineDownload == null) {
                    callback(false, "Could not create offline download settings")
                } else {
                    OfflinePlugin.getInstance(theContext).cancelDownload(offlineDownload)
                    callback(true, null)
                }
            }

            override fun onError(error: String) {
                callback(false, error)

            }
        })
    }
}
