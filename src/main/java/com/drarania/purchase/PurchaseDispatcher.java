/*
 * Holds the one buy in progress in mCurrentBuy from the launch of the billing flow until the
 * store's answer arrives through onPurchasesUpdated. A purchase that ends pending has its token
 * kept with the buy's extra data. When a later update or a queryPurchases answer shows that token
 * paid, the token is dropped and the PendingPurchaseFinishCallback is told. Every buy outcome
 * passes through sendBuyEvent before the buy's own callback runs.
 */
package com.drarania.purchase;

import android.app.Activity;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.drarania.purchase.listener.ProductDetailsListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs each buy through the billing flow and dispatches the purchase updates: to the current
 * buy's callback, or, for a pending purchase that has been paid since, to the
 * PendingPurchaseFinishCallback. Every buy's outcome also goes out as one event.
 */
public class PurchaseDispatcher implements PurchasesUpdatedListener {
    private static final String TAG = "PurchaseDispatcher";

    /**
     * A buy's request: the product and Activity are fixed, and the rest is set through chained
     * setters. buyCallback must be set, because it is called without a null check.
     */
    public static class BuyParams {
        final Activity activity;
        final String productId;
        BuyCallback buyCallback;
        /**
         * Merged into each event of this buy and, if the buy ends pending, kept until the purchase
         * is paid.
         */
        Bundle extraData;
        String oldProductPurchaseToken;

        public BuyParams(Activity activity, String productId) {
            this.activity = activity;
            this.productId = productId;
        }

        public BuyParams setBuyCallback(BuyCallback buyCallback) {
            this.buyCallback = buyCallback;
            return this;
        }

        public BuyParams setExtraData(Bundle extraData) {
            this.extraData = extraData;
            return this;
        }

        /** The owned subscription that this buy replaces. */
        public BuyParams setOldProductPurchaseToken(String oldProductPurchaseToken) {
            this.oldProductPurchaseToken = oldProductPurchaseToken;
            return this;
        }
    }

    private final InitParameter mParameter;
    /** Each pending purchase's token, with the extra data of the buy that made it. */
    private final Map<String, Bundle> mPendingExtraData = new HashMap<>();
    private BuyParams mCurrentBuy;

    PurchaseDispatcher(InitParameter parameter) {
        mParameter = parameter;
    }

