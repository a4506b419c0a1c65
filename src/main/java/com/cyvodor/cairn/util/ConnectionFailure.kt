package com.cyvodor.cairn.util

/**
 * Encapsulates a connection failure detail
 */
class ConnectionFailure(
    val type: ConnectionFailureType,
    val code: Int = 6
)
