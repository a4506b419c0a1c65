/*
 * Gson-mapped holder of per-leg timestamps and nested coordinate lists under the shown JSON keys.
 */
package com.cyvodor.cairn.models

import com.google.gson.annotations.SerializedName

import java.util.Date

data class TrackPoints(
    @SerializedName("leg_times") val legTimes: List<List<Date>>,
    @SerializedName("coordinates") val coordinates: List<List<List<Double>>>
)
