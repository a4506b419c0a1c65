/*
 * Builds an admin screen with three jobs: picking which API server the app talks to, starting or
 * managing a subscription through the billing base class, and viewing, clearing or sharing device
 * logs. onCreate fills one LinearLayout with a button per enabled server, then a subscribe/manage
 * button and a refresh button. Server buttons carry their index into ApiHelper.apiServers as their
 * view id, which links each click and each recolour back to its server. The button list and the
 * log panel take turns being visible, and the toolbar's up arrow moves back from the logs to the
 * buttons. changeSubscriptionButton is shared state that billing callbacks read to update its
 * label and colour.
 */
package com.cyvodor.cairn

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.cyvodor.cairn.api.ApiHelper
import com.cyvodor.cairn.locationutil.MyLog
import com.cyvodor.cairn.util.BillingActivity
import com.cyvodor.cairn.util.PurchaseResult
import com.cyvodor.cairn.util.cyvoDor
import unnamed.BackgroundImageManager

class AdminToolsActivity : BillingActivity() {
    /**
     * Holds only the server-selection buttons, each with its id set to its index in
     * ApiHelper.apiServers; the subscription and refresh buttons stay out because
     * updateButtonStates treats every id here as a server index.
     */
    val buttons = mutableListOf<Button>()
    /**
     * Stays null until addSubscribeOrManageButton runs, or if inflation does not yield a Button;
     * every use goes through ?. so those calls do nothing in that case.
     */
    var changeSubscriptionButton: Button? = null

    enum class ApiServer(val value: Int) {
        Production(0),
        Staging(1),
        Localhost(2),
    }

    /**
     * Changes nothing when the view's layout params do not support margins; requestLayout makes
     * the new margins take effect.
     */
    fun setMargins(view: View, left: Int, top: Int, right: Int, bottom: Int) {
        if (view.layoutParams is ViewGroup.MarginLayoutParams) {
            val p = view.layoutParams as ViewGroup.MarginLayoutParams
            p.setMargins(left, top, right, bottom)
            view.requestLayout()
        }
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel, e.g. 16 dp at density 2.75 gives 16 *
     * 2.75 + 0.5 = 44.5, truncated to 44.
     */
    fun setMarginDps(view: View, left: Int, top: Int, right: Int, bottom: Int) {
        val density = resources.displayMetrics.density
        setMargins(
            view,
            (left * density + 0.5f).toInt(),
            (top * density + 0.5f).toInt(),
            (right * density + 0.5f).toInt(),
            (bottom * density + 0.5f).toInt()
        )
    }

    /**
     * Matches by server name rather than by object, so the saved server's button turns green and
     * every other button turns white.
     */
    fun updateButtonStates() {
        val server = ApiHelper.getApiServer(this)

        for (btn in buttons) {
            val s = ApiHelper.apiServers[btn.id]
            if (s.name == server.name) {
                btn.setBackgroundResource(R.drawable.button_green_best)
            } else {
                btn.setBackgroundResource(R.drawable.button_white)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_admin_tools)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val bab = supportActionBar
        if (bab != null) {
            bab.setDisplayHomeAsUpEnabled(true)
        }

        BackgroundImageManager.setBackgroundImage(
                window,
                findViewById<ImageView>(R.id.backgroundPhoto),
                this,
                BackgroundImageManager.standardBlurRadius
        )

        // With an active Cairn the label is replaced and, further down, each server button is
        // disabled.
        val activeCairn = this.cyvoDor.activeCairn
        if (activeCairn != null) {
            // The server can't be changed while a Cairn is active
            val close = findViewById<TextView>(R.id.serverLabel)
            close.text = "Active Cairn — can't change this"
        }

        val current = ApiHelper.getApiServer(this)
        ApiHelper.apiServers.forEachIndexed { index, apiServer ->
            if (apiServer.isEnabled) {
                val selected = apiServer.name == current.name
                // Inflating against buttonLayout without attaching gives the button LinearLayout
                // margin params, which setMarginDps needs. If the root view is not a Button, the
                // cast yields null and that server gets no button.
                val btn = LayoutInflater.from(this).inflate(R.layout.api_server_button, findViewById<LinearLayout>(R.id.buttonLayout), false) as? Button
                if (btn != null) {
                    btn.text = apiServer.name
                    // The index counts disabled servers too, so ids can skip values, e.g. servers
                    // [A enabled, B disabled, C enabled] give buttons with ids 0 and 2.
                    btn.id = index
                    btn.setOnClickListener {
                        // Saves the choice first, so the updateButtonStates call after it reads
                        // the new server back and highlights it.
                        ApiHelper.saveApiServer(ApiHelper.apiServers[btn.id], this)
                        updateButtonStates()
                    }

                    if (activeCairn != null) {
                        // The server can't be changed while a Cairn is active, disable the buttons
                        btn.isEnabled = false
                    }

                    if (selected) {
                        btn.setBackgroundResource(R.drawable.button_green_best)
                    } else {
                        btn.setBackgroundResource(R.drawable.button_white)
                    }

                    buttons.add(btn)

                    val layout = findViewById<LinearLayout>(R.id.buttonLayout)
                    layout.addView(btn)
                    // Margins are set after addView, on the params created during inflation.
                    setMarginDps(btn, 16, 8, 16, 0)
                }
            }
        }

        // These two buttons are appended after all server buttons, so they appear at the bottom of
        // the list.
        addSubscribeOrManageButton()
        addRefreshSubButton()

        // The screen opens on the button list with the log panel hidden; the movement method lets
        // a long log scroll inside its TextView.
        findViewById<LinearLayout>(R.id.buttonLayout).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.deviceLogsLayout).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.logTextLabel).movementMethod = ScrollingMovementMethod()
    }

