/*
 * Holds the shared state that BillingClient reads and changes: tests list products and set the
 * next answers, and BillingClient's calls buy, list and consume purchases here. All fields are
 * static, so state carries across clients and tests until reset is called.
 */
package com.android.billingclient.api;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store app behind BillingClient, which a device has: the products listed
 * in the Play Console (none until listed), the purchases owned (none at first) and how the next
 * purchase ends. It answers unpaid: only a test's own call makes a purchase paid or pending.
 */
public final class FakePlayStore {
    static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    static final List<Purchase> ownedPurchases = new ArrayList<>();
    static int connectionResponseCode = BillingClient.BillingResponseCode.OK;
    static int nextQueryResponseCode = BillingClient.BillingResponseCode.OK;
    static int nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    private static int sOrderCount;

    public static void reset() {
        catalogue.clear();
        ownedPurchases.clear();
        connectionResponseCode = BillingClient.BillingResponseCode.OK;
        nextQueryResponseCode = BillingClient.BillingResponseCode.OK;
        nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    }

    public static void listInAppProduct(String productId, String title, String description, long priceAmountMicros, String priceCurrencyCode) {
        catalogue.put(productId, new ProductDetails(productId, BillingClient.ProductType.INAPP, title, description, priceAmountMicros, priceCurrencyCode, null));
    }

    public static void listSubscription(String productId, String title, String description, long priceAmountMicros, String priceCurrencyCode, String billingPeriod) {
        catalogue.put(productId, new ProductDetails(productId, BillingClient.ProductType.SUBS, title, description, priceAmountMicros, priceCurrencyCode, billingPeriod));
    }

    /** For tests: startConnection answers this code until reset. */
    public static void failConnection(int responseCode) {
        connectionResponseCode = responseCode;
    }

    /** For tests: the next product details query answers this code. */
    public static void failNextProductDetailsQuery(int responseCode) {
        nextQueryResponseCode = responseCode;
    }

    /** For tests: the next purchase ends PURCHASED or PENDING instead of being cancelled. */
    public static void setNextPurchaseState(int purchaseState) {
        nextPurchaseState = purchaseState;
    }

    /**
     * For tests: an owned pending purchase is paid, as while the game is not running, so the game
     * sees it as PURCHASED on its next purchase query.
     */
    public static void completePendingPurchase(String purchaseToken) throws Exception {
        for (int i = 0; i < ownedPurchases.size(); i++) {
            Purchase purchase = ownedPurchases.get(i);
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                JSONObject json = new JSONObject(purchase.getOriginalJson()).put("purchaseState", Purchase.PurchaseState.PURCHASED);
                ownedPurchases.set(i, signed(json));
            }
        }
    }

    /** A subscription change gives up the owned purchase of the old token. */
    static Purchase buy(String productId, int purchaseState, String oldPurchaseToken) {
        // Buying a product already owned adds a second purchase, while the real store answers
        // ITEM_ALREADY_OWNED instead.
        ownedPurchases.removeIf(owned -> owned.getPurchaseToken().equals(oldPurchaseToken));
        try {
            Purchase purchase = signed(new JSONObject()
                    .put("orderId", "GPA.0000-" + ++sOrderCount)
                    .put("productIds", new JSONArray().put(productId))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", purchaseState)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("quantity", 1));
            ownedPurchases.add(purchase);
            return purchase;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static List<Purchase> owned(String productType) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : ownedPurchases) {
            if (catalogue.get(purchase.getProducts().get(0)).getProductType().equals(productType)) {
                purchases.add(purchase);
            }
        }
        return purchases;
    }

    static boolean consume(String purchaseToken) {
        return ownedPurchases.removeIf(owned -> owned.getPurchaseToken().equals(purchaseToken));
    }

    /** The store signs the purchase JSON; here the signature is its SHA-256 digest. */
    private static Purchase signed(JSONObject json) throws Exception {
        String originalJson = json.toString();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes("UTF-8"));
        return new Purchase(originalJson, Base64.encodeToString(digest, Base64.NO_WRAP));
    }
}
