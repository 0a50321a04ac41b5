/*
 * Performs blocking HTTP GETs through one shared OkHttpClient, so every call shares its connection
 * pool.
 */
package com.drarania.unity.nativeutil.internal;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkUtils {
    private static final OkHttpClient sClient = new OkHttpClient();

    /**
     * A synchronous GET: call it off the UI thread. Each header is added to the request, and the
     * query parameters, when not null, to the url. The caller closes the returned response.
     */
    public static Response doOkHttpGet(String url, Map<String, String> headers, Map<String, String> params) throws IOException {
        // HttpUrl.get throws IllegalArgumentException for a malformed url, before any request is
        // made.
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // The builder encodes each parameter and appends it after any parameters already
                // in the url.
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build()).get();
        // header replaces any earlier value with the same name. headers must not be null.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            requestBuilder.header(header.getKey(), header.getValue());
        }
        return sClient.newCall(requestBuilder.build()).execute();
    }
}
