/*
 * Each call is answered from FakePlayStore's static fields, so every client shares one store, and
 * a failed connection or query comes only from a test's setting there.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play Billing Library 7, which only talks to the Play Store app: the members
 * that this project calls, under the library's names and signatures, so that the same code builds
 * against the real library in a Unity build. FakePlayStore stands in for the store behind it.
 * Answers reach the listeners on the main thread, as the real library's do.
 */
public class BillingClient {
    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_NOT_OWNED = 8;
    }

    private static final BillingResult OK_RESULT = new BillingResult(BillingResponseCode.OK, "");

    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, while the real builder keeps it and its build throws without
     * one.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing, and build never checks it, while the real build throws
         * IllegalArgumentException unless pending purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Never calls onBillingServiceDisconnected, which the real library calls when the service
     * connection drops.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        int code = FakePlayStore.connectionResponseCode;
        connected = code == BillingResponseCode.OK;
        BillingResult result = connected ? OK_RESULT : new BillingResult(code, "Billing service unavailable on device");
        answer(() -> stateListener.onBillingSetupFinished(result));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        BillingResult result = connectionResult();
        int queryCode = FakePlayStore.nextQueryResponseCode;
        if (connected && queryCode != BillingResponseCode.OK) {
            FakePlayStore.nextQueryResponseCode = BillingResponseCode.OK;
            result = new BillingResult(queryCode, "Product details query failed");
        }
        List<ProductDetails> found = new ArrayList<>();
        if (result == OK_RESULT) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                ProductDetails details = FakePlayStore.catalogue.get(product.productId);
                if (details != null && details.getProductType().equals(product.productType)) {
                    found.add(details);
                }
            }
        }
        BillingResult answer = result;
        answer(() -> listener.onProductDetailsResponse(answer, found));
    }

    /**
     * Unpaid unless a test has set the next purchase state: the user cancels the flow. A paid or
     * pending purchase is owned at once and reported to the PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity is ignored and no purchase screen is shown; the outcome comes straight from
        // FakePlayStore.
        if (!connected) {
            return connectionResult();
        }
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        if (!FakePlayStore.catalogue.containsKey(productId)) {
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase");
        }
        int state = FakePlayStore.nextPurchaseState;
        FakePlayStore.nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
        if (state == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            answer(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null));
        } else {
            String oldToken = params.subscriptionUpdateParams == null ? null : params.subscriptionUpdateParams.oldPurchaseToken;
            Purchase purchase = FakePlayStore.buy(productId, state, oldToken);
            answer(() -> listener.onPurchasesUpdated(OK_RESULT, Collections.singletonList(purchase)));
        }
        return OK_RESULT;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        BillingResult result = connectionResult();
        List<Purchase> purchases = connected ? FakePlayStore.owned(params.productType) : new ArrayList<>();
        answer(() -> listener.onQueryPurchasesResponse(result, purchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult result = connectionResult();
        if (connected && !FakePlayStore.consume(params.purchaseToken)) {
            result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        }
        BillingResult answer = result;
        answer(() -> listener.onConsumeResponse(answer, params.purchaseToken));
    }

    private BillingResult connectionResult() {
        return connected ? OK_RESULT : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected");
    }

    private static void answer(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
