package com.cyvodor.cairn.api

import com.google.gson.annotations.SerializedName

/**
 * dt carries a display-ready date string, not a timestamp; the other keys follow the
 * SerializedName annotations.
 */
data class ImOkRequest(@SerializedName("c") val cairnId: String,
                       @SerializedName("dt") val friendlySendDate: String,
                       @SerializedName("m") val message: String,
                       @SerializedName("lt") val latitude: Double,
                       @SerializedName("lg") val longitude: Double)
