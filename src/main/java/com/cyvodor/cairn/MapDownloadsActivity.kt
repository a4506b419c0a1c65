/*
 * Lists the offline map regions kept on the device, showing download progress or stored size for
 * each row, and lets the user open a region in MainActivity or delete it. onCreate sets up Mapbox,
 * the toolbar and the list, fills the list and then gets the offline plugin. onStart and onStop
 * attach and detach this activity as the plugin's download listener. loadListOfMaps rebuilds
 * `regions`, which onProgress and onClickDeleteButton scan to find a row through the views stored
 * on each item. A finished or cancelled download, or a successful delete, reloads the whole list.
 */
package com.cyvodor.cairn

import android.content.Intent
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvodor.cairn.util.cyvoDor
import com.cyvodor.cairn.util.useNoSelectAdapter
import com.google.gson.Gson
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import com.mapbox.mapboxsdk.plugins.offline.model.OfflineDownloadOptions
import com.mapbox.mapboxsdk.plugins.offline.offline.OfflineDownloadChangeListener
import com.mapbox.mapboxsdk.plugins.offline.offline.OfflinePlugin
import java.util.Locale

class MapDownloadsActivity : AppCompatActivity(), OfflineDownloadChangeListener {
    /**
     * Stays null until the end of onCreate; onStart runs after onCreate, so the listener is
     * registered once the plugin is set.
     */
    private var offlinePlugin: OfflinePlugin? = null
    /**
     * Replaced on every load, so any row index from the adapter refers to the list built by the
     * latest loadListOfMaps call.
     */
    var regions: List<MapDownloadItem> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = this
        // Mapbox is set up with the access token before the layout is inflated and before
        // OfflinePlugin.getInstance is called.
        Mapbox.getInstance(ctx, getString(R.string.mapbox_access_token))

        setContentView(R.layout.activity_map_downloads)

