/*
 * Drives PurchaseBridge against FakePlayStore under Robolectric and reads the results from
 * UnityPlayer.messages, where each entry is an "object.method: payload" line. setUp lists one
 * in-app product and two subscriptions before each test. Every test then calls init first, so the
 * connection and the product queries have finished before anything else runs. The main looper is
 * idled after each asynchronous call, because replies are delivered there.
 */
package com.drarania.unity.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.FakePlayStore;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseBridgeTest {
    private static final String HANDLER = "PurchaseHandler";
    private static final String SHOP = "Shop";

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.messages.clear();
        // Reset before the listings, so each test starts from these three products.
        FakePlayStore.reset();
        FakePlayStore.listInAppProduct("coins_100", "100 coins", "A bag of coins", 990_000, "USD");
        FakePlayStore.listSubscription("vip_monthly", "VIP", "VIP for a month", 4_990_000, "USD", "P1M");
        FakePlayStore.listSubscription("vip_yearly", "VIP year", "VIP for a year", 39_990_000, "USD", "P1Y");
    }

    private static void init() {
        // Lists coins_100 as in-app and both vip ids as subscriptions, so PurchaseDispatcher.buy
        // buys the vip ids as SUBS.
        PurchaseBridge.init(false, "production-1", HANDLER, new String[]{"coins_100"}, new String[]{"vip_monthly", "vip_yearly"});
        idle();
    }

    private static void idle() {
        // idle runs only the tasks due now; delayed ones need runToEndOfTasks, as the backoff test
        // shows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last message that the Unity object's method received, or null. */
    private static String received(String gameObject, String method) {
        // Because the last match wins, a second SendEvent hides the first.
        String prefix = gameObject + "." + method + ": ";
        String found = null;
        for (String message : UnityPlayer.messages) {
            if (message.startsWith(prefix)) found = message.substring(prefix.length());
        }
        return found;
    }

    /** Buys with the store set to end the purchase in that state, and answers its JSON. */
    private static JSONObject buy(int purchaseState, String oldProductId, String productId, String extraData) throws Exception {
        FakePlayStore.setNextPurchaseState(purchaseState);
        PurchaseBridge.purchase(oldProductId, productId, extraData, SHOP);
        idle();
        // A PURCHASED state leads to OnSuccess and any other state to OnPending, matching
        // PurchaseDispatcher's split.
        String method = purchaseState == Purchase.PurchaseState.PURCHASED ? "OnSuccess" : "OnPending";
        return new JSONObject(received(SHOP, method));
    }

    @Test
    public void initConnectsAndQueriesBothProductTypes() throws Exception {
        init();

        // Both callbacks carry an empty payload.
        assertEquals("", received(HANDLER, "OnInitSucceed"));
        assertEquals("", received(HANDLER, "OnSkuDetailsUpdate"));
        JSONObject coins = new JSONObject(PurchaseBridge.queryInAppSkuDetails()[0]);
        assertEquals("coins_100", coins.getString("productId"));
        // 990_000 micros is $0.99, since micros are millionths of the currency unit.
        assertEquals("$0.99", coins.getString("price"));
        assertEquals(990_000, coins.getLong("price_amount_micros"));
        assertEquals("USD", coins.getString("price_currency_code"));
        String[] subs = PurchaseBridge.querySubSkuDetails();
        // Both listed subscriptions come back, with vip_monthly first.
        assertEquals(2, subs.length);
        JSONObject vip = new JSONObject(subs[0]);
        assertEquals("subs", vip.getString("type"));
        assertEquals("$4.99", vip.getString("price"));
        assertEquals("P1M", vip.getString("subscriptionPeriod"));
    }

    @Test
    public void failedConnectionReportsTheCodeAndQueriesFailToo() {
        FakePlayStore.failConnection(BillingResponseCode.BILLING_UNAVAILABLE);
        init();
        // BILLING_UNAVAILABLE's code reaches OnInitFailed as the text 3.
        assertEquals("3", received(HANDLER, "OnInitFailed"));

        // With no connection, the owned-purchases query fails as well instead of answering.
        PurchaseBridge.queryPurchase("inapp");
        idle();
        assertEquals("-1", received(HANDLER, "OnQueryPurchaseInAppFailed"));
    }

    @Test
    public void failedProductQueryIsRetriedAfterTheBackoff() {
        // Only the next query fails, and the retry that follows succeeds.
        FakePlayStore.failNextProductDetailsQuery(BillingResponseCode.SERVICE_UNAVAILABLE);
        init();
        // idle ran the failed query but not the delayed retry, so nothing has been reported yet.
        assertNull(received(HANDLER, "OnSkuDetailsUpdate"));

        // Running the delayed tasks lets the retry run and report.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertEquals("", received(HANDLER, "OnSkuDetailsUpdate"));
    }

    @Test
    public void unpaidOrUnlistedPurchaseFails() throws Exception {
        init();
        // No purchase state was set for this buy, and the test expects USER_CANCELED both as
        // OnFail and as a purchase_fail event carrying that error_code.
        PurchaseBridge.purchase("coins_100", "", SHOP);
        idle();
        assertEquals(String.valueOf(BillingResponseCode.USER_CANCELED), received(SHOP, "OnFail"));
        JSONObject event = new JSONObject(received(HANDLER, "SendEvent"));
        assertEquals("purchase_fail", event.getString("eventNameKey"));
        assertEquals(BillingResponseCode.USER_CANCELED, event.getInt("error_code"));

        // gems_5 is in neither list, so it is queried as INAPP, gets no details and fails with
        // ITEM_UNAVAILABLE before any flow starts.
        PurchaseBridge.purchase("gems_5", "", SHOP);
        idle();
        assertEquals(String.valueOf(BillingResponseCode.ITEM_UNAVAILABLE), received(SHOP, "OnFail"));
    }

    @Test
    public void paidPurchaseSucceedsAndSendsItsEvent() throws Exception {
        init();
        // Set before buying, because the event reads the learnings id at the moment it is built.
        PurchaseBridge.setLearningsId("learnings-9");
        JSONObject purchase = buy(Purchase.PurchaseState.PURCHASED, "", "coins_100", "{\"level\":3,\"source\":\"shop\"}");

        assertEquals("coins_100", purchase.getJSONArray("productIds").getString(0));
        JSONObject event = new JSONObject(received(HANDLER, "SendEvent"));
        assertEquals("purchase_success", event.getString("eventNameKey"));
        assertEquals("coins_100", event.getString("product_id"));
        assertEquals("production-1", event.getString("production_id"));
        assertEquals("learnings-9", event.getString("learnings_id"));
        // The extra data's keys are merged into the event params next to the product, production
        // and learnings ids.
        assertEquals(3, event.getInt("level"));
        assertEquals("shop", event.getString("source"));
    }

    @Test
    public void pendingPurchaseFinishesOnRestore() throws Exception {
        init();
        // Buying into the pending state keeps the token together with the extra data for later.
        JSONObject pending = buy(Purchase.PurchaseState.PENDING, "", "coins_100", "{\"level\":3}");
        assertEquals("purchase_pending", new JSONObject(received(HANDLER, "SendEvent")).getString("eventNameKey"));

        PurchaseBridge.restore();
        // While the purchase is still pending it is not PURCHASED, so restore finishes nothing.
        idle();
        assertNull(received(HANDLER, "OnPendingPurchaseFinished"));

        FakePlayStore.completePendingPurchase(pending.getString("purchaseToken"));
        // The first restore after completion finishes the purchase and drops the kept token. The
        // second restore finds nothing kept, so exactly one OnPendingPurchaseFinished arrives.
        PurchaseBridge.restore();
        idle();
        PurchaseBridge.restore();
        idle();
        JSONObject finished = new JSONObject(received(HANDLER, "OnPendingPurchaseFinished"));
        assertEquals(pending.getString("purchaseToken"), finished.getString("purchaseToken"));
        assertEquals(Purchase.PurchaseState.PURCHASED, finished.getInt("purchaseState"));
        assertEquals(1, UnityPlayer.messages.stream().filter(m -> m.contains("OnPendingPurchaseFinished")).count());
    }

    @Test
    public void subscriptionChangeReplacesTheOldSubscription() throws Exception {
        init();
        // Owning vip_monthly first gives the change an old subscription to replace.
        buy(Purchase.PurchaseState.PURCHASED, "", "vip_monthly", "");
        // Passing vip_monthly as the old product makes this buy a subscription change, so only
        // vip_yearly stays owned.
        buy(Purchase.PurchaseState.PURCHASED, "vip_monthly", "vip_yearly", "");

        PurchaseBridge.queryPurchase("subs");
        idle();
        JSONArray subs = new JSONArray(received(HANDLER, "OnQueryPurchaseSubs"));
        assertEquals(1, subs.length());
        assertEquals("vip_yearly", subs.getJSONObject(0).getJSONArray("productIds").getString(0));
    }

    @Test
    public void queryPurchaseAnswersEachKindWithItsSignature() throws Exception {
        init();
        JSONObject coins = buy(Purchase.PurchaseState.PURCHASED, "", "coins_100", "");

        PurchaseBridge.queryPurchase("inapp");
        // Both queries are queued before a single idle, and each answers to its own method.
        PurchaseBridge.queryPurchase("subs");
        idle();
        JSONObject owned = new JSONArray(received(HANDLER, "OnQueryPurchaseInApp")).getJSONObject(0);
        assertEquals(coins.getString("purchaseToken"), owned.getString("purchaseToken"));
        assertFalse(owned.getString("signature").isEmpty());
        // The coins purchase is INAPP, so the subscription answer is an empty array.
        assertEquals("[]", received(HANDLER, "OnQueryPurchaseSubs"));
    }

    @Test
    public void consumedPurchaseIsNoLongerOwned() throws Exception {
        init();
        JSONObject coins = buy(Purchase.PurchaseState.PURCHASED, "", "coins_100", "");

        // Consuming ends ownership of the one-time product, so the later INAPP query comes back
        // empty.
        PurchaseBridge.consumePurchase(coins.getString("purchaseToken"));
        idle();
        PurchaseBridge.queryPurchase("inapp");
        idle();
        assertEquals("[]", received(HANDLER, "OnQueryPurchaseInApp"));
    }

    @Test
    public void jsonToBundleCopiesOnlyTopLevelScalars() throws Exception {
        assertNull(Utils.transformJsonToBundle(null));

        Bundle bundle = Utils.transformJsonToBundle(new JSONObject(
                "{\"b\":true,\"i\":3,\"d\":1.5,\"s\":\"x\",\"l\":12345678901,\"o\":{\"k\":1},\"a\":[1],\"n\":null}"));
        assertTrue(bundle.getBoolean("b"));
        assertEquals(3, bundle.getInt("i"));
        assertEquals(1.5, bundle.getDouble("d"), 0);
        assertEquals("x", bundle.getString("s"));
        // 12345678901 is beyond the int range and is kept as a long.
        assertEquals(12345678901L, bundle.getLong("l"));
        assertEquals(5, bundle.size());
    }
}
