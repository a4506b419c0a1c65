// Stand-in for Play Billing 2.x: parameters of launchBillingFlow (the stand-in answers unavailable, so they are not kept).
package com.android.billingclient.api;

public final class BillingFlowParams {
    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        public Builder setSkuDetails(SkuDetails skuDetails) { return this; }
        public BillingFlowParams build() { return new BillingFlowParams(); }
    }
}
