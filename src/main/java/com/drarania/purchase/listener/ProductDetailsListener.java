/*
 * Receives queried product details, an empty list when no ids were given, or the failure.
 */
package com.drarania.purchase.listener;

import com.android.billingclient.api.ProductDetails;
import com.drarania.purchase.PurchaseError;

import java.util.List;

public interface ProductDetailsListener {
    void onSuccess(List<ProductDetails> productDetailsList);

    void onFail(PurchaseError error);
}
