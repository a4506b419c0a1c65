/*
 * Once the map is ready and its style has loaded, activates the map's location component with
 * default options. It turns tracking mode off through the activity, makes the component visible
 * and then starts the activity's own location engine.
 */
package com.cyvodor.cairn

import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style

internal class EnableLocationLayerCallback(
        private val activity: MainActivity
) : OnMapReadyCallback {

    override fun onMapReady(mapboxMap: MapboxMap) {
        mapboxMap.getStyle(Style.OnStyleLoaded { style ->
            val customLocationComponentOptions = LocationComponentOptions.builder(activity)
                    .build()

            // The built-in location engine is switched off, so the component moves only when
            // locations are pushed to it.
            val locationComponentActivationOptions =
                    LocationComponentActivationOptions.builder(activity, style)
                            .locationComponentOptions(customLocationComponentOptions)
                            .useDefaultLocationEngine(false)
                            .build()

            with(mapboxMap.locationComponent) {
                activateLocationComponent(locationComponentActivationOptions)
                activity.updateLocationComponentOptions(trackMode = false)

                // Enable to make component visible
                isLocationComponentEnabled = true
            }

            activity.enableLocationEngine()
        })
    }
}
