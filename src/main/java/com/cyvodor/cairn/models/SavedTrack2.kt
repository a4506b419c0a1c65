/*
 * Mutable track record that holds a list of map coordinates, summary counters and a generated ID,
 * and exposes its stored millisecond timestamp as a Calendar through startDate.
 */
package com.cyvodor.cairn.models

import com.cyvodor.cairn.util.UUID2
import com.mapbox.mapboxsdk.geometry.LatLng
import java.util.Calendar

data class SavedTrack2(
    var points: List<LatLng> = emptyList(),
    var startDateMs: Long = 0,
    var name: String = "",
    var distance: Long = 0,
    var elevGain: Long = 0,
    var elevLoss: Long = 0,
    var state: Long = 0,
    var activityType: Long = 0,
    var trackID: String= UUID2.randomLongUUID(),
) {

    var startDate: Calendar
        get() = Calendar.getInstance().apply { timeInMillis = startDateMs }
        set(value) {
            startDateMs = value.timeInMillis
        }
    /**
     * The no-argument constructor stamps the current time, while the primary constructor defaults
     * startDateMs to 0.
     */
    constructor() : this(
        emptyList(),
        Calendar.getInstance().timeInMillis,
        "",
        0,
        0,
        0,
        0,
        0,
        UUID2.randomLongUUID()
    )
}
