package com.cyvodor.cairn.api2

/**
 * Holds a single string field, secretInfo, in a data class.
 */
data class PrivateData(val secretInfo: String)
