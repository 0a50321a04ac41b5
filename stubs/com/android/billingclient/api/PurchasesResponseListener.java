/* Stand-in for Google Play Billing Library 7 (see BillingClient): a Unity build links the real library. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
