/*
 * Bridges Unity to the PurchaseManager billing layer: Unity calls the static methods, and most of
 * them hop onto the UI thread and forward to PurchaseManager. Results return through
 * UnityPlayer.UnitySendMessage, either to the handler object named in init or, for purchases, to a
 * callback object named per call. init must run first, because it stores the product id lists and
 * the handler name in static fields. On a successful connection it starts QueryProductDetails,
 * which fetches in-app details, then subscription details, caches each under its own lock and
 * signals OnSkuDetailsUpdate. queryInAppSkuDetails and querySubSkuDetails read those caches
 * synchronously, and failed detail fetches retry with growing delays.
 */
package com.drarania.unity.purchase;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.drarania.purchase.BuyCallback;
import com.drarania.purchase.ConnectedCallback;
import com.drarania.purchase.InitParameter;
import com.drarania.purchase.PendingPurchaseFinishCallback;
import com.drarania.purchase.PurchaseDispatcher;
import com.drarania.purchase.PurchaseError;
import com.drarania.purchase.PurchaseLogUtil;
import com.drarania.purchase.PurchaseManager;
import com.drarania.purchase.event.IEventListener;
import com.drarania.purchase.listener.ConsumePurchaseListener;
import com.drarania.purchase.listener.ProductDetailsListener;
import com.drarania.purchase.listener.PurchaseDetailsListener;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseBridge {
    private static final String TAG = "PurchaseBridge";

    /**
     * Product ids set in init and read by every QueryProductDetails attempt, retries included.
     */
    private static List<String> sInAppProductIdList;
    private static List<String> sSubProductIdList;

    /**
     * Cached detail lists, null until the matching query succeeds. Each is written and read only
     * under its own lock, because the synchronous getters run on the caller's thread while the
     * listeners write them.
     */
    private static List<ProductDetails> sInAppProductDetailsList;
    private static List<ProductDetails> sSubProductDetailsList;

    /**
     * Name of the Unity GameObject that receives init, query, detail and event messages; it is
     * assigned in init.
     */
    private static String sMainMessageHandler;

    private static final Object sInAppSkuLock = new Object();
    private static final Object sSubSkuLock = new Object();

    /**
     * Bound to the main looper, so retried queries run on the UI thread like the first attempt.
     */
    private static final Handler sReLoadHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts failed detail fetches and only ever increases; reQueryProductDetails turns it into
     * the backoff delay.
     */
    private static int sRetryAttempt;

    /**
     * The subscription query starts only after the in-app query succeeds, and OnSkuDetailsUpdate
     * is sent only when both succeed. A failure at either stage schedules a full restart from the
     * in-app step, so the in-app cache may be replaced again on a retry.
     */
    private static void QueryProductDetails() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PurchaseLogUtil.log(TAG, "QueryProductDetails INAPP");
                PurchaseManager.queryProductDetails(ProductType.INAPP, sInAppProductIdList, new ProductDetailsListener() {
                    @Override
                    public void onFail(PurchaseError error) {
                        PurchaseLogUtil.log(TAG, "QueryProductDetails INAPP onFail：" + error);
                        reQueryProductDetails();
                    }

                    @Override
                    public void onSuccess(List<ProductDetails> productDetailsList) {
                        PurchaseLogUtil.log(TAG, "QueryProductDetails INAPP onSuccess：" + productDetailsList);
                        // The whole list reference is swapped under the lock, so readers see
                        // either the old list or the new one, never a mix.
                        synchronized (sInAppSkuLock) {
                            sInAppProductDetailsList = productDetailsList;
                        }

                        PurchaseLogUtil.log(TAG, "QueryProductDetails SUBS");
                        PurchaseManager.queryProductDetails(ProductType.SUBS, sSubProductIdList, new ProductDetailsListener() {
                            @Override
                            public void onFail(PurchaseError error) {
                                PurchaseLogUtil.log(TAG, "QueryProductDetails SUBS onFail：" + error);
                                reQueryProductDetails();
                            }

                            @Override
                            public void onSuccess(List<ProductDetails> productDetailsList) {
                                PurchaseLogUtil.log(TAG, "QueryProductDetails SUBS onSuccess：" + productDetailsList);
                                synchronized (sSubSkuLock) {
                                    sSubProductDetailsList = productDetailsList;
                                }
                                UnityPlayer.UnitySendMessage(sMainMessageHandler, "OnSkuDetailsUpdate", "");
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Consumption is fire-and-forget: success and failure are only logged, and nothing is sent
     * back to Unity.
     */
    public static void consumePurchase(String purchaseToken) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PurchaseLogUtil.log(TAG, "startConsumePurchase: " + purchaseToken);
                PurchaseManager.consumeAsync(purchaseToken, new ConsumePurchaseListener() {
                    @Override
                    public void onFail(PurchaseError error) {
                        PurchaseLogUtil.log(TAG, "consumePurchaseFailed: " + error);
                    }

                    @Override
                    public void onSuccess(String purchaseToken) {
                        PurchaseLogUtil.log(TAG, "consumePurchaseSucceed: " + purchaseToken);
                    }
                });
            }
        });
    }

    /**
     * Flattens product details into one JSON string whose price keys are shared by both types.
     * price_amount_micros is the price times one million, so 0.99 becomes 990000. If an exception
     * occurs, such as a missing offer, it is logged and the fields already added are still
     * returned.
     */
    static String getProductDetailsJson(ProductDetails productDetails) {
        JSONObject skuJson = new JSONObject();
        try {
            skuJson.put("productId", productDetails.getProductId());
            skuJson.put("type", productDetails.getProductType());
            skuJson.put("title", productDetails.getTitle());
            skuJson.put("description", productDetails.getDescription());
            // Product types other than INAPP and SUBS get no price fields at all.
            switch (productDetails.getProductType()) {
                case ProductType.INAPP: {
                    ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                    skuJson.put("price", oneTimePurchaseOfferDetails.getFormattedPrice());
                    skuJson.put("price_amount_micros", oneTimePurchaseOfferDetails.getPriceAmountMicros());
                    skuJson.put("price_currency_code", oneTimePurchaseOfferDetails.getPriceCurrencyCode());
                    break;
                }
                case ProductType.SUBS: {
                    // Subscriptions use the first pricing phase of the first offer, and only
                    // subscriptions get subscriptionPeriod.
                    ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails().get(0);
                    ProductDetails.PricingPhase pricingPhase = subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0);
                    skuJson.put("price", pricingPhase.getFormattedPrice());
                    skuJson.put("price_amount_micros", pricingPhase.getPriceAmountMicros());
                    skuJson.put("price_currency_code", pricingPhase.getPriceCurrencyCode());
                    skuJson.put("subscriptionPeriod", pricingPhase.getBillingPeriod());
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return skuJson.toString();
    }

    /**
     * Each element is the purchase's original JSON with its signature added. If one purchase fails
     * to parse, the loop stops and only the earlier purchases are returned.
     */
    static String getPurchaseJson(List<Purchase> purchaseList) {
        JSONArray purchaseArray = new JSONArray();
        try {
            for (Purchase purchase : purchaseList) {
                JSONObject purchaseJson = new JSONObject(purchase.getOriginalJson());
                purchaseJson.put("signature", purchase.getSignature());

                purchaseArray.put(purchaseJson);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return purchaseArray.toString();
    }

    /**
     * Stores the id lists and the handler name on the UI thread before PurchaseManager.init, so
     * every callback wired here can read them. On connection success, the detail fetch starts
     * before OnInitSucceed is sent; on failure Unity gets OnInitFailed with the numeric error
     * code.
     */
    @SuppressWarnings({"unused", "SameParameterValue"})
    public static void init(boolean isShowLog, String productionId, String messageHandler, String[] inAppSkuArray, String[] subSkuArray) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Arrays.asList wraps the Unity arrays as fixed-size lists, and these same lists
                // are handed to PurchaseManager and to every later query.
                sInAppProductIdList = Arrays.asList(inAppSkuArray);
                sSubProductIdList = Arrays.asList(subSkuArray);
                sMainMessageHandler = messageHandler;

                PurchaseManager.init(new InitParameter.Builder(UnityPlayer.currentActivity)
                        .setProductionId(productionId)
                        .setShowLog(isShowLog)
                        .setInAppProductList(sInAppProductIdList)
                        .setSubsProductList(sSubProductIdList)
                        .setPendingPurchaseFinishCallback(new PendingPurchaseFinishCallback() {
                            @Override
                            public void onPendingPurchaseFinished(Purchase purchase, String extraData) {
                                // Pending purchases that complete later are sent as the raw
                                // purchase JSON; the extraData argument is not forwarded to Unity.
                                UnityPlayer.UnitySendMessage(sMainMessageHandler, "OnPendingPurchaseFinished", purchase.getOriginalJson());
                            }
                        })
                        .setConnectedCallback(new ConnectedCallback() {
                            @Override
                            public void onFail(PurchaseError error) {
                                PurchaseLogUtil.log(TAG, "init onFailed: " + error.getMsg());
                                UnityPlayer.UnitySendMessage(sMainMessageHandler, "OnInitFailed", String.valueOf(error.getCode()));
                            }

                            @Override
                            public void onSuccess() {
                                PurchaseLogUtil.log(TAG, "init onSuccess");
                                QueryProductDetails();
                                UnityPlayer.UnitySendMessage(sMainMessageHandler, "OnInitSucceed", "");
                            }
                        })
                        .setEventListener(new IEventListener() {
                            @Override
                            public void sendEvent(String eventName, Bundle params) {
                                sendUnityEvent(eventName, params);
                            }
                        })
                        .build());
            }
        });
    }

    /**
     * Buys newProductId and reports OnPending or OnSuccess with the purchase JSON, or OnFail with
     * the error code, to the callback object the caller names. A non-empty oldProductId marks a
     * subscription change: owned subscriptions are queried first, and the token of the old product
     * is attached to the params. If that query fails or finds no match, the purchase still goes
     * ahead without a token.
     */
    @SuppressWarnings({"unused"})
    public static void purchase(final String oldProductId, final String newProductId, final String extraDataStr, final String callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final PurchaseDispatcher.BuyParams buyParam = new PurchaseDispatcher.BuyParams(UnityPlayer.currentActivity, newProductId)
                        .setBuyCallback(new BuyCallback() {
                            @Override
                            public void onPending(Purchase purchase) {
                                PurchaseLogUtil.log(TAG, "buy onPending: " + purchase.toString());
                                UnityPlayer.UnitySendMessage(callback, "OnPending", purchase.getOriginalJson());
                            }

                            @Override
                            public void onFail(PurchaseError error) {
                                PurchaseLogUtil.log(TAG, "buy onFail: " + error);
                                UnityPlayer.UnitySendMessage(callback, "OnFail", String.valueOf(error.getCode()));
                            }

                            @Override
                            public void onSuccess(Purchase result) {
                                PurchaseLogUtil.log(TAG, "buy onSuccess: " + result.toString());
                                UnityPlayer.UnitySendMessage(callback, "OnSuccess", result.getOriginalJson());
                            }
                        });
                // Extra data must be a JSON object string. If it does not parse, jsonObject stays
                // null, transformJsonToBundle returns null and no extra data is attached.
                if (!TextUtils.isEmpty(extraDataStr)) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(extraDataStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Bundle extraData = Utils.transformJsonToBundle(jsonObject);
                    if (extraData != null)
                        buyParam.setExtraData(extraData);
                }
                if (TextUtils.isEmpty(oldProductId)) {
                    PurchaseLogUtil.log(TAG, "buy start with no oldSkuId");
                    PurchaseManager.buy(buyParam);
                } else {
                    // Subscription change: look up the purchase token of the old product
                    PurchaseManager.queryPurchases(ProductType.SUBS, new PurchaseDetailsListener() {
                        @Override
                        public void onFail(PurchaseError error) {
                            PurchaseLogUtil.log(TAG, "buy start query old purchase fail");
                            PurchaseManager.buy(buyParam);
                        }

                        @Override
                        public void onSuccess(List<Purchase> purchases) {
                            for (Purchase purchase : purchases) {
                                // Takes the first owned subscription whose product list contains
                                // oldProductId; any later matches are ignored because of the
                                // break.
                                if (purchase.getProducts().contains(oldProductId)) {
                                    PurchaseLogUtil.log(TAG, "buy start query old purchase success，oldProductId：" + oldProductId + " oldPurchaseToken: " + purchase.getPurchaseToken());
                                    buyParam.setOldProductPurchaseToken(purchase.getPurchaseToken());
                                    break;
                                }
                            }
                            PurchaseManager.buy(buyParam);
                        }
                    });
                }
            }
        });
    }

    /**
     * A plain purchase: the empty oldProductId sends it straight to PurchaseManager.buy without
     * querying owned subscriptions.
     */
    @SuppressWarnings({"unused"})
    public static void purchase(final String productId, final String extraDataStr, final String callback) {
        purchase("", productId, extraDataStr, callback);
    }

    /**
     * Synchronous read of the in-app cache, giving one JSON string per product in list order. It
     * returns null before the first successful fetch and an empty array if the fetch returned no
     * products.
     */
    @SuppressWarnings({"unused"})
    public static String[] queryInAppSkuDetails() {
        synchronized (sInAppSkuLock) {
            if (sInAppProductDetailsList == null) return null;

            String[] skuDetails = new String[sInAppProductDetailsList.size()];
            for (int i = 0; i < sInAppProductDetailsList.size(); i++) {
                skuDetails[i] = getProductDetailsJson(sInAppProductDetailsList.get(i));
            }
            return skuDetails;
        }
    }

    /**
     * productType should be INAPP or SUBS; for any other value the query still runs, but neither
     * switch sends anything back to Unity.
     */
    @SuppressWarnings({"unused"})
    public static void queryPurchase(final String productType) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PurchaseManager.queryPurchases(productType, new PurchaseDetailsListener() {
                    @Override
                    public void onFail(PurchaseError error) {
                        // The product type picks the message name, so Unity gets separate success
                        // and failure messages for in-app products and subscriptions.
                        switch (productType) {
                            case ProductType.INAPP:
                                UnityPlayer.UnitySendMessage(sMainMessageHandler, "OnQueryPurchaseInAppFailed", String.valueOf(error.getCode()));
                                break;
                            case ProductType.SUBS:
                                UnityPlayer.UnitySendMessage(sMainMessageHandler, "OnQueryPurchaseSubsFailed", String.valueOf(error.getCode()));
                                break;
                        }
                    }

                    @Override
                    public void onSuccess(List<Purchase> purchases) {
                        switch (productType) {
                            case ProductType.INAPP:
                                UnityPlayer.UnitySendMessage(sMainMessageHandler, "OnQueryPurchaseInApp", getPurchaseJson(purchases));
                                break;
                            case ProductType.SUBS:
                                UnityPlayer.UnitySendMessage(sMainMessageHandler, "OnQueryPurchaseSubs", getPurchaseJson(purchases));
                                break;
                        }
                    }
                });
            }
        });
    }

    /**
     * Same contract as queryInAppSkuDetails, but reads the subscription cache under its own lock.
     */
    @SuppressWarnings({"unused"})
    public static String[] querySubSkuDetails() {
        synchronized (sSubSkuLock) {
            if (sSubProductDetailsList == null) return null;

            String[] skuDetails = new String[sSubProductDetailsList.size()];
            for (int i = 0; i < sSubProductDetailsList.size(); i++) {
                skuDetails[i] = getProductDetailsJson(sSubProductDetailsList.get(i));
            }
            return skuDetails;
        }
    }

    /**
     * The delay is 2^min(8, attempts) seconds: attempts 1, 2 and 3 wait 2, 4 and 8 s, and from the
     * eighth attempt on every wait is 256 s.
     */
    private static void reQueryProductDetails() {
        sRetryAttempt++;

        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(8, sRetryAttempt)));
        sReLoadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                QueryProductDetails();
            }
        }, delayMillis);
    }

    /**
     * Both purchase types are re-queried with a null listener, so this method reports nothing to
     * Unity itself.
     */
    @SuppressWarnings({"unused"})
    public static void restore() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PurchaseManager.queryPurchases(ProductType.SUBS, null);
                PurchaseManager.queryPurchases(ProductType.INAPP, null);
            }
        });
    }

    private static void runOnUiThread(Runnable runnable) {
        UnityPlayer.currentActivity.runOnUiThread(runnable);
    }

    /**
     * Sends a PurchaseManager event to Unity as one flat JSON object holding every bundle entry
     * plus the event name under eventNameKey. A bundle entry with that same key is overwritten,
     * and any failure is only logged.
     */
    public static void sendUnityEvent(String eventName, Bundle params) {
        JSONObject jsonObject = new JSONObject();
        Set<String> keys = params.keySet();
        try {
            for (String key : keys) {
                jsonObject.put(key, params.get(key));
            }
            jsonObject.put("eventNameKey", eventName);

            PurchaseLogUtil.log(TAG, "send event:" + eventName);
            UnityPlayer.UnitySendMessage(sMainMessageHandler, "SendEvent", jsonObject.toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the id through to PurchaseManager on the UI thread.
     */
    public static void setLearningsId(final String learningsId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PurchaseManager.setLearningsId(learningsId);
            }
        });
    }
}
