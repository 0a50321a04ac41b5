/*
 * Receives the outcome of one buy: paid, pending or failed.
 */
package com.drarania.purchase;

import com.android.billingclient.api.Purchase;

public interface BuyCallback {
    void onSuccess(Purchase purchase);

    void onPending(Purchase purchase);

    void onFail(PurchaseError error);
}
