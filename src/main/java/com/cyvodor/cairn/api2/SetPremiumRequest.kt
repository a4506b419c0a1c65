/*
 * Gson request body that serializes a single integer under the JSON key "value".
 */
package com.cyvodor.cairn.api2

import com.google.gson.annotations.SerializedName

data class SetPremiumRequest(
    @SerializedName("value")
    val value: Int
)
