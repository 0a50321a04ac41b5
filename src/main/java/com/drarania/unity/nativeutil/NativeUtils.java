/*
 * Static helpers that Unity calls to read the device country, language and private storage path,
 * to get the WebView user agent, to send a GET request with that agent, and to show the Google
 * Play in-app review. Results that need the UI thread come back asynchronously through
 * SendMessage. It wraps the method name, the caller's request id and the content in JSON and sends
 * them to the Callback method of the NativeUtilsMonoBehaviour object. The id lets the Unity side
 * match each reply to its call. Most methods read UnityPlayer.currentActivity, so they need a live
 * activity.
 */
package com.drarania.unity.nativeutil;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.drarania.unity.nativeutil.internal.ExecutorUtils;
import com.drarania.unity.nativeutil.internal.NetworkUtils;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class NativeUtils {

    /**
     * The map is built as a HashMap, so key order in the JSON is not fixed. For example, method
     * OnGetWebViewUserAgent with id 7 yields an object with NativeUtils_id 7, NativeUtils_method
     * and NativeUtils_content holding the agent string.
     */
    private static void SendMessage(String method, int requestId, String content) {
        Map<String, Object> args = new HashMap<>();
        args.put("NativeUtils_id", requestId);
        args.put("NativeUtils_method", method);
        args.put("NativeUtils_content", content);

        JSONObject json = new JSONObject(args);
        UnityPlayer.UnitySendMessage("NativeUtilsMonoBehaviour", "Callback", json.toString());
    }

    /**
     * Prefers the SIM's ISO country code. It falls back to the default locale's country,
     * upper-cased, when the telephony service is absent, the code is empty, or the lookup throws.
     * The SIM value is returned without upper-casing, so the two paths can differ in case.
     */
    public static String getDeviceCountry() {
        String result;
        try {
            TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                result = tm.getSimCountryIso();
                if (!TextUtils.isEmpty(result)) {
                    return result;
                }
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return Locale.getDefault().getCountry().toUpperCase();
    }

    public static String getDeviceLanguage() {
        return Locale.getDefault().getLanguage().toUpperCase();
    }

    public static String getPrivateDataPath() {
        return UnityPlayer.currentActivity.getFilesDir().getAbsolutePath();
    }

    /**
     * The agent is read on the UI thread because the fallback in getWebViewUA builds a WebView.
     * The reply is posted as OnGetWebViewUserAgent with the caller's requestId.
     */
    public static void getWebViewUA(final int requestId) {
        runOnUiThread(() -> {
            final String ua = getWebViewUA();
            SendMessage("OnGetWebViewUserAgent", requestId, ua);
        });
    }

    /**
     * The agent is read on the UI thread, then the GET runs on the background executor so network
     * I/O stays off the main thread. The response is closed at once, its body is ignored, and
     * failures are only logged; nothing is reported to Unity.
     */
    public static void requestURLWithUA(final String url) {
        runOnUiThread(() -> {
            final String ua = getWebViewUA();
            final Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", ua);

            ExecutorUtils.runExecutorService(() -> {
                try {
                    NetworkUtils.doOkHttpGet(url, headers, null).close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            });
        });
    }

    private static void runOnUiThread(Runnable runnable) {
        UnityPlayer.currentActivity.runOnUiThread(runnable);
    }

    /**
     * platform Android
     * GooglePlay请求系统评论
     *
     * @param requestId 方法调用过程唯一id
     */
    public static void showRateActivity(int requestId) {
        // Reports to Unity through OnReviewComplete: 0 once a launched flow completes, whether or
        // not it succeeded; 1 when the review request fails; 2 when creating the manager or
        // starting the request throws.
        try {
            final ReviewManager reviewManager = ReviewManagerFactory.create(UnityPlayer.currentActivity);
            Task<ReviewInfo> request = reviewManager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Log.i("Review", "request success...");
                    // We got the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = reviewManager.launchReviewFlow(UnityPlayer.currentActivity, reviewInfo);
                    flow.addOnCompleteListener(task2 -> {
                        // The flow has finished; report completion whatever the result.
                        Log.i("Review", "launch result:" + task2.isSuccessful());
                        SendMessage("OnReviewComplete", requestId, "0");
                    });
                } else {
                    // There was some problem requesting the review flow.
                    Log.i("Review", "request failed...");
                    SendMessage("OnReviewComplete", requestId, "1");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            SendMessage("OnReviewComplete", requestId, "2");
        }
    }

    /**
     * The static default agent needs no WebView, so it is tried first. If it throws, a WebView is
     * built on the current activity and its settings are read; this must happen on the UI thread,
     * which is why both callers wrap it in runOnUiThread.
     */
    private static String getWebViewUA() {
        Activity currentActivity = UnityPlayer.currentActivity;
        String userAgent;
        try {
            userAgent = WebSettings.getDefaultUserAgent(currentActivity);
        } catch (Throwable e) {
            e.printStackTrace();
            userAgent = new WebView(currentActivity).getSettings().getUserAgentString();
        }
        return userAgent;
    }
}
