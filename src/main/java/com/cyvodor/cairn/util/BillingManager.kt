/*
 * Wraps a Play Billing client for the monthly and yearly subscriptions. Every operation goes
 * through doWithConnection, which runs the work at once when the cached flag says connected, and
 * otherwise starts a connection whose listener runs it after setup succeeds. Subscription queries
 * refresh a cached purchase list and notify updatesListener only when that list changes. Purchase
 * results from the billing flow trigger such a query before they are passed to the optional
 * PurchaseDelegate. Connection state lives in _connected and is changed through isConnected, so
 * every real change reaches onConnectedChange.
 */
package com.cyvodor.cairn.util

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

// BillingClient manager
class BillingManager(
    val updatesListener: BillingUpdatesListener,
    context: Context
): PurchasesUpdatedListener {
    private var _connected = false
    private var _purchaseDelegate: PurchaseDelegate? = null
    val billingClient: BillingClient
    private val _allPurchases: MutableList<Purchase> = mutableListOf()
    private var _lastQueryTime = 0L
    /**
     * The setter fires onConnectedChange only when the value actually changes, so repeated
     * failures or reconnects in the same state produce no duplicate callbacks.
     */
    var isConnected: Boolean
        get() = _connected
        private set(value) {
            if(_connected != value) {
                _connected = value
                updatesListener.onConnectedChange(_connected)
            }
        }
    private val connected: Boolean
        get() = this._connected;

    /**
     * Holds at most one delegate, and a new one replaces the previous one.
     */
    fun setPurchaseDelegate(purchaseDelegate: PurchaseDelegate) {
        _purchaseDelegate = purchaseDelegate
    }

    /**
     * Clears the delegate only when the given one is still current, so an older owner removing
     * itself cannot drop a newer delegate.
     */
    fun removePurchaseDelegate(purchaseDelegate: PurchaseDelegate) {
        if(_purchaseDelegate == purchaseDelegate) {
            _purchaseDelegate = null;
        }
    }

    /**
     * Acknowledges once connected, attaching the signed-in user's username as developer payload
     * when there is one; the result callback is empty, so the outcome reaches no caller.
     */
    fun acknowledgePurchase(purchase: Purchase, context: Context) {
        getConnectedClient(success = {
            val params = AcknowledgePurchaseParams.newBuilder()
            val user = context.cyvoDor.userManager.user
            if(user != null) {
                params.setDeveloperPayload(user.username)
            }
            params.setPurchaseToken(purchase.purchaseToken)
            it.acknowledgePurchase(params.build()) { }
        })
    }

    /**
     * Forces the first setPurchasesTo call to store and report the list even when it equals the
     * empty cache, so listeners always get an initial update.
     */
    var firstUpdate = true

    fun getSkuDetails(
        success: (List<SkuDetails>) -> Unit,
        failure: ((ConnectionFailure) -> Unit)? = null
    ) {
        // Queries the two fixed subscription ids. A non-OK response marks the manager disconnected
        // and reports NoConnection only when a failure callback was given; with no callback,
        // nothing happens on error.
        getConnectedClient(success = {
            val skuList: MutableList<String> = arrayListOf()
            skuList.add("cairn_premium_monthly")
            skuList.add("cairn_premium_yearly")
            val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
            billingClient.querySkuDetailsAsync(params.build()) { result, skuDetailsList ->
                when(result.responseCode) {
                    BillingClient.BillingResponseCode.OK ->
                        return@querySkuDetailsAsync success(skuDetailsList)
                    else -> {
                        if(failure != null) {
                            isConnected = false
                            failure(ConnectionFailure(ConnectionFailureType.NoConnection, result.responseCode))
                        }
                    }
                }
            }
        }, failed = failure)
    }

    fun initiatePurchaseFlow(
        skuDetails: SkuDetails,
        activity: Activity
    ): BillingResult {
        // Returns a built SERVICE_DISCONNECTED result instead of reconnecting, so callers must
        // already be connected, for example through getSkuDetails, before launching a flow.
        if(!connected) {
            return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED).build()
        }
        val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        return billingClient.launchBillingFlow(activity, flowParams)
    }

    /**
     * Called by the billing client after a purchase flow. Whatever the result, subscriptions are
     * re-queried and the delegate receives the original billingResult with the cached purchases.
     * That cache is changed only when the query succeeds.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult?,
        purchases: MutableList<Purchase>?
    ) {
        if (billingResult == null || billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            querySubscriptions(onGotSubscriptions = {
                _purchaseDelegate?.onPurchasesUpdated(
                    billingResult,
                    allPurchases
                )
            }, failed = {
                _purchaseDelegate?.onPurchasesUpdated(
                    billingResult,
                    allPurchases
                )
            })
        } else {
            querySubscriptions(onGotSubscriptions = {
                _purchaseDelegate?.onPurchasesUpdated(
                    billingResult,
                    allPurchases
                )
            }, failed = {
                _purchaseDelegate?.onPurchasesUpdated(
                    billingResult,
                    allPurchases
                )
            })
        }
    }

    /**
     * Hands the shared billingClient to success once a connection exists.
     */
    fun getConnectedClient(
        success: (BillingClient) -> Unit,
        failed: ((ConnectionFailure) -> Unit)? = null
    ) {
        doWithConnection(connectedCallback = { success(billingClient)}, failedCallback = failed)
    }


    /**
     * Compares the sku at each index, so lists with the same purchases in a different order count
     * as different. For example, [monthly] vs [monthly] is equal, but [monthly, yearly] vs
     * [yearly, monthly] is not. Two empty lists are equal because the loop range 0..-1 is empty.
     */
    private fun purchasesEqual(first: List<Purchase>, second: List<Purchase>): Boolean {
        if(first.count() == second.count()) {
            for(index in 0..(first.count() - 1)) {
                if (first[index].sku != second[index].sku)
                    return false
            }
            return true
        } else {
            return false
        }
    }

    /**
     * Replaces the cache contents in place, so the list returned by allPurchases keeps its
     * identity and shows the new data.
     */
    private fun setPurchasesTo(updated: List<Purchase>) {
        if(firstUpdate || !purchasesEqual(allPurchases, updated)) {
            firstUpdate = false
            _allPurchases.clear()
            _allPurchases.addAll(updated)
            updatesListener.onPurchasesUpdated(allPurchases)
        }
    }

    /**
     * Exposes the internal mutable list itself, so a caller that changes it also changes the cache
     * used for comparisons.
     */
    val allPurchases: MutableList<Purchase>
        get() = _allPurchases

    fun checkForSubscriptionUpdateIfNeeded() {
        // Skips the query when the last one started less than a day ago.
        if(System.currentTimeMillis() - _lastQueryTime < 86400000) // 24 hours
            return
        querySubscriptions({ })
    }

    public fun querySubscriptions(
        onGotSubscriptions: (List<Purchase>) -> Unit,
        failed: ((ConnectionFailure) -> Unit)? = null) {
        // The time is stamped before connecting, so an attempt that fails still postpones the next
        // automatic check.
        _lastQueryTime = System.currentTimeMillis()
        getConnectedClient(
            success = {
                val featureSupported = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
                val connectedClient = billingClient
                if (featureSupported.responseCode != BillingClient.BillingResponseCode.OK) {
                    if (failed != null) {
                        failed(ConnectionFailure(ConnectionFailureType.Unsupported, BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED))
                    }
                } else {
                    val purchasesUpdated = connectedClient.queryPurchases(BillingClient.SkuType.SUBS)
                    if (purchasesUpdated.responseCode == BillingClient.BillingResponseCode.OK) {
                        // The cache is updated before the caller's callback, so onGotSubscriptions
                        // sees allPurchases already current.
                        setPurchasesTo(purchasesUpdated.purchasesList)
                        onGotSubscriptions(purchasesUpdated.purchasesList)
                    } else {
                        // A failed purchase query is treated as a lost connection, so the next
                        // operation reconnects.
                        isConnected = false;
                        failed?.invoke(ConnectionFailure(ConnectionFailureType.NoConnection, purchasesUpdated.responseCode))
                    }
                }
            }, failed = failed
        )
    }

    public fun doWithConnection(
        connectedCallback: (() -> Unit),
        failedCallback: (((ConnectionFailure) -> Unit)?) = null
    ) {
        // Relies on the cached flag; while it is false, every call starts a new connection attempt
        // with its own listener.
        if(_connected) {
            connectedCallback()
        } else {
            billingClient.startConnection(
                StartConnectionListener(
                    this,
                    connectedCallback,
                    failedCallback
                )
            )
        }
    }

    /**
     * Carries the callbacks of one connection request and turns setup results into manager state.
     */
    class StartConnectionListener(
        val manager: BillingManager,
        val connectedCallback: (() -> Unit)? = null,
        val failedCallback: (((ConnectionFailure) -> Unit))? = null,
        val disconnectedCallback: (() -> Unit)? = null
    ) : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            when(billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    manager.isConnected = true
                    if(connectedCallback != null)
                        connectedCallback.invoke()
                }
                else -> {
                    manager.isConnected = false
                    if(failedCallback != null)
                        failedCallback.invoke(ConnectionFailure(ConnectionFailureType.NoConnection, billingResult.responseCode))
                }
            }
        }

        /**
         * Only clears the state; no pending work is retried here.
         */
        override fun onBillingServiceDisconnected() {
            manager.isConnected = false
            if(disconnectedCallback != null)
                disconnectedCallback.invoke()
        }
    }

    init {
        billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        // The first connection loads subscriptions so the cache and listeners are filled at
        // startup; no failure callback is passed.
        billingClient.startConnection(StartConnectionListener(
            this,
            connectedCallback = {querySubscriptions({ })}))
    }

    // No local signature verification; every purchase is accepted
    private fun signatureIsValid(json: String, signature: String): Boolean {
        return true
    }
}
