/*
 * Receives the owned purchases of one product type, or the query's failure.
 */
package com.drarania.purchase.listener;

import com.android.billingclient.api.Purchase;
import com.drarania.purchase.PurchaseError;

import java.util.List;

public interface PurchaseDetailsListener {
    void onSuccess(List<Purchase> purchases);

    void onFail(PurchaseError error);
}
