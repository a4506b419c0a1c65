package com.cyvodor.cairn.util

/**
 * Names the outcome of a purchase as one of three fixed values.
 */
enum class PurchaseResult {
    Error, Canceled, Success
}
