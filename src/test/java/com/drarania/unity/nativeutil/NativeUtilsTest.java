/*
 * Checks NativeUtils under Robolectric. Synchronous getters are compared with their return values.
 * Asynchronous calls are checked through the one message each leaves in UnityPlayer.messages: a
 * JSON reply that carries the request id, the method and the content.
 */
package com.drarania.unity.nativeutil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilsTest {
    /**
     * Captured when the test instance is made and restored after each test, because setDefault
     * changes the whole JVM.
     */
    private final Locale defaultLocale = Locale.getDefault();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Cleared so that assertReply's count of exactly one sees only this test's reply.
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() {
        Locale.setDefault(defaultLocale);
    }

    /** Unity's "NativeUtilsMonoBehaviour" received this one reply. */
    private static void assertReply(int requestId, String method, String content) throws Exception {
        // Runs posted main-looper tasks first, so a reply posted there is in the list before it is
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, UnityPlayer.messages.size());
        String prefix = "NativeUtilsMonoBehaviour.Callback: ";
        // Example: for getWebViewUA(7), the text after the prefix is a JSON object whose
        // NativeUtils_id is 7.
        JSONObject reply = new JSONObject(UnityPlayer.messages.get(0).substring(prefix.length()));
        assertEquals(requestId, reply.getInt("NativeUtils_id"));
        assertEquals(method, reply.getString("NativeUtils_method"));
        assertEquals(content, reply.getString("NativeUtils_content"));
    }

    @Test
    public void deviceCountryIsTheSimsThenTheLocales() {
        Locale.setDefault(new Locale("pt", "BR"));
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country wins and comes back as set, in lower case. Once the SIM country is
        // empty, the result falls back to the default locale's country, BR.
        shadowOf(telephonyManager).setSimCountryIso("fr");
        assertEquals("fr", NativeUtils.getDeviceCountry());

        shadowOf(telephonyManager).setSimCountryIso("");
        assertEquals("BR", NativeUtils.getDeviceCountry());
    }

    @Test
    public void deviceLanguageIsUpperCased() {
        // Locale.FRANCE has the language fr, which comes back upper-cased as FR.
        Locale.setDefault(Locale.FRANCE);
        assertEquals("FR", NativeUtils.getDeviceLanguage());
    }

    @Test
    public void privateDataPathIsTheFilesDirectory() {
        assertEquals(activity.getFilesDir().getAbsolutePath(), NativeUtils.getPrivateDataPath());
    }

    @Test
    public void webViewUserAgentComesBackWithTheRequestId() throws Exception {
        NativeUtils.getWebViewUA(7);
        assertReply(7, "OnGetWebViewUserAgent", WebSettings.getDefaultUserAgent(activity));
    }

    @Test
    public void requestURLWithUASendsTheWebViewUserAgent() throws Exception {
        CompletableFuture<String> userAgent = new CompletableFuture<>();
        // Port 0 lets the system pick a free port, which is read back to build the url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Status 204 with length -1 sends no body. The future is then completed with the
            // User-Agent header the request carried.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            userAgent.complete(exchange.getRequestHeaders().getFirst("User-Agent"));
        });
        server.start();
        try {
            NativeUtils.requestURLWithUA("http://127.0.0.1:" + server.getAddress().getPort() + "/ping");
            // The request arrives on the server's thread, so the test waits on the future for up
            // to 10 seconds instead of idling the looper.
            assertEquals(WebSettings.getDefaultUserAgent(activity), userAgent.get(10, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void rateActivityReportsTheFinishedFlow() throws Exception {
        NativeUtils.showRateActivity(3);
        // Under Robolectric the reply arrives after one idle, with the content "0".
        assertReply(3, "OnReviewComplete", "0");
    }
}
