package com.cyvodor.cairn.api2

import com.google.gson.annotations.SerializedName

/**
 * Response body carrying the profilePhoto string read from the JSON key profilePhoto.
 */
data class ProfilePhotoResponse(@SerializedName("profilePhoto") val profilePhoto: String = "")
