/*
 * Receives the result of the billing connection setup that init starts.
 */
package com.drarania.purchase;

public interface ConnectedCallback {
    void onSuccess();

    void onFail(PurchaseError error);
}
