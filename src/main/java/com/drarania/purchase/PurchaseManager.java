/*
 * Wraps one static BillingClient and one PurchaseDispatcher, both made by init, and every later
 * call uses them. init wires the dispatcher in as the client's purchase listener, so buy results
 * and pending completions flow back through it. Each query turns its BillingResult into onSuccess
 * when the code is OK, or into a PurchaseError otherwise.
 */
package com.drarania.purchase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.drarania.purchase.listener.ConsumePurchaseListener;
import com.drarania.purchase.listener.ProductDetailsListener;
import com.drarania.purchase.listener.PurchaseDetailsListener;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app purchases and subscriptions on Google Play Billing. init must run first: it builds the
 * BillingClient that every other call uses. Listeners are answered on the main thread.
 */
public class PurchaseManager {
    private static final String TAG = "PurchaseManager";

    private static BillingClient sBillingClient;
    private static PurchaseDispatcher sDispatcher;
    /** Sent with every purchase event. */
    static String sLearningsId;

    /**
     * Order matters: the log flag and the dispatcher are set before the client is built, because
     * the client takes the dispatcher as its listener. A second init replaces both, and any kept
     * pending tokens stay with the old dispatcher.
     */
    public static void init(final InitParameter parameter) {
        PurchaseLogUtil.sShowLog = parameter.showLog;
        sDispatcher = new PurchaseDispatcher(parameter);
        sBillingClient = BillingClient.newBuilder(parameter.activity)
                .setListener(sDispatcher)
                .enablePendingPurchases()
                .build();
        sBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    parameter.connectedCallback.onSuccess();
                } else {
                    parameter.connectedCallback.onFail(new PurchaseError(billingResult));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                PurchaseLogUtil.log(TAG, "billing service disconnected");
            }
        });
    }

    /** An empty id list answers an empty list at once: there is nothing to ask the store. */
    public static void queryProductDetails(String productType, List<String> productIds, final ProductDetailsListener listener) {
        if (productIds.isEmpty()) {
            listener.onSuccess(new ArrayList<>());
            return;
        }
        // Every id is asked for with the same product type; for example, the ids [coins_100] with
        // INAPP make one Product entry.
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(productType)
                    .build());
        }
        sBillingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (billingResult, productDetailsList) -> {
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        listener.onSuccess(productDetailsList);
                    } else {
                        listener.onFail(new PurchaseError(billingResult));
                    }
                });
    }

    /**
     * The owned purchases of that type. Each pending purchase of a buy here that is now paid is
     * reported to the PendingPurchaseFinishCallback, with or without a listener.
     */
    public static void queryPurchases(String productType, final PurchaseDetailsListener listener) {
        sBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                (billingResult, purchases) -> {
                    // On failure, the listener hears the error if one was given, and no pending
                    // purchase is checked.
                    if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                        PurchaseLogUtil.log(TAG, "queryPurchases " + productType + " failed: " + billingResult.getDebugMessage());
                        if (listener != null) {
                            listener.onFail(new PurchaseError(billingResult));
                        }
                        return;
                    }
                    // Runs before the listener, so the PendingPurchaseFinishCallback fires first,
                    // and it fires even when the listener is null.
                    sDispatcher.finishPendingPurchases(purchases);
                    if (listener != null) {
                        listener.onSuccess(purchases);
                    }
                });
    }

    /**
     * The result reaches the callback in buyParams later, through the dispatcher's
     * onPurchasesUpdated.
     */
    public static void buy(PurchaseDispatcher.BuyParams buyParams) {
        sDispatcher.buy(sBillingClient, buyParams);
    }

    /**
     * Consuming ends ownership of a one-time product, so a later INAPP queryPurchases no longer
     * lists it. listener must not be null.
     */
    public static void consumeAsync(String purchaseToken, final ConsumePurchaseListener listener) {
        sBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                (billingResult, token) -> {
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        listener.onSuccess(token);
                    } else {
                        listener.onFail(new PurchaseError(billingResult));
                    }
                });
    }

    /**
     * Read each time an event is built, so events sent before this call keep the older value, or
     * null.
     */
    public static void setLearningsId(String learningsId) {
        sLearningsId = learningsId;
    }
}
