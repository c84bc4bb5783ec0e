/*
 * Posts heartbeat forms over HTTP through one lazily built, process-wide OkHttp client and hands
 * each reply back on the main thread. getInstance builds the single instance with double-checked
 * locking. sendHeartBeat encodes the session fields as a form and enqueues the call on OkHttp's
 * worker threads. onResponse reads the whole body there, then posts a Runnable to the main-looper
 * handler that calls the caller's StringCallback. A failed call ends in a warning log, so the
 * callback never runs for it.
 */
package com.bytedance.bdtracker;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lzy.okhttputils.callback.StringCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the session heartbeat.
 */
public class HeartBeatClient {

    /**
     * volatile is what lets the unsynchronized first null check in getInstance see a fully built
     * instance published by another thread.
     */
    private static volatile HeartBeatClient instance;

    private final OkHttpClient client = new OkHttpClient();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static HeartBeatClient getInstance() {
        if (instance == null) {
            synchronized (HeartBeatClient.class) {
                if (instance == null) {
                    instance = new HeartBeatClient();
                }
            }
        }
        return instance;
    }

    /**
     * Posts the session as a form to url. Every HTTP reply, whatever its status, reaches
     * callback.onSuccess on the main looper; a call that fails is only logged.
     */
    public void sendHeartBeat(String url, String sessionId, String sessionToken, int expectedResponseInterval, final StringCallback callback) {
        FormBody body = new FormBody.Builder()
                .add("session_id", sessionId)
                .add("session_token", sessionToken)
                .add("expected_response_interval", String.valueOf(expectedResponseInterval))
                .build();
        client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w("HeartBeat", "heartbeat failed: " + e);
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                // string() reads from the network, so it runs on the OkHttp worker thread; only
                // the finished text crosses to the main thread.
                final String s = response.body().string();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(s, call, response);
                    }
                });
            }
        });
    }
}