    /**
     * The button is disabled while the subscription query runs, which blocks repeat taps, and the
     * completion callback re-enables it and refreshes the subscribe button's label.
     */
    fun addRefreshSubButton() {
        val btn = LayoutInflater.from(this).inflate(R.layout.api_server_button, findViewById<LinearLayout>(R.id.buttonLayout), false) as? Button
        if (btn == null) {
            return
        }

        btn.text = "Refresh Subscription Status"
        btn.setOnClickListener {
            btn.isEnabled = false
            billingManager.querySubscriptions(
                {
                    btn.isEnabled = true
                    updateSubscriptionButtonText()
                })
        }

        val layout = findViewById<LinearLayout>(R.id.buttonLayout)
        layout.addView(btn)
        setMarginDps(btn, 16, 8, 16, 0)
    }

    /**
     * Reuses the three-button alert layout with only button1 shown as OK; an empty message hides
     * the message view instead of showing a blank line.
     */
    private fun showAlert(title: String, message: String, context: Context) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.cairn_alert_layout)
        dialog.findViewById<TextView>(R.id.title).text = title

        if (message == "") {
            dialog.findViewById<TextView>(R.id.message).visibility = View.GONE
        } else {
            dialog.findViewById<TextView>(R.id.message).text = message
        }

        dialog.findViewById<Button>(R.id.button1).setText(R.string.dialog_OK)
        dialog.findViewById<Button>(R.id.button1).setOnClickListener{
            dialog.cancel()
        }
        dialog.findViewById<LinearLayout>(R.id.button2Layout).visibility = View.GONE
        dialog.findViewById<LinearLayout>(R.id.button3Layout).visibility = View.GONE

        dialog.show()
    }

    /**
     * On each click it checks the subscription state again, managing the first entry of
     * activeSubscriptions when one exists and otherwise offering plans.
     */
    fun addSubscribeOrManageButton() {
        val btn = LayoutInflater.from(this).inflate(R.layout.api_server_button, findViewById<LinearLayout>(R.id.buttonLayout), false) as? Button
        if (btn == null) {
            return
        }

        changeSubscriptionButton = btn
        updateSubscriptionButtonText()
        btn.setOnClickListener {
            if (this.cyvoDor.hasActiveSubscription()) {
                showManagePlanDialog(this.cyvoDor.activeSubscriptions[0])
            } else {
                showChoosePlanDialog()
            }
        }

        val layout = findViewById<LinearLayout>(R.id.buttonLayout)
        layout.addView(btn)
        setMarginDps(btn, 16, 8, 16, 0)
    }

    fun showManagePlanDialog(subscription: Purchase) {
        // Builds the Play subscriptions URL with query parameters, e.g. sku "monthly" gives
        // ".../subscriptions?sku=monthly&package=com.cyvodor.cairn".
        val sku = "?sku=" + subscription.sku + "&package=com.cyvodor.cairn"
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/account/subscriptions$sku")
            )
        )
    }

    /**
     * Passed as a function reference to initiatePurchaseFlow. A cancel is only printed, a success
     * refreshes the button and names the sku ("unknown" when no Purchase comes back), and any
     * other result shows errorCode.
     */
    fun onPurchaseDone(result: PurchaseResult, purchased: Purchase?, errorCode: Int) {
        if (result == PurchaseResult.Canceled) {
            println("Purchase result: Cancelled")
        } else if (result == PurchaseResult.Success) {
            updateSubscriptionButtonText()
            showPurchaseSuccess(purchased?.sku ?: "unknown")
        } else {
            showPurchaseError(errorCode)
        }
    }

    fun showPurchaseSuccess(sku: String) {
        showAlert("Yay", "You subscribed to: $sku", this)
    }

    fun showPurchaseError(errorCode: Int) {
        showAlert("Oops!", "Error: $errorCode", this)
    }

    fun showChoosePlanDialog() {
        // Disabled until the SKU details arrive so a second tap cannot open a second request; the
        // success callback enables it again.
        changeSubscriptionButton?.isEnabled = false
        getSkuDetails({ listOfSku: List<SkuDetails> ->
            changeSubscriptionButton?.isEnabled = true

            val dialog = Dialog(this)
            dialog.setContentView(R.layout.cairn_alert_layout)
            dialog.findViewById<TextView>(R.id.title).text = "Choose a plan"

            dialog.findViewById<TextView>(R.id.message).visibility = View.GONE

            dialog.findViewById<Button>(R.id.button1).setText(R.string.dialog_cancel)
            dialog.findViewById<Button>(R.id.button1).setOnClickListener{
                dialog.dismiss()
            }

            // At most two plans are offered: the first on button2 and the second on button3, each
            // labelled "price, period". Further SKUs are ignored, and with an empty list only
            // Cancel remains.
            if (listOfSku.isNotEmpty()) {
                val plan0 = listOfSku[0]
                dialog.findViewById<Button>(R.id.button2).text = plan0.price + ", " + plan0.subscriptionPeriod
                dialog.findViewById<Button>(R.id.button2).setOnClickListener{
                    dialog.dismiss()
                    // The dialog is dismissed before the purchase flow starts, so it is not left
                    // open behind the billing screen.
                    initiatePurchaseFlow(plan0, ::onPurchaseDone)
                }
            } else {
                dialog.findViewById<LinearLayout>(R.id.button2Layout).visibility = View.GONE
            }

            if (listOfSku.size > 1) {
                val plan1 = listOfSku[1]
                dialog.findViewById<Button>(R.id.button3).text = plan1.price + ", " + plan1.subscriptionPeriod

                dialog.findViewById<Button>(R.id.button3).setOnClickListener{
                    dialog.dismiss()
                    initiatePurchaseFlow(plan1, ::onPurchaseDone)
                }
            } else {
                dialog.findViewById<LinearLayout>(R.id.button3Layout).visibility = View.GONE
            }

            dialog.show()
        }, {
            // show alert
            if (it.code == BillingResponseCode.BILLING_UNAVAILABLE) {
                showAlert("Oops", "Your Play Store needs to be configured or updated before you continue", this)
            }
        })
    }

    /**
     * Swaps the button list for the log panel, then fills the label from MyLog's callback, joining
     * the entries with CRLF or showing a placeholder when there are none.
     */
    fun onClickDeviceLogs(view: View) {
        findViewById<LinearLayout>(R.id.buttonLayout).visibility = View.INVISIBLE
        findViewById<ConstraintLayout>(R.id.deviceLogsLayout).visibility = View.VISIBLE

        MyLog.getLog(this,{ list: List<String> ->
            val sb = StringBuilder()

            list.forEach {
                sb.append(it)
                sb.append("\r\n")
            }

            if (list.size == 0) {
                findViewById<TextView>(R.id.logTextLabel).text = "Nothing in the logs"
            } else {
                findViewById<TextView>(R.id.logTextLabel).text = sb.toString()
            }
        })
    }

    /**
     * Clears the stored log and then replaces the shown text, so the panel matches the cleared
     * state without reloading.
     */
    fun onClickClearLogs(view: View) {
        MyLog.clear(this)
        findViewById<TextView>(R.id.logTextLabel).text =  "Logs are empty"
    }

    fun onClickShareLogs(view: View) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        // Shares whatever text the label shows, placeholder messages included, not a fresh read of
        // the log.
        sendIntent.putExtra(Intent.EXTRA_TEXT, findViewById<TextView>(R.id.logTextLabel).text.toString())
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "LOGS")
        sendIntent.type = "text/plain"
        startActivity(Intent.createChooser(sendIntent, null))
    }

    /**
     * Label and colour both come from hasActiveSubscription, so "Manage Subscription" is always
     * green and "Subscribe" white.
     */
    fun updateSubscriptionButtonText() {
        changeSubscriptionButton?.text =
            if (this.cyvoDor.hasActiveSubscription())  "Manage Subscription" else "Subscribe"

        if (this.cyvoDor.hasActiveSubscription()) {
            changeSubscriptionButton?.setBackgroundResource(R.drawable.button_green_best)
        } else {
            changeSubscriptionButton?.setBackgroundResource(R.drawable.button_white)
        }
    }

    /**
     * From the log panel the up arrow returns to the button list instead of leaving the activity;
     * returning true marks the navigation as handled either way.
     */
    override fun onSupportNavigateUp(): Boolean {

        if (findViewById<LinearLayout>(R.id.buttonLayout).visibility == View.VISIBLE) {
            onBackPressed()
        } else {
            findViewById<LinearLayout>(R.id.buttonLayout).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.deviceLogsLayout).visibility = View.INVISIBLE
        }

        return true
    }
}
