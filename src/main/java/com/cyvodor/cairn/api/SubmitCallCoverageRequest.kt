/*
 * Defines the JSON body for a coverage submission; Gson writes each property under its
 * @SerializedName key, so renaming a Kotlin property keeps the wire format, but editing an
 * annotation string changes it.
 */
package com.cyvodor.cairn.api

import com.google.gson.annotations.SerializedName

/**
 * Bundles the point samples, an optional ImOkRequest and CCCheckInRequest, and the device id;
 * apiVersion falls back to CairnAPI.API_VERSION when a caller leaves it out.
 */
data class SubmitCallCoverageRequest(
    @SerializedName("b")
    val coverageData: List<PointData>,
    @SerializedName("ok")
    val imOkRequest: ImOkRequest?,
    @SerializedName("checkin")
    val ccCheckInRequest: CCCheckInRequest?,
    @SerializedName("d")
    val deviceId: String,
    @SerializedName("v")
    val apiVersion: String = CairnAPI.API_VERSION
) {
    /**
     * One sample, with coordinates, accuracies and dates carried as strings; its "b" key holds
     * battery level and does not clash with the outer "b" list, since each sits in its own JSON
     * object.
     */
    data class PointData(
        @SerializedName("c")
        var cairnId: String,
        @SerializedName("lt")
        var latitude: String,
        @SerializedName("lg")
        var longitude: String,
        @SerializedName("a")
        var altitude: String,
        @SerializedName("ha")
        var horizontalAccuracy: String,
        @SerializedName("va")
        var verticalAccuracy: String,
        @SerializedName("ra")
        var recordedDate: String,
        @SerializedName("n")
        var network: String ?= null,
        @SerializedName("l")
        var locationName: String ?= null,
        @SerializedName("b")
        var batteryLevelPercent: String ?= null,
        @SerializedName("w")
        var wifi: Int? = null,
        @SerializedName("s")
        var signalStrength: Int? = null,
        @SerializedName("sa")
        var submittedAt: String ?= null
    )
}
