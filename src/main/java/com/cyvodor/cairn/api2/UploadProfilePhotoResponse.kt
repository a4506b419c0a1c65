/*
 * Result of a profile photo upload: a success flag and an optional URL.
 */
package com.cyvodor.cairn.api2

data class UploadProfilePhotoResponse(
        val success : Boolean,
        val url : String?
)
