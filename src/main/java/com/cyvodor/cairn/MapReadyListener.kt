/*
 * Runs once the map is available. It hands the map to the activity, sets up its style and UI
 * settings, and attaches the click, long-click, camera-move and touch listeners that drive
 * selection and the download box. Each of those listeners receives this same instance, through
 * which it reaches the activity.
 */
package com.cyvodor.cairn

import android.view.View
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback

class MapReadyListener( val activity: MainActivity ) : OnMapReadyCallback {
    override fun onMapReady(mapboxMap: MapboxMap) {
        activity.mapboxMap = mapboxMap
        activity.setUpStyleHelper(mapboxMap);
        activity._refreshMapTypeWithMap(mapboxMap)
        mapboxMap.uiSettings.isRotateGesturesEnabled = false
        mapboxMap.uiSettings.setAttributionTintColor(ContextCompat.getColor( activity, R.color.cairnGreen));
        mapboxMap.addOnMapLongClickListener(MapLongClickListener(this, mapboxMap))

        mapboxMap.addOnMapClickListener(MapClickListener(this, mapboxMap))
        mapboxMap.addOnCameraMoveListener(CameraMoveListener(this, mapboxMap))
        val downloadDragListener: View.OnTouchListener? =
            DragDownloadBoxListener( this, mapboxMap )
        activity.findViewById<ConstraintLayout>(R.id.downloadMapResizeableBox).setOnTouchListener(downloadDragListener)

        // One DragHandleListener serves all four corner handles and tells them apart by comparing
        // the touched view.
        val dragHandleListener: View.OnTouchListener? = DragHandleListener(this, mapboxMap)
        for (handle in listOf( R.id.nwHandle, R.id.neHandle, R.id.swHandle, R.id.seHandle )) {
            activity.findViewById<ImageView>(handle).setOnTouchListener(dragHandleListener)
        }

        activity.initialOfflineDownloads.init(mapboxMap, activity)

        // The flag is cleared before the download starts, so a later map-ready call does not start
        // it again.
        if( activity.downloadDestinationMap ) {
            activity.downloadDestinationMap = false
            activity.startCairnDestinationMapDownload()
        }
    }

}
