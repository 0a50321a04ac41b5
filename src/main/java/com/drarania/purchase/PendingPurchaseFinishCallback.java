/*
 * Receives purchases that were pending when bought and have since been paid.
 */
package com.drarania.purchase;

import com.android.billingclient.api.Purchase;

public interface PendingPurchaseFinishCallback {
    /**
     * A purchase that was pending is now paid. extraData is the buy's extra data as a JSON
     * object string, or null when the buy had none.
     */
    void onPendingPurchaseFinished(Purchase purchase, String extraData);
}