        val myToolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.primary_toolbar)
        setSupportActionBar(myToolbar)
        // Get a support ActionBar corresponding to this toolbar
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }

        this.window.statusBarColor = ContextCompat.getColor(ctx, R.color.cairnStatusBarGreen)

        findViewById<RecyclerView>(R.id.mapDownloadsRecyclerView)
            .layoutManager = LinearLayoutManager(ctx)


        val bottomLabel = findViewById<TextView>(R.id.bottomLabel)
        // The number in this label is the same MAX_OFFLINE_MAPS limit that caps how many regions
        // loadListOfMaps shows.
        bottomLabel.text = getString(R.string.download_maps_we_store_1) + " " + this.cyvoDor.offlineMapsManager.MAX_OFFLINE_MAPS.toString() + " " + getString(R.string.download_maps_we_store_2)

        loadListOfMaps()

        offlinePlugin = OfflinePlugin.getInstance(ctx)
    }

    override fun onStart() {
        super.onStart()
        // Paired with the removal in onStop, so download callbacks reach this activity only while
        // it is started.
        offlinePlugin?.addOfflineDownloadStateChangeListener(this)
    }

    override fun onStop() {
        super.onStop()
        offlinePlugin?.removeOfflineDownloadStateChangeListener(this)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow acts like the back button and returns to the previous screen.
        onBackPressed()
        return true
    }
    // OfflineDownloadChangeListener methods

    override fun onCreate(offlineDownload: OfflineDownloadOptions) {
    }

    override fun onSuccess(offlineDownload: OfflineDownloadOptions) {
        println("offline maps: download complete")

        // Reloading rebuilds the rows, so the finished region shows its stored size instead of its
        // progress bar.
        loadListOfMaps()
    }

    override fun onCancel(offlineDownload: OfflineDownloadOptions) {
        loadListOfMaps()
    }

    override fun onError(offlineDownload: OfflineDownloadOptions, error: String, message: String) {
    }

    override fun onProgress(offlineDownload: OfflineDownloadOptions, progress: Int) {
        // The callback's offlineDownload is not used to pick a row; every item with an
        // activelyDownloadingView gets this same progress value.
        for (region in regions) {

            val theView = region.activelyDownloadingView
            if (theView != null) {
                // Set the progress
                val progressText = theView.findViewById<TextView>(R.id.mapSize)
                if (progressText != null) {
                    progressText.visibility = View.INVISIBLE
                }
                val constraintLayout = theView.findViewById<ConstraintLayout>(R.id.progressBarView)
                constraintLayout.visibility = View.VISIBLE

                val theProgressBar = theView.findViewById<ProgressBar>(R.id.progressBar)
                theProgressBar.progress = progress

                val percent = theView.findViewById<TextView>(R.id.percent)
                percent.text = "" + progress + "%"

                // Set the text to cancel
                val deleteButton = theView.findViewById<TextView>(R.id.deleteButton)
                if (deleteButton != null) {
                    deleteButton.text = theView.context.getString(R.string.button_cancel).uppercase(Locale.getDefault())
                }
            }
        }
    }

    /**
     * Shows progress for a region that is still downloading. For example, 250 of 1000 resources
     * gives 250.0 * 100 / 1000 = 25, shown as "25%" with the button set to an uppercase cancel
     * label.
     */
    fun updateActiveMapInfo(itemView: View, status: OfflineRegionStatus) {
        val complete = status.completedResourceCount.toDouble()
        val required = status.requiredResourceCount

        // complete is a Double, so the division is done in floating point and toInt then
        // truncates: 333 of 1000 gives 33.3, shown as 33. A negative required count gives 0.
        val percentage = if (required >= 0) {
            (complete * 100 / required).toInt()
        } else {
            0
        }

        // Set the progress
        val progressText = itemView.findViewById<TextView>(R.id.mapSize)
        if (progressText != null) {
            progressText.visibility = View.INVISIBLE
        }
        val constraintLayout = itemView.findViewById<ConstraintLayout>(R.id.progressBarView)
        constraintLayout.visibility = View.VISIBLE

        val theProgressBar = itemView.findViewById<ProgressBar>(R.id.progressBar)
        theProgressBar.progress = percentage

        val percent = itemView.findViewById<TextView>(R.id.percent)
        percent.text = "" + percentage + "%"

        // Set the text to cancel
        val deleteButton = itemView.findViewById<TextView>(R.id.deleteButton)
        if (deleteButton != null) {
            deleteButton.text = itemView.context.getString(R.string.button_cancel).uppercase(Locale.getDefault())
        }
    }

    /**
     * Switches a row to its finished state: the size text shows, the progress area hides, and the
     * button reads delete, not uppercased as the cancel label is.
     */
    fun updateCompletedMapInfo(itemView: View, status: OfflineRegionStatus) {
        // It's already downloaded. Set the size
        // Hide the progress
        val progressText = itemView.findViewById<TextView>(R.id.mapSize)
        if (progressText != null) {
            progressText.visibility = View.VISIBLE
        }
        val constraintLayout = itemView.findViewById<ConstraintLayout>(R.id.progressBarView)
        constraintLayout.visibility = View.INVISIBLE

        // Turns the completed byte count into a short readable size for the row's size text.
        val completedSizeFormatted = Formatter.formatShortFileSize(itemView.context, status.completedResourceSize)

        val theText = itemView.findViewById<TextView>(R.id.mapSize)
        if (theText != null) {
            theText.text = completedSizeFormatted
        }

        // Set the text
        val deleteButton = itemView.findViewById<TextView>(R.id.deleteButton)
        if (deleteButton != null) {
            deleteButton.text = itemView.context.getString(R.string.button_delete)
        }
    }

    /**
     * The manager returns its result through a callback. This runs on create, after a finished or
     * cancelled download, and after a successful delete.
     */
    fun loadListOfMaps() {
        this.cyvoDor.offlineMapsManager.getListOfMaps { maps, error ->
            if (error != null) {
                println("Error loading list of maps")
            } else {
                // The `!!` relies on maps being non-null whenever error is null. An empty list
                // shows the no-maps panel and never sets the bottom label visible.
                if (maps!!.size == 0) {
                    findViewById<ConstraintLayout>(R.id.noMapsToShow).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.listOfMaps).visibility = View.INVISIBLE
                    findViewById<ProgressBar>(R.id.spinner).visibility = View.INVISIBLE
                } else {
                    findViewById<ConstraintLayout>(R.id.noMapsToShow).visibility = View.INVISIBLE
                    findViewById<ConstraintLayout>(R.id.listOfMaps).visibility = View.VISIBLE

                    // Reversing before take keeps the last MAX_OFFLINE_MAPS entries in reverse
                    // order, e.g. [A, B, C, D] with a limit of 3 becomes [D, C, B]. Each region
                    // gets a new MapDownloadItem, so views stored on the old items are no longer
                    // scanned.
                    this.regions = maps.reversed().take(this.cyvoDor.offlineMapsManager.MAX_OFFLINE_MAPS).map {
                        MapDownloadItem(it)
                    }

                    findViewById<ProgressBar>(R.id.spinner).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.bottomLabel).visibility = View.VISIBLE

                    // A tap serialises the region's bounds to JSON with Gson and passes it to
                    // MainActivity under the MOVE_MAP extra.
                    findViewById<RecyclerView>(R.id.mapDownloadsRecyclerView).useNoSelectAdapter(this.regions,
                        onClick = { view, index ->
                            // Launch main activity and move to this map.
                            val currentRegion = this.regions[index]
                            val currentStyleDefinition = currentRegion.map.settings

                            val asJson = Gson().toJson(currentStyleDefinition.bounds)

                            val intent = Intent(this, MainActivity::class.java)
                            intent.putExtra("MOVE_MAP", asJson)
                            startActivity(intent)

                        })
                }
            }
        }
    }

    fun onClickSearchButton(view: View) {
        // Opens MainActivity with the value "search" under the START_SEARCH extra.
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("START_SEARCH", "search")
        startActivity(intent)
    }

    /**
     * One click handler serves every row's delete button. It finds the owning row by comparing the
     * clicked view to each item's theButton by equality.
     */
    fun onClickDeleteButton(view: View) {
        println("Clicking on the button. But we don't know which one.")

        for (item in regions) {
            if (item.theButton == view) {
                val region = item.theRegion

                if (region != null) {
                    // Show the spinner while deleting; hidden again once the delete finishes
                    val deleteSpinner = item.theDeleteSpinner
                    deleteSpinner?.visibility = View.VISIBLE
                    // The button is hidden while the delete runs, so the row shows only the
                    // spinner until the callback ends.
                    view.visibility = View.INVISIBLE

                    // On error the button is shown again; on success the list reloads and rebuilds
                    // the rows. In both cases the spinner is hidden afterwards.
                    this.cyvoDor.offlineMapsManager.deleteOfflineRegion(region, this) { isCurrentMapDeleted, error ->
                        if (error != null) {
                            // Set the delete button to visible again
                            view.visibility = View.VISIBLE
                        } else {
                            loadListOfMaps()
                        }

                        val theSpinner = item.theDeleteSpinner
                        theSpinner?.visibility = View.INVISIBLE


                    }

                }
            }
        }
    }

    companion object
}
