/*
 * Shows two subscription offers from the billing layer over a blurred backdrop, and sends a
 * successful purchase onward. onCreate hides the options scroll view and asks for SKU details. The
 * details are passed to the two option fragments, and the view is shown, only when at least two
 * arrive. A fragment's subscribe tap comes back through the delegate callback into
 * initiatePurchaseFlow, and its result lands in onPurchaseDone. That path and the subscription
 * check made on each resume both end in purchaseSuccess, which picks the next screen from
 * SubscriptionWallActivity.attemptedAction.
 */
package com.cyvodor.cairn

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.cyvodor.cairn.util.BillingActivity
import com.cyvodor.cairn.util.PurchaseResult
import com.cyvodor.cairn.util.cyvoDor

import jp.wasabeef.glide.transformations.BlurTransformation

import unnamed.BackgroundImageManager

class SubscriptionOptionsActivity : BillingActivity(), SubscriptionOptionsDelegate {
    /**
     * Looked up again on each access, so it is null before the layout is set and whenever the
     * fragment is missing or has another type; callers use safe calls.
     */
    val fragmentSubscriptionOption1: SubscriptionOptionsFragment?
        get() = supportFragmentManager.findFragmentById(R.id.fragmentSubscriptionOption1)
                as? SubscriptionOptionsFragment

    val fragmentSubscriptionOption2: SubscriptionOptionsFragment?
        get() = supportFragmentManager.findFragmentById(R.id.fragmentSubscriptionOption2)
                as? SubscriptionOptionsFragment

    /**
     * Delegate entry point for a fragment's subscribe tap; the outcome of the purchase is
     * delivered to onPurchaseDone.
     */
    override fun subscriptionFragmentDidClickSubscribe(skuDetails: SkuDetails) {
        initiatePurchaseFlow(skuDetails, ::onPurchaseDone)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hide the status bar.
        window!!.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_subscription_options)
        setSupportActionBar(findViewById(R.id.toolbar))
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        // Reuses the image last viewed on the subscription wall as a blurred backdrop; without
        // one, it falls back to the shared background manager and its standard blur radius.
        if (SubscriptionWallActivity.lastPagerImageViewed != null) {
            Glide.with(this as FragmentActivity).load(SubscriptionWallActivity.lastPagerImageViewed).apply(RequestOptions.bitmapTransform(BlurTransformation(25, 10))).into(findViewById<ImageView>(R.id.backgroundPhoto))
            findViewById<View>(R.id.backgroundPhoto).visibility = View.VISIBLE
        } else {
            BackgroundImageManager.setBackgroundImage(window, findViewById(R.id.backgroundPhoto),
                this as Context, BackgroundImageManager.standardBlurRadius)
        }
        // Stays hidden until loadSubscriptionOptions has two products to show.
        findViewById<View>(R.id.subscription_options_scrollview).visibility = View.GONE
        loadSubscriptionOptions()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first, so a subscription that is already active
        // skips straight to the follow-up screen.
        billingManager.querySubscriptions({ _ ->
            if (cyvoDor.hasActiveSubscription()) {
                purchaseSuccess()
            }
        })
    }

    private fun loadSubscriptionOptions() {
        getSkuDetails({ skuDetails ->
            if (skuDetails.size > 1) {
                fragmentSubscriptionOption1?.update(skuDetails[0])
                fragmentSubscriptionOption2?.update(skuDetails[1])
                findViewById<View>(R.id.subscription_options_scrollview).visibility = View.VISIBLE
                hideSpinnerMessage()
            }
        }, { failure ->
            if (failure.code == BillingResponseCode.BILLING_UNAVAILABLE) {
                showConfigurePlayStoreAlert(getString(R.string.subscribe_billing_error_title), getString(R.string.subscribe_billing_error_message), this)
            }
        })
    }

    private fun showSpinnerMessage(message: Int) {
        findViewById<TextView>(R.id.loadingProductsTextView).text = getString(message)
        findViewById<View>(R.id.darkening).visibility = View.VISIBLE
        findViewById<View>(R.id.loadingProductsTextView).visibility = View.VISIBLE
        findViewById<View>(R.id.spinner).visibility = View.VISIBLE
    }

    fun hideSpinnerMessage() {
        findViewById<View>(R.id.darkening).visibility = View.GONE
        findViewById<View>(R.id.loadingProductsTextView).visibility = View.GONE
        findViewById<View>(R.id.spinner).visibility = View.GONE
    }

    /**
     * A canceled purchase is only logged. Anything that is neither canceled nor successful is
     * passed to showPurchaseError with its code.
     */
    fun onPurchaseDone(result: PurchaseResult, purchased: Purchase?, errorCode: Int) {
        if (result == PurchaseResult.Canceled) {
            println("purchase result cancelled : $errorCode")
        } else if (result == PurchaseResult.Success) {
            println("purchase result success : $errorCode")
            purchaseSuccess()
        } else {
            println("purchase result something else : $errorCode")
            showPurchaseError(errorCode)
        }
    }

    fun purchaseSuccess() {
        // download_map or subscribe returns to MainActivity, and start_cairn opens
        // StartCairnActivity. Any other value, including null, starts nothing and leaves this
        // screen open. FLAG_ACTIVITY_CLEAR_TOP brings an existing instance forward and closes the
        // activities above it.
        if (SubscriptionWallActivity.attemptedAction == "download_map" || SubscriptionWallActivity.attemptedAction == "subscribe") {
            val mainActivityIntent = Intent(this, MainActivity::class.java)
            mainActivityIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(mainActivityIntent)
        } else if (SubscriptionWallActivity.attemptedAction == "start_cairn") {
            val mainActivityIntent = Intent(this, StartCairnActivity::class.java)
            mainActivityIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(mainActivityIntent)
        }
    }

    fun showPurchaseError(errorCode: Int) {
        println("error: $errorCode")
    }

    /**
     * Unlike showAlert, pressing OK here also finishes the activity.
     */
    fun showConfigurePlayStoreAlert(title: String, message: String, context: Context) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.cairn_alert_layout)
        dialog.findViewById<TextView>(R.id.title).text = title
        // An empty message hides its view rather than leaving a blank line.
        if (message != "") {
            dialog.findViewById<TextView>(R.id.message).text = message
        } else {
            dialog.findViewById<TextView>(R.id.message).visibility = View.GONE
        }
        dialog.findViewById<Button>(R.id.button1).setText(R.string.dialog_OK)
        dialog.findViewById<Button>(R.id.button1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.cancel()
                finish()
            }
        })
        // Single-button alert: the other two button rows in the shared layout are hidden.
        dialog.findViewById<View>(R.id.button2Layout).visibility = View.GONE
        dialog.findViewById<View>(R.id.button3Layout).visibility = View.GONE
        dialog.show()
    }

    fun showAlert(title: String, message: String, context: Context) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.cairn_alert_layout)
        dialog.findViewById<TextView>(R.id.title).text = title
        if (message != "") {
            dialog.findViewById<TextView>(R.id.message).text = message
        } else {
            dialog.findViewById<TextView>(R.id.message).visibility = View.GONE
        }
        dialog.findViewById<Button>(R.id.button1).setText(R.string.dialog_OK)
        dialog.findViewById<Button>(R.id.button1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.cancel()
            }
        })
        dialog.findViewById<View>(R.id.button2Layout).visibility = View.GONE
        dialog.findViewById<View>(R.id.button3Layout).visibility = View.GONE
        dialog.show()
    }

    /**
     * Closes the screen without a purchase; the View parameter matches the signature of a layout
     * onClick handler.
     */
    fun onClickXButton(view: View) {
        finish()
    }
}
