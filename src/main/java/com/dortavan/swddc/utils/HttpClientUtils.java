/*
 * Thin OkHttp wrappers for JSON POSTs and GETs. The two POST helpers block, build a new client per
 * call, return the body text on a 2xx status and throw IOException otherwise. execute also blocks
 * but hands back the raw Response, while OKGet queues the request and reports through the caller's
 * Callback. The blocking calls must not run on the Android main thread.
 */
package com.dortavan.swddc.utils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

public class HttpClientUtils {
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType JSON2 = MediaType.parse("application/json");
    /**
     * The body is read with string(), which consumes and closes it; a non-2xx response is closed
     * before throwing so its connection is released.
     */
    public static String OKpost(String url, String bodyString) throws IOException, IllegalStateException {
        OkHttpClient okHttpClient = new OkHttpClient();

        RequestBody body = RequestBody.create(JSON, bodyString);
        Request request = new Request.Builder().url(url).post(body).build();
        //创建Call对象
        Response response = okHttpClient.newCall(request).execute();
        if (response.isSuccessful()){
            String result = response.body().string();
            android.util.Log.e("http1", "EQ response: "+result );
            return result;
        }else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }
    public static String OKpostData(String url, String postContent) throws IOException, IllegalStateException {
        OkHttpClient okHttpClient = new OkHttpClient();

        // The body has no media type, so the Content-Type header added below is the one that
        // describes it.
        RequestBody body = RequestBody.create(null, postContent);
        Request request = new Request.Builder().addHeader("Content-Type", "application/json")
                .url(url)
                .post(body)
                .build();
        //创建Call对象
        Response response = okHttpClient.newCall(request).execute();
        if (response.isSuccessful()){
            String result = response.body().string();
            android.util.Log.e("http1", "EQ response: "+result );
            return result;
        }else {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
    }
    /**
     * The caller owns the returned Response and must close it; non-2xx statuses are returned, not
     * thrown.
     */
    public static Response execute(String url) throws IOException {
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .build();
        return client.newCall(request).execute();
    }

    /**
     * Returns at once, and the callback runs later on an OkHttp background thread; the read
     * timeout here is 1000 seconds.
     */
    public static void OKGet(String url, Callback callback) throws IOException {
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(1000, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(callback);
    }
    /**
     * Decodes the bytes as UTF-8.
     */
    private static final String string(byte[] bytes) throws IOException {
        return new String(bytes, Util.UTF_8);
    }
}
