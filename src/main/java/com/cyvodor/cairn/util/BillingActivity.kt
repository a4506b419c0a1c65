package com.cyvodor.cairn.util

import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

/**
 * Abstract superclass for an activity that can check-out for subscription purchases.
 *
 * The activity registers itself as the [PurchaseDelegate] of the [BillingManager] while it is
 * started and unregisters when it is stopped.
 */
abstract class BillingActivity : AppCompatActivity(), PurchaseDelegate {

    private var purchaseCallback: ((PurchaseResult, Purchase?, Int) -> Unit)? = null
    private val activityTasks = mutableListOf<BillingActivityTask>()


    /**
     * Cancels all tasks referenced by this activity on press of the native-back button.
     */
    override fun onBackPressed() {
        // Tasks are cancelled before the activity finishes, so results that arrive late find their
        // callbacks inactive and drop them.
        cancelAllTasks()

        super.onBackPressed()
    }

    /**
     * Registers this activity as the purchase delegate when the activity is started.
     */
    override fun onStart() {
        billingManager.setPurchaseDelegate(this)

        super.onStart()
    }

    /**
     * Unregister this activity as the [PurchaseDelegate] and drop any pending purchase callback.
     *
     * This method does not close any connection with the
     * [GooglePlay Billing service][BillingClient].
     */
    override fun onStop() {
        billingManager.removePurchaseDelegate(this)

        // A flow that completes while the activity is stopped reaches no callback, though its
        // purchases are still acknowledged if the update is delivered here.
        purchaseCallback = null

        super.onStop()
    }

    /**
     * Implementation of the [PurchaseDelegate] with a direct method-level callback.
     *
     * Calls the callback provided when [initiatePurchaseFlow] was invoked, then acknowledges any
     * purchases that are not yet acknowledged.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult?,
                                    purchases: MutableList<Purchase>?) {
        // The callback is taken and cleared before it runs, so each purchase flow reports at most
        // once, even if a later update arrives or the callback starts another flow.
        val startTask = purchaseCallback

        purchaseCallback = null

        if (startTask != null) {
            if (billingResult == null) {
                startTask.invoke(PurchaseResult.Canceled, null, 0)
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // An OK response with no purchases is reported as a cancel instead of a success
                // with a null purchase.
                if (purchases.isNullOrEmpty()) {
                    startTask.invoke(PurchaseResult.Canceled, null, 0)
                } else {
                    // Only the first purchase is passed on; any others in the list are still
                    // acknowledged below.
                    startTask.invoke(PurchaseResult.Success, purchases[0], 0)
                }
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                startTask.invoke(PurchaseResult.Canceled, null, 0)
            } else {
                // The raw response code is handed over so the caller can match it against
                // BillingClient.BillingResponseCode; the other branches pass 0.
                startTask.invoke(PurchaseResult.Error, null, billingResult.responseCode)
            }
        }

        // Acknowledgement runs for every purchase in the update, also when no callback is pending,
        // such as after the activity was stopped and restarted.
        purchases?.forEach { purchase ->
            if (!purchase.isAcknowledged) {
                billingManager.acknowledgePurchase(purchase, this)
            }
        }
    }

    /**
     * Reference to an active task with callbacks to complete the task.
     *
     * Implements a blunt "loss of scope" mechanism in the form of a simple [Boolean] state flag,
     * which is cleared when the activity cancels its tasks.
     *
     * @property active       [Boolean] indicating the task reference is valid and has not yet been
     *                        canceled. (Default `true`)
     */
    private open class BillingActivityTask {
        /**
         * Once false, the holder stays inactive; nothing sets it back to true.
         */
        var active: Boolean = true
    }

    /**
     * Container for the callbacks of a task started by the activity.
     *
     * The callbacks are only invoked while the task is still active.
     */
    private class BillingActivityCallbacks<T>
        (val onSuccess: (data: T) -> Unit,
         val onError: ((reason: ConnectionFailure) -> Unit)?,
         taskList: MutableList<BillingActivityTask>) : BillingActivityTask() {

        /**
         * Registering in the list here lets cancelAllTasks reach every callback holder that was
         * created with this list.
         */
        init {
            taskList.add(this)
        }

        fun handleSuccess(data: T) {
            if (active) {
                onSuccess(data)
            }
        }

        fun handleError(reason: ConnectionFailure) {
            if (active) {
                onError?.invoke(reason)
            }
        }
    }



    /**
     * Cancels all tasks to prevent callbacks to members if the activity is no longer valid.
     */
    private fun cancelAllTasks() {
        activityTasks.forEach { task ->
            task.active = false
        }
        // Clearing drops the references to cancelled holders; a holder created afterwards is
        // active again.
        activityTasks.clear()
    }

    /**
     * Reference to shared [BillingManager] instance.
     */
    val billingManager: BillingManager
        get() = this.cyvoDor.billingManager



    /**
     * Acquire a connected [BillingClient] instance for transaction use.
     *
     * @param[success]          Callback with reference to connected [BillingClient] instance.
     * @param[onError]          Callback with reason of connection failure. Possible values
     *                          included in the [ConnectionFailure] enum. (*Optional*. Default
     *                          `null`)
     *
     * @see[ConnectionFailure]
     * @see[BillingClient]
     */
    fun getConnectedClient(
        success: (client: BillingClient) -> Unit,
        onError: ((reason: ConnectionFailure) -> Unit)? = null
    ) {
        // The manager gets the wrapper's methods rather than the raw callbacks, so a cancel can
        // silence them without reaching into the manager.
        val callbacks = BillingActivityCallbacks(success, onError, activityTasks)

        billingManager.getConnectedClient(callbacks::handleSuccess, callbacks::handleError)
    }

    /**
     * Fetch all [SkuDetails] available to this device.
     *
     * @param[success]         Result set containing all [SkuDetails] instances.
     * @param[onError]         Callback with reason of connection failure.
     *                         (*Optional*. Default `null`)
     */
    fun getSkuDetails(
        success: (skuDetails: List<SkuDetails>) -> Unit,
        onError: ((reason: ConnectionFailure) -> Unit)? = null
    ) {
        val callbacks = BillingActivityCallbacks(success, onError, activityTasks)

        billingManager.getSkuDetails(callbacks::handleSuccess, callbacks::handleError)
    }

    /**
     * Initiate the in-app purchase flow for the given SKU details.
     *
     * @param[skuDetails]     Details of the entity to purchase, as retrieved with [getSkuDetails].
     * @param[onPurchaseDone] Result of the purchase flow and, on success, the first [Purchase]
     *                        record from the current flow. The error value is meaningful with the
     *                        values declared in [BillingClient.BillingResponseCode].
     */
    fun initiatePurchaseFlow(skuDetails: SkuDetails,
                             onPurchaseDone: (result: PurchaseResult, purchase: Purchase?, error: Int) -> Unit) {
        // A second call before the first flow reports replaces the earlier callback, which then is
        // never invoked.
        purchaseCallback = onPurchaseDone

        billingManager.initiatePurchaseFlow(skuDetails, this)
    }
}
