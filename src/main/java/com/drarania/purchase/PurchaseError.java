/*
 * An immutable code and message pair passed to every failure callback.
 */
package com.drarania.purchase;

import com.android.billingclient.api.BillingResult;

/**
 * The code is a BillingClient.BillingResponseCode, and the message its debug message.
 */
public class PurchaseError {
    private final int mCode;
    private final String mMsg;

    public PurchaseError(int code, String msg) {
        mCode = code;
        mMsg = msg;
    }

    /**
     * Package-private, so only this package builds errors straight from a BillingResult; the
     * public constructor takes any code, as PurchaseDispatcher does for ITEM_UNAVAILABLE.
     */
    PurchaseError(BillingResult billingResult) {
        this(billingResult.getResponseCode(), billingResult.getDebugMessage());
    }

    public int getCode() {
        return mCode;
    }

    public String getMsg() {
        return mMsg;
    }

    @Override
    public String toString() {
        return "PurchaseError{code=" + mCode + ", msg='" + mMsg + "'}";
    }
}
