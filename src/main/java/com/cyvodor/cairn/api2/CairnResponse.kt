package com.cyvodor.cairn.api2

/**
 * Response describing a cairn.
 */
data class CairnResponse(
    val safe: Boolean,
    val last_name: String?,
    val uid: String?,
    val desitnation: String?,
    val lon: String?,
    val lat: String?,
    val expected_return_dt: String?,
    val cairn_id: String?,
    val expected_return: String?,
    val cairn_start: String?,
    val msg: String?,
    val timezone: String?,
    val email: String?,
    val name: String?
)
