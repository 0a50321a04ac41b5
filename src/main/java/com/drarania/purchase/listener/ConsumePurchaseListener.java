/*
 * Receives the consumed purchase's token, or the reason consuming failed.
 */
package com.drarania.purchase.listener;

import com.drarania.purchase.PurchaseError;

public interface ConsumePurchaseListener {
    void onSuccess(String purchaseToken);

    void onFail(PurchaseError error);
}
