// Stand-in for Play Billing 2.x: a purchase read from its Play JSON (productId, orderId, purchaseToken, purchaseTime, purchaseState 0=purchased 4=pending, acknowledged).
package com.android.billingclient.api;

import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public interface PurchaseState { int UNSPECIFIED_STATE = 0, PURCHASED = 1, PENDING = 2; }

    private String mOriginalJson;
    private final String mSignature;

    public Purchase(String originalJson, String signature) throws JSONException {
        new JSONObject(originalJson);
        mOriginalJson = originalJson;
        mSignature = signature;
    }

    private JSONObject json() {
        try { return new JSONObject(mOriginalJson); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    public String getOriginalJson() { return mOriginalJson; }
    public String getSku() { return json().optString("productId"); }
    public String getOrderId() { return json().optString("orderId"); }
    public String getPurchaseToken() { return json().optString("purchaseToken"); }
    public long getPurchaseTime() { return json().optLong("purchaseTime"); }
    public boolean isAcknowledged() { return json().optBoolean("acknowledged"); }

    public int getPurchaseState() {
        switch (json().optInt("purchaseState", 0)) {
            case 0: return PurchaseState.PURCHASED;
            case 4: return PurchaseState.PENDING;
            default: return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    /**
     * Play Billing's Purchase is immutable; this stub rewrites its JSON, so isAcknowledged on the
     * same object then turns true.
     */
    synchronized void acknowledge() {
        try { mOriginalJson = json().put("acknowledged", true).toString(); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;
        public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }
        public int getResponseCode() { return billingResult.getResponseCode(); }
        public List<Purchase> getPurchasesList() { return purchasesList; }
    }
}
