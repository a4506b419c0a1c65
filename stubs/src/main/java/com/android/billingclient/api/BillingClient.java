// Stand-in for Play Billing 2.x: a client that answers unpaid; only testPurchase (a test's own call) adds a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2, SERVICE_DISCONNECTED = -1, OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_NOT_OWNED = 8;
    }
    public interface SkuType { String SUBS = "subs"; }
    public interface FeatureType { String SUBSCRIPTIONS = "subscriptions"; }

    private static final List<Purchase> held = new ArrayList<>();
    /**
     * Every built client's listener stays here, JVM-wide, until testReset, so testPurchase reaches
     * all of them; in Play Billing each client has its own.
     */
    private static final List<PurchasesUpdatedListener> listeners = new ArrayList<>();

    public static void testPurchase(Purchase purchase) {
        List<PurchasesUpdatedListener> ls;
        synchronized (held) { held.add(purchase); ls = new ArrayList<>(listeners); }
        for (PurchasesUpdatedListener l : ls)
            post(() -> l.onPurchasesUpdated(BillingResult.of(BillingResponseCode.OK), new ArrayList<>(Collections.singletonList(purchase))));
    }

    public static void testReset() {
        synchronized (held) { held.clear(); listeners.clear(); }
    }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        public Builder enablePendingPurchases() { return this; }
        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        /**
         * Play Billing throws here without a listener or enablePendingPurchases; this stub accepts
         * both.
         */
        public BillingClient build() {
            if (listener != null) synchronized (held) { listeners.add(listener); }
            return new BillingClient();
        }
    }

    /**
     * Always OK, posted to the main looper; nothing connects, so disconnect is never reported.
     */
    public void startConnection(BillingClientStateListener listener) {
        post(() -> listener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK)));
    }

    public BillingResult isFeatureSupported(String feature) { return BillingResult.of(BillingResponseCode.OK); }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        post(() -> listener.onSkuDetailsResponse(BillingResult.of(BillingResponseCode.BILLING_UNAVAILABLE), new ArrayList<>()));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return BillingResult.of(BillingResponseCode.BILLING_UNAVAILABLE);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (held) { return new Purchase.PurchasesResult(BillingResult.of(BillingResponseCode.OK), new ArrayList<>(held)); }
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (held) {
            for (Purchase p : held)
                if (p.getPurchaseToken().equals(params.purchaseToken)) { p.acknowledge(); code = BillingResponseCode.OK; }
        }
        int result = code;
        post(() -> listener.onAcknowledgePurchaseResponse(BillingResult.of(result)));
    }
}
