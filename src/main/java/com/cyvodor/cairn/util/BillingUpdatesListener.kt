/*
 * Receives changes to the cached subscriptions and to the connection state from BillingManager.
 */
package com.cyvodor.cairn.util

import com.android.billingclient.api.Purchase

// Listener to BillingClient activity
interface BillingUpdatesListener {
    fun onPurchasesUpdated(purchases: List<Purchase>)
    fun onConnectedChange(connected: Boolean)
}
