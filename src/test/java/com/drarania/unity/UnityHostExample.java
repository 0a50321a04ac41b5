/*
 * Walks through the calls a game makes, in order: device queries, the user agent and review
 * requests, then purchase setup, product queries, one buy, an owned-purchases query and a restore.
 */
package com.drarania.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.FakePlayStore;
import com.drarania.unity.nativeutil.NativeUtils;
import com.drarania.unity.purchase.PurchaseBridge;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the Unity host's part, under Robolectric, and prints what comes back: the values returned
 * here, and each UnitySendMessage as the UnityPlayer stand-in prints it. It asserts nothing, and
 * `mvn test` leaves it out: run it with `mvn -q test -Dtest=UnityHostExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void runAsAGameWould() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The products that the developer lists in the Play Console.
        FakePlayStore.listInAppProduct("coins_100", "100 coins", "A bag of coins", 990_000, "USD");
        // Prices are in micros: 990_000 shows as $0.99 and 4_990_000 as $4.99, as
        // PurchaseBridgeTest asserts. P1M is one month.
        FakePlayStore.listSubscription("vip_monthly", "VIP", "VIP for a month", 4_990_000, "USD", "P1M");

        System.out.println("getDeviceCountry: " + NativeUtils.getDeviceCountry());
        System.out.println("getDeviceLanguage: " + NativeUtils.getDeviceLanguage());
        System.out.println("getPrivateDataPath: " + NativeUtils.getPrivateDataPath());
        // Answers asynchronously, tagged with request id 1, rather than returning a value, so the
        // main looper is run to deliver the answer.
        NativeUtils.getWebViewUA(1);
        runMainLooper();
        NativeUtils.showRateActivity(2);
        runMainLooper();

        // Connects and queries both lists, and the two SKU queries below print what came back.
        PurchaseBridge.init(true, "production-1", "PurchaseHandler", new String[]{"coins_100"}, new String[]{"vip_monthly"});
        runMainLooper();
        System.out.println("queryInAppSkuDetails: " + Arrays.toString(PurchaseBridge.queryInAppSkuDetails()));
        System.out.println("querySubSkuDetails: " + Arrays.toString(PurchaseBridge.querySubSkuDetails()));
        // The keys of the extra-data JSON, here level, end up in this buy's event.
        PurchaseBridge.purchase("coins_100", "{\"level\":3}", "Shop");
        runMainLooper();
        PurchaseBridge.queryPurchase("inapp");
        runMainLooper();
        PurchaseBridge.restore();
        runMainLooper();
    }

    /**
     * Robolectric holds main-looper tasks until idle runs them, so every asynchronous step is
     * followed by this call.
     */
    private static void runMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