    /**
     * A product in the init subscription list is bought as SUBS, any other as INAPP. Its details
     * are queried first, since the billing flow is launched with them.
     */
    void buy(final BillingClient billingClient, final BuyParams buyParams) {
        // Example: with subsProductList [vip_monthly, vip_yearly], vip_yearly is queried as SUBS,
        // while an unlisted gems_5 is queried as INAPP and, when the store knows no such product,
        // fails below with ITEM_UNAVAILABLE.
        final String productType = mParameter.subsProductList.contains(buyParams.productId) ? ProductType.SUBS : ProductType.INAPP;
        PurchaseManager.queryProductDetails(productType, Collections.singletonList(buyParams.productId), new ProductDetailsListener() {
            @Override
            public void onFail(PurchaseError error) {
                fail(buyParams, error);
            }

            @Override
            public void onSuccess(List<ProductDetails> productDetailsList) {
                if (productDetailsList.isEmpty()) {
                    fail(buyParams, new PurchaseError(BillingResponseCode.ITEM_UNAVAILABLE, "no product details for " + buyParams.productId));
                    return;
                }
                // Only the first entry is used, since a single id was asked for.
                ProductDetails productDetails = productDetailsList.get(0);
                BillingFlowParams.ProductDetailsParams.Builder productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails);
                if (ProductType.SUBS.equals(productType)) {
                    // A subscription is launched with the token of its first offer.
                    productParams.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
                }
                BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(productParams.build()));
                // The replaced subscription's token turns this buy into a subscription change.
                if (buyParams.oldProductPurchaseToken != null) {
                    flowParams.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldPurchaseToken(buyParams.oldProductPurchaseToken)
                            .build());
                }
                // Set before launching, because the update that answers this buy arrives later in
                // onPurchasesUpdated. It is cleared again if the launch is refused, so no later
                // update is matched to a buy that never started.
                mCurrentBuy = buyParams;
                BillingResult result = billingClient.launchBillingFlow(buyParams.activity, flowParams.build());
                if (result.getResponseCode() != BillingResponseCode.OK) {
                    mCurrentBuy = null;
                    fail(buyParams, new PurchaseError(result));
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Read once: at most one purchase of this update answers the buy.
        BuyParams buyParams = mCurrentBuy;
        // A non-OK result or a null list fails the waiting buy, if there is one, with the result's
        // code; a USER_CANCELED result reaches the buy's onFail this way.
        if (billingResult.getResponseCode() != BillingResponseCode.OK || purchases == null) {
            mCurrentBuy = null;
            if (buyParams != null) {
                fail(buyParams, new PurchaseError(billingResult));
            }
            return;
        }
        for (Purchase purchase : purchases) {
            // A paid purchase whose token was kept pending is finished first and never answers the
            // current buy. When no buy is waiting, a purchase that finishes nothing is skipped.
            if (finishPendingPurchase(purchase) || buyParams == null) {
                continue;
            }
            mCurrentBuy = null;
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                sendBuyEvent("purchase_success", buyParams, null);
                buyParams.buyCallback.onSuccess(purchase);
            } else {
                // Any state other than PURCHASED is treated as pending. The token is kept even
                // when the extra data is null, so containsKey still matches it later.
                mPendingExtraData.put(purchase.getPurchaseToken(), buyParams.extraData);
                sendBuyEvent("purchase_pending", buyParams, null);
                buyParams.buyCallback.onPending(purchase);
            }
            // Clearing it makes later purchases in the same list skip the buy callback.
            buyParams = null;
        }
    }

    /** Purchases that the store answered: each kept pending one that is now paid is finished. */
    void finishPendingPurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            finishPendingPurchase(purchase);
        }
    }

    /**
     * Returns true only when the purchase is PURCHASED and its token was kept. Removing the token
     * means a second report of the same purchase returns false, so the callback fires once per
     * token.
     */
    private boolean finishPendingPurchase(Purchase purchase) {
        String token = purchase.getPurchaseToken();
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || !mPendingExtraData.containsKey(token)) {
            return false;
        }
        Bundle extraData = mPendingExtraData.remove(token);
        String extraDataJson = null;
        if (extraData != null) {
            // The extra data becomes a JSON object string; for example, a Bundle holding level=3
            // gives {"level":3}.
            JSONObject json = new JSONObject();
            try {
                for (String key : extraData.keySet()) {
                    json.put(key, extraData.get(key));
                }
            } catch (JSONException e) {
                PurchaseLogUtil.log(TAG, "extra data of " + token + ": " + e);
            }
            extraDataJson = json.toString();
        }
        PurchaseLogUtil.log(TAG, "pending purchase finished: " + token);
        mParameter.pendingPurchaseFinishCallback.onPendingPurchaseFinished(purchase, extraDataJson);
        return true;
    }

    private void fail(BuyParams buyParams, PurchaseError error) {
        sendBuyEvent("purchase_fail", buyParams, error);
        buyParams.buyCallback.onFail(error);
    }

    /**
     * The order of puts decides which value wins: extra-data keys can replace product_id, but
     * production_id and learnings_id are put afterward and always win. learnings_id is read at
     * send time, so it stays null until setLearningsId has run.
     */
    private void sendBuyEvent(String eventName, BuyParams buyParams, PurchaseError error) {
        Bundle params = new Bundle();
        params.putString("product_id", buyParams.productId);
        if (buyParams.extraData != null) {
            params.putAll(buyParams.extraData);
        }
        params.putString("production_id", mParameter.productionId);
        params.putString("learnings_id", PurchaseManager.sLearningsId);
        if (error != null) {
            params.putInt("error_code", error.getCode());
        }
        mParameter.eventListener.sendEvent(eventName, params);
    }
}
