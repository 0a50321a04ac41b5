/* Stand-in for Google Play Billing Library 7 (see BillingClient): a Unity build links the real library. */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
