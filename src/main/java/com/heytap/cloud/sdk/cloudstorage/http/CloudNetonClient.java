/*
 * Holds one process-wide OkHttp client and runs every request through it. init builds or replaces
 * the client, execute and executeAsync run requests, cancel stops calls by tag, and close shuts
 * the client down. init must run before any other method, since the others use mOkHttpClient
 * directly.
 */
package com.heytap.cloud.sdk.cloudstorage.http;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CloudNetonClient {
    private static final long DEFAULT_HTTP_READ_TIMEOUT = 60L;
    private static final long DEFAULT_HTTP_CONNECT_TIMEOUT = 30L;
    private Context mContext;
    private OkHttpClient mOkHttpClient;

    private CloudNetonClient() {

    }

    public static CloudNetonClient getInstance() {
        return CloudNetonClient.SingletonHolder.instance;
    }

    public synchronized void init(Context context) {
        init(context, null);
    }

    public synchronized void init(Context context, OkHttpClient.Builder b) {
        // A call with no builder builds the default client only while no context is stored, so
        // later calls like that leave the client as it is. A supplied builder always rebuilds and
        // replaces the client. After close, only a call with a builder creates a new client,
        // because mContext stays set.
        if (mContext == null || b != null) {
            if (b == null) {
                b = new OkHttpClient.Builder();
                b.writeTimeout(DEFAULT_HTTP_READ_TIMEOUT, TimeUnit.SECONDS);
                b.readTimeout(DEFAULT_HTTP_READ_TIMEOUT, TimeUnit.SECONDS);
                b.connectTimeout(DEFAULT_HTTP_CONNECT_TIMEOUT, TimeUnit.SECONDS);
            }
            mContext = context.getApplicationContext();
            mOkHttpClient = b.build();
        }
    }

    /**
     * 异步请求
     * @param request
     * @param callback
     */
    public void executeAsync(Request request, final Callback callback) {
        // Wraps the caller's callback and passes both the failure and the response on unchanged.
        // OkHttp runs these on its dispatcher threads, not the calling thread.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                callback.onResponse(call,response);
            }
        });
    }

    /**
     * 同步请求
     * @param request
     * @return
     * @throws IOException
     */
    public Response execute(Request request) throws IOException {
        // Blocks the calling thread until the response arrives. The caller owns the returned
        // Response and must close it.
        return mOkHttpClient.newCall(request).execute();
    }

    /**
     * 根据Tag取消请求
     * @param tag
     */
    public void cancel(FileSyncModel.ResponseTag tag) {
        // Queued and running calls are kept in separate lists, so both are scanned. A call whose
        // request has no tag or a different tag is left running. tag must not be null, since
        // equals is called on it.
        for (Call call : mOkHttpClient.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : mOkHttpClient.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /**
     * Steps run in this order: cancel every call, stop the dispatcher's threads, drop pooled
     * connections, then close the cache if one exists. If closing the cache throws, the exception
     * is printed and mOkHttpClient is left set.
     */
    public void close() {
        try{
            mOkHttpClient.dispatcher().cancelAll();
            mOkHttpClient.dispatcher().executorService().shutdown();
            mOkHttpClient.connectionPool().evictAll();
            // the default client is built without a cache
            if (mOkHttpClient.cache() != null) {
                mOkHttpClient.cache().close();
            }
            mOkHttpClient = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The instance is created when getInstance first loads this holder class. JVM class
     * initialisation makes that creation happen only once across threads.
     */
    private static class SingletonHolder {
        private static CloudNetonClient instance = new CloudNetonClient();
    }
}
