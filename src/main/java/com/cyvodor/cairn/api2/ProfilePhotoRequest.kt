package com.cyvodor.cairn.api2

import com.google.gson.annotations.SerializedName

/**
 * Request body for a profile photo size, which is 480 unless given.
 */
data class ProfilePhotoRequest(
    @SerializedName("size")
    val size: Number = 480
)
