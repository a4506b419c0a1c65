package com.cyvodor.cairn.util

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/**
 * Callback contract that receives a billing result and the updated purchases, either of which may
 * be null.
 */
interface PurchaseDelegate {
  fun onPurchasesUpdated(billingResult: BillingResult?, purchases: MutableList<Purchase>?)
}
