/*
 * Wraps a list of pending trip edits as one request body.
 */
package com.cyvodor.cairn.api2

import com.cyvodor.cairn.models.PendingTripEdit

data class PendingTripEditRequest(val edits: List<PendingTripEdit>)
