/*
 * Binds one offline map region to a row in the map downloads list. fillInView shows the region's
 * name and keeps references to the row, the region, the delete button and the spinner. It then
 * asks the offline maps manager for the region's status. When that answer arrives, an active
 * download shows a progress bar and a cancel label, and a complete one shows its size and a delete
 * label. Both update methods take the row view as a parameter rather than reading the stored
 * field.
 */
package com.cyvodor.cairn

import android.text.format.Formatter
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.cyvodor.cairn.util.cyvoDor
import com.cyvodor.cairn.util.SimpleFlexibleItem
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus

import java.util.Locale

/**
 * As a data class, equality and hashing come from the region alone; the mutable fields below take
 * no part in them.
 */
data class MapDownloadItem(val map: OfflineRegion) : SimpleFlexibleItem() {
    override fun getLayoutRes(): Int {
        return R.layout.layout_map_downloads
    }

    var view: View? = null
    var theRegion: OfflineRegion? = null
    var theButton: View? = null
    var theDeleteSpinner: View? = null
    var activelyDownloadingView: View? = null

    override fun fillInView(view: View) {
        val venueName = map.settings.name
        this.view = view
        theRegion = map
        theButton = view.findViewById<TextView>(R.id.deleteButton)
        theDeleteSpinner = view.findViewById<ProgressBar>(R.id.deleteSpinner)
        val mapNameTextView: TextView? = view.findViewById(R.id.mapName)
        mapNameTextView?.text = venueName

        // The status comes back in a callback. An error is only logged, and a status that is
        // neither active nor complete leaves the row unchanged. Active is checked first, so it
        // wins over complete.
        view.context.cyvoDor.offlineMapsManager.getStatus(region = map) { status, error ->
            if (error != null) {
                System.out.println("There was an error with offline map getStatus")
            } else if (status != null) {
                if (status.downloadState == OfflineRegion.STATE_ACTIVE) {
                    updateActiveMapInfo(view, status)
                    // Records which row is showing a download in progress.
                    activelyDownloadingView = view
                } else if (status?.isComplete == true) {
                    updateCompletedMapInfo(view, status)
                }
            }
        }
    }

    fun updateActiveMapInfo(view: View, status: OfflineRegionStatus) { // Calculate percentage
        val completed = status.completedResourceCount
        val total = status.requiredResourceCount
        val roundingAccuracy = 100
        // Example: 30 of 120 resources gives 100 * 30 / 120.0 = 25.0, shown as 25%.
        val percentage = if (total >= 0) {
            (roundingAccuracy * completed / total.toDouble()).toInt()
        } else {
            0
        }

        // Update views
        view.findViewById<TextView>(R.id.mapSize)?.visibility = View.INVISIBLE
        view.findViewById<ConstraintLayout>(R.id.progressBarView).visibility = View.VISIBLE
        view.findViewById<ProgressBar>(R.id.progressBar).progress = percentage
        view.findViewById<TextView>(R.id.percent).text = "$percentage%"
        val buttonText = view.context.getString(R.string.button_cancel)
        // The cancel label is upper-cased in the default locale, while the delete label in the
        // completed state is not.
        view.findViewById<TextView>(R.id.deleteButton)?.text = buttonText.toUpperCase(
            Locale.getDefault()
        )
    }

    fun updateCompletedMapInfo(view: View, status: OfflineRegionStatus) {
        // The size is the bytes downloaded so far, in the platform's short file-size form.
        val formattedSize = Formatter.formatShortFileSize(view.context, status.completedResourceSize)
        view.findViewById<TextView>(R.id.mapSize)?.visibility = View.VISIBLE
        view.findViewById<ConstraintLayout>(R.id.progressBarView).visibility = View.INVISIBLE
        view.findViewById<TextView>(R.id.mapSize)?.text = formattedSize
        view.findViewById<TextView>(R.id.deleteButton)?.text =
            view.context.getString(R.string.button_delete)
    }
}
