/*
 * Shows one Play Billing subscription offer and passes a tap on its subscribe button to a
 * delegate, which is the host activity when it implements SubscriptionOptionsDelegate. A caller
 * hands the offer to update, which stores it in sku and redraws the price line, billing line and
 * trial button text through requireView. Because of that, update must come after the view is
 * created. Until update runs, sku is null and a tap on the subscribe button sends nothing.
 */
package com.cyvodor.cairn

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.android.billingclient.api.SkuDetails
import com.cyvodor.cairn.util.CustomTypefaceSpan
import com.squareup.phrase.Phrase

import java.text.NumberFormat
import java.util.Currency

import org.threeten.bp.Period

class SubscriptionOptionsFragment : Fragment() {

    var sku: SkuDetails? = null
    var delegate: SubscriptionOptionsDelegate? = null

    companion object {
        fun newInstance(): SubscriptionOptionsFragment {
            return SubscriptionOptionsFragment()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is SubscriptionOptionsDelegate) delegate = context
    }

    /**
     * Runs callback on each click of the child with resourceId inside view; the cast throws if
     * view is null or has no such child, and callback is not told which view was clicked.
     */
    fun setOnClickListener(view: View?, resourceId: Int, callback: () -> Unit) {
        (view?.findViewById<View>(resourceId) as View).setOnClickListener { callback() }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_subscription_option, container, false)
        // The sku is read when the click happens, so the delegate gets whichever offer the latest
        // update stored.
        setOnClickListener(view, R.id.subscribeButton) {
            sku?.let {
                delegate?.subscriptionFragmentDidClickSubscribe(it)
            }
        }
        return view
    }

    fun update(skuDetails: SkuDetails) {
        sku = skuDetails

        updatePrice()
        updateButton()
    }

    private fun updatePrice() {
        sku?.let {
            val interval = it.subscriptionPeriod
            val oneTimePrice = it.price
            val priceCurrencyCode: String = it.priceCurrencyCode
            var billingString = ""
            var monthlyPriceString = ""
            var pricePerInterval = ""

            // Only one-month and one-year periods fill the three strings; any other period leaves
            // them empty, so the price line shows just the price and a trailing space.
            when (interval) {
                "P1M" -> {
                    pricePerInterval = priceCurrencyCode + "/mo"
                    monthlyPriceString = getString(R.string.subscription_price_billed_monthly)
                    // Monthly offers show the cost of twelve payments: 4,990,000 micros times 12.0
                    // formats as 59.88 in the offer's currency.
                    billingString = subscriptionPriceMultiplied(12.0)
                }

                "P1Y" -> {
                    pricePerInterval = priceCurrencyCode + "/yr"
                    monthlyPriceString = getString(R.string.subscription_price_billed_yearly)
                    // Yearly offers show a twelfth of the price: 47,990,000 micros divided by 12
                    // is about 3.999, shown as 4.00 when the currency uses two decimals.
                    billingString = subscriptionPriceMultiplied(1 / 12.0)
                }
            }

            val priceTextView: TextView = requireView().findViewById(R.id.price)
            priceTextView.text = stylePriceText(oneTimePrice, pricePerInterval)

            val billingTextView: TextView = requireView().findViewById(R.id.priceDetails)
            val billingText = "$billingString$monthlyPriceString"
            billingTextView.text = billingText
        }
    }

    /**
     * Formats the price times multiplier in the default locale's currency style, using exactly the
     * currency's usual number of decimals; returns an empty string when no sku is set.
     */
    private fun subscriptionPriceMultiplied(multiplier: Double): String {
        sku?.apply {
            val priceCurrencyCode: String = priceCurrencyCode
            // priceAmountMicros holds millionths of the currency unit
            val priceInUSD: Double = priceAmountMicros * multiplier / 1000000
            val formatCurrencyAmount = NumberFormat.getCurrencyInstance()
            val currency = Currency.getInstance(priceCurrencyCode)
            formatCurrencyAmount.currency = currency
            formatCurrencyAmount.maximumFractionDigits = currency.defaultFractionDigits
            formatCurrencyAmount.minimumFractionDigits = currency.defaultFractionDigits
            return formatCurrencyAmount.format(priceInUSD)
        }
        return ""
    }

    private fun updateButton() {
        sku?.apply {
            // Only the days part of the ISO-8601 trial period fills the number placeholder: P7D
            // gives 7, while P1M gives 0.
            val skuTrialPeriod = Period.parse(freeTrialPeriod)
            val numberOfDays = skuTrialPeriod.days.toString()
            val subscribeButtonSpecifyDays: String =
                Phrase.from(resources, R.string.subscribe_button_start)
                    .put("number", numberOfDays)
                    .format().toString()
            val button: Button = requireView().findViewById(R.id.startTrialButton)
            button.text = subscribeButtonSpecifyDays
        }
    }

    /**
     * Joins price and details with a space and, when attached to an activity, sets everything from
     * the space onward in nexa_light at 60% size; for $4.99 and USD/mo the spans run from index 5
     * to 12.
     */
    fun stylePriceText(price: String, details: String): SpannableStringBuilder {
        val priceText = "$price $details"
        val styledText = SpannableStringBuilder(priceText)
        activity?.let {
            val mediumFont: Typeface? = ResourcesCompat.getFont(it, R.font.nexa_light)
            styledText.setSpan(CustomTypefaceSpan(mediumFont), price.length, styledText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            styledText.setSpan(RelativeSizeSpan(0.6f), price.length, styledText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return styledText
    }
}
