// Stand-in for Play Billing 2.x: the response code of a billing call.
package com.android.billingclient.api;

/**
 * Unlike Play Billing's BillingResult, this stub keeps no debug message: it has no getDebugMessage
 * and its builder has no setDebugMessage.
 */
public final class BillingResult {
    private final int responseCode;
    private BillingResult(int responseCode) { this.responseCode = responseCode; }
    static BillingResult of(int responseCode) { return new BillingResult(responseCode); }
    public int getResponseCode() { return responseCode; }
    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private int responseCode;
        public Builder setResponseCode(int responseCode) { this.responseCode = responseCode; return this; }
        public BillingResult build() { return new BillingResult(responseCode); }
    }
}
