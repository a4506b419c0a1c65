// Stand-in for Play Billing 2.x: subscription details read from their Play JSON (productId, price, price_currency_code, price_amount_micros, subscriptionPeriod, freeTrialPeriod).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;
    public SkuDetails(String originalJson) throws JSONException { json = new JSONObject(originalJson); }
    public String getSku() { return json.optString("productId"); }
    public String getPrice() { return json.optString("price"); }
    public String getPriceCurrencyCode() { return json.optString("price_currency_code"); }
    public long getPriceAmountMicros() { return json.optLong("price_amount_micros"); }
    public String getSubscriptionPeriod() { return json.optString("subscriptionPeriod"); }
    public String getFreeTrialPeriod() { return json.optString("freeTrialPeriod"); }
}
