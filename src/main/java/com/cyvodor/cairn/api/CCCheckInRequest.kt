/*
 * Check-in payload with a cairn id and coordinates, serialized by Gson under short JSON keys.
 */
package com.cyvodor.cairn.api

import com.google.gson.annotations.SerializedName

data class CCCheckInRequest(@SerializedName("c") val cairnId: String,
                            @SerializedName("lt") val latitude: Double,
                            @SerializedName("lg") val longitude: Double)
