package com.cyvodor.cairn.api2

import com.cyvodor.cairn.api.CairnAPI
import com.google.gson.annotations.SerializedName

/**
 * Data object for requests to check in.
 */
data class CheckInCairnRequest(
    @SerializedName("c") val cairnId: String,
    @SerializedName("d") val deviceId: String,
    @SerializedName("sendsms") val sendSMS: Boolean = false,
    @SerializedName("overdueonly") val overdueOnly: Boolean = false,
    @SerializedName("lt") val checkInLatitude: String = "",
    @SerializedName("lg") val checkInLongitude: String = "",
    @SerializedName("v") val apiVersion: String = CairnAPI.API_VERSION
)
