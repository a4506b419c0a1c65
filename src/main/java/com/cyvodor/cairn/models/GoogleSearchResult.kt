/*
 * Turns a Places autocomplete prediction into a search result. The two display lines come straight
 * from the prediction's text. getWaypoint fetches the place's coordinates and viewport
 * asynchronously and reports a Waypoint through a callback. placeToLatLng converts the Places
 * coordinate type to the Mapbox LatLng that the Waypoint is built from.
 */
package com.cyvodor.cairn.models

import com.cyvodor.cairn.MainActivity
import com.cyvodor.cairn.database.model.Waypoint
import com.cyvodor.cairn.database.model.WaypointFrom
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds

class GoogleSearchResult(val prediction: AutocompletePrediction) : SearchResult {

    /**
     * Returns null when the fetched place has no coordinates, and getWaypoint then builds no
     * waypoint.
     */
    private fun placeToLatLng(place: Place): LatLng? {

        if (place.latLng != null)
            return LatLng(
                place.latLng!!.latitude,
                place.latLng!!.longitude
            )
        else
            return null
    }

    override fun getWaypoint(callback: (waypoint: Waypoint?, error: Exception?) -> Unit) {

        val placeId = prediction.placeId
        val placeFields: List<Place.Field> = listOf(
            Place.Field.LAT_LNG,
            Place.Field.ID,
            Place.Field.VIEWPORT
        )
        // Only the coordinates, id and viewport are requested, and the session token from
        // getAndExpireActiveToken ties this fetch to the autocomplete session. If placesClient is
        // null, no request is sent and the callback is never called.
        val request = FetchPlaceRequest.builder(placeId, placeFields)
            .setSessionToken(MainActivity.placesSessionManager.getAndExpireActiveToken())
            .build()

        MainActivity.placesClient?.fetchPlace(request)
            ?.addOnSuccessListener { response: FetchPlaceResponse ->
                var wp: Waypoint? = null
                var e: Exception? = null
                // The callback gets (waypoint, null) on success and (null, null) when the
                // coordinates or id are missing. It gets (null, exception) when building the
                // waypoint throws, and that exception is also recorded in Crashlytics.
                try {
                    val place = response.place
                    val latLng = placeToLatLng(place)
                    if (latLng != null && place.id != null) {
                        // Stays null unless the viewport's diagonalDistance exceeds 1700, and a
                        // place with no viewport also gets null bounds.
                        var latLngBounds: LatLngBounds? = null
                        // only keep the viewport for large places
                        place.viewport?.let { b ->
                            if (b.diagonalDistance() > 1700) {
                                latLngBounds = b.toLatLngBounds()
                            }
                        }

                        wp = WaypointFrom.namePlaceAndRegion(
                            prediction.getPrimaryText(null).toString(),
                            prediction.getSecondaryText(null).toString(),
                            latLng,
                            latLngBounds
                        )
                    }
                } catch (ex: Exception) {
                    e = ex
                    FirebaseCrashlytics.getInstance().recordException(ex)
                }
                callback(wp, e)
            }
            ?.addOnFailureListener { exception: Exception ->
                callback(null, exception)
            }
    }

    /**
     * Passing null as the style returns the text without any highlighting of the matched
     * characters.
     */
    override val firstLine: String get() {
        return prediction.getPrimaryText(null).toString()
    }

    override val secondLine: String get() {
        return prediction.getSecondaryText(null).toString()
    }

    override val pointType: String? get() {
        return null
    }
}
