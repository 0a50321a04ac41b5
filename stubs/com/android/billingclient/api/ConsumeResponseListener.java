/* Stand-in for Google Play Billing Library 7 (see BillingClient): a Unity build links the real library. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
