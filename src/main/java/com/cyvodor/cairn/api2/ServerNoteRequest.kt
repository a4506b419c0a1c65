/*
 * Carries the device's build, platform and subscription state to the server as a Gson-serialized
 * object with short JSON keys such as "ss" and "cid". Defaults supply the platform, API version
 * and an unknown status, and the status-related fields are mutable so they can be filled in after
 * construction.
 */
package com.cyvodor.cairn.api2

import com.cyvodor.cairn.api.CairnAPI
import com.google.gson.annotations.SerializedName

/**
 * Device and subscription status sent to the server.
 */
data class ServerNoteRequest(
    @SerializedName(value = "bid") val buildNumber: Number,
    @SerializedName(value = "did") val deviceId: String,
    @SerializedName(value = "plt") val platform: String = "and",
    @SerializedName(value = "v") val apiVersion: String = CairnAPI.API_VERSION,
    @SerializedName(value = "ft") var freeTrialDaysRemaining: Number = 0,
    /**
     * See [SUBSCRIPTION_STATUS_UNKNOWN], [SUBSCRIPTION_STATUS_NONE],
     * [SUBSCRIPTION_STATUS_ACTIVE], [SUBSCRIPTION_STATUS_EXPIRED].
     */
    @SerializedName(value = "ss") var subscriptionStatus: Number = SUBSCRIPTION_STATUS_UNKNOWN,
    @SerializedName(value = "ad") var isAdmin: Boolean = false,
    /** Active cairn ID, or null if none. */
    @SerializedName(value = "cid") var activeCairnId: String? = null
) {
    /**
     * Integer codes for subscriptionStatus. A new request starts at UNKNOWN (-1) until a caller
     * assigns NONE (0), ACTIVE (1) or EXPIRED (2).
     */
    companion object {
        val SUBSCRIPTION_STATUS_UNKNOWN = -1
        val SUBSCRIPTION_STATUS_NONE = 0
        val SUBSCRIPTION_STATUS_ACTIVE = 1
        val SUBSCRIPTION_STATUS_EXPIRED = 2
    }
}
