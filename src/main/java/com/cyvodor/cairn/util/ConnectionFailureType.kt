/*
 * Two kinds of connection failure: no connection or unsupported.
 */
package com.cyvodor.cairn.util

enum class ConnectionFailureType {
    NoConnection,
    Unsupported
}
