/*
 * Describes one purchase to be logged, serialized by Gson under the annotated JSON keys.
 */
package com.cyvodor.cairn.api2

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Only transactionId and sku must be given; the purchasedate property goes out under the key
 * purchaseDate, and platform defaults to "Android".
 */
data class LogPurchaseRequest(
    @SerializedName("transactionId")
    val transactionId: String,

    @SerializedName("sku")
    val sku: String,

    @SerializedName("price")
    var price: Double = 0.0,

    @SerializedName("currency")
    var currency: String? = null,

    @SerializedName("purchaseDate")
    var purchasedate: Date? = null,

    @SerializedName("email")
    var email: String? = null,

    @SerializedName("platform")
    val platform: String = "Android"
)
