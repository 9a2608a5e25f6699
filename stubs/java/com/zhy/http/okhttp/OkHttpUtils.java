// Stand-in for the okhttputils library (com.zhy.http.okhttp), written for this project.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.builder.GetBuilder;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class OkHttpUtils {

    private static OkHttpUtils instance;
    private final OkHttpClient client;

    private OkHttpUtils(OkHttpClient client) {
        this.client = client;
    }

    public static synchronized OkHttpUtils initClient(OkHttpClient client) {
        // Each call replaces the shared instance; in the library only the first call sets the
        // client and later calls return that instance.
        instance = new OkHttpUtils(client);
        return instance;
    }

    public static synchronized OkHttpUtils getInstance() {
        if (instance == null) {
            instance = new OkHttpUtils(new OkHttpClient());
        }
        return instance;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public OkHttpClient getOkHttpClient() {
        return client;
    }

    public void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void cancelTag(Object tag) {
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }
}
