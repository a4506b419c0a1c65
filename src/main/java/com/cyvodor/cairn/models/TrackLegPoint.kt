/*
 * Room row for one GPS fix within a leg, linked through an indexed legId. Short Gson names keep
 * its JSON compact, and helpers turn it into map types, distances and a flat numeric list.
 */
package com.cyvodor.cairn.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.cyvodor.cairn.traildb.distanceBetween
import com.cyvodor.cairn.util.roundTo
import com.google.gson.annotations.SerializedName
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import java.util.Date

@Entity
data class TrackLegPoint(
        @ColumnInfo(index = true)
        @SerializedName("lid")
        val legId: Long,

        @SerializedName("lt")
        val latitude: Double,

        @SerializedName("lg")
        val longitude: Double,

        @SerializedName("elev")
        val elevation: Double,

        @SerializedName("ra")
        val time: Date,

        @SerializedName("ha")
        val accuracy: Double,

        @SerializedName("va")
        val verticalAccuracy: Double,

        @PrimaryKey(autoGenerate = true) var id: Long = 0L
) {

    fun distanceTo(other: TrackLegPoint): Double {
        return distanceBetween(latitude, longitude, other.latitude, other.longitude)
    }

    /**
     * Zero or negative verticalAccuracy counts as unknown, so only values in (0, 100] pass.
     */
    val isVerticallyAccurate: Boolean get() {
        return verticalAccuracy > 0.0 && verticalAccuracy <= 100.0
    }

    /**
     * Stricter band (0, 15], so every very accurate point is also accurate.
     */
    val isVerticallyVeryAccurate: Boolean get() {
        return verticalAccuracy > 0.0 && verticalAccuracy <= 15.0
    }

    fun asLatLng(): LatLng {
        return LatLng(latitude, longitude)
    }

    fun asPoint(): Point {
        // Mapbox Point takes longitude first, unlike LatLng.
        return Point.fromLngLat(longitude, latitude)
    }

    fun asCairnPoint(): CairnPoint {
        return CairnPoint(latitude, longitude, elevation, time)
    }

    // Returns a short list form of the point without legId or id
    fun asList(): List<Double>{
        // Readers depend on this order: longitude, latitude, elevation, time in epoch
        // milliseconds, horizontal accuracy, then vertical accuracy.
        return listOf(longitude.roundTo(6), latitude.roundTo(6), elevation.roundTo(1), time.time.toDouble(), accuracy.roundTo(1), verticalAccuracy.roundTo(1))
    }

}
