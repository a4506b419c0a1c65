/*
 * Callback through which a subscribe tap passes the chosen product's SkuDetails.
 */
package com.cyvodor.cairn

import com.android.billingclient.api.SkuDetails

interface SubscriptionOptionsDelegate {
    fun subscriptionFragmentDidClickSubscribe(skuDetails: SkuDetails)
}
