/*
 * While the user is logged in, sends a heartbeat for the current session over and over. If the
 * server answers with a state other than "ok", it opens an exit page and stops itself. onCreate
 * builds a Runnable that reschedules itself on a Handler; onStartCommand reads the interval from
 * the session's GameInfo and restarts the loop; onDestroy removes any pending run. Each tick reads
 * the session fresh from AppConfig, so a changed session is picked up on the next beat.
 */
package com.quavizo.sdk.ui;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.lzy.okhttputils.callback.StringCallback;
import com.quavizo.sdk.ApiConfig;
import com.quavizo.sdk.callback.ExitCallBack;
import com.quavizo.sdk.model.AppConfig;
import com.quavizo.sdk.model.GameInfo;
import com.quavizo.sdk.model.SessionInfo;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartBeatService extends Service {

    private Handler handler;
    private Runnable heartBeatTask;

    private long intervalSeconds;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Created in onCreate, so the posted runs execute on the service's main looper.
        handler = new Handler();
        heartBeatTask = new Runnable() {
            @Override
            public void run() {
                SessionInfo sessionInfo = AppConfig.getInstance().getSessionInfo();
                sendHeartBeat(sessionInfo);

                // Reschedules even when sendHeartBeat skipped the request after logout, so the
                // loop keeps ticking until its callbacks are removed. Example: an interval of 30
                // posts the next run after 30000 ms, and 0 re-posts at once.
                handler.postDelayed(this, intervalSeconds * 1000);
            }
        };

        Log.d("HeartBeatService", "HeartBeatService onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("HeartBeatService", "HeartBeatService onStartCommand");

        // Removing the task before posting keeps a single chain of beats when the service is
        // started more than once; without it, every start would add another chain.
        if (AppConfig.getInstance().isLoggedIn()) {
            handler.removeCallbacks(heartBeatTask);

            // The interval is in seconds, and the first beat is posted at once, not after one
            // interval.
            intervalSeconds = AppConfig.getInstance().getSessionInfo().getGameInfo().getHeartBeatInterval();
            handler.post(heartBeatTask);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * exitUrl is built before the request so the callback can open it. Only onSuccess is
     * overridden, so a failed request never leads to an exit.
     */
    private void sendHeartBeat(SessionInfo sessionInfo) {
        if (AppConfig.getInstance().isLoggedIn()) {
            GameInfo gameInfo = sessionInfo.getGameInfo();
            String sessionId = sessionInfo.getSessionId();
            String sessionToken = sessionInfo.getSessionToken();
            String exitUrl = ApiConfig.BASE_URL + gameInfo.getExitPath();
            int expectedResponseInterval = gameInfo.getExpectedResponseInterval();
            com.bytedance.bdtracker.HeartBeatClient.getInstance().sendHeartBeat(gameInfo.getHeartBeatUrl(), sessionId, sessionToken, expectedResponseInterval, new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                    onHeartBeatResult(s, call, response);
                }

                public void onHeartBeatResult(String s, Call call, Response response) {
                    Log.d("HeartBeatService", "sendHeartBeat result = " + s);

                    try {
                        // A state that is missing or not "ok" opens the exit page and stops the
                        // service, because optString returns "" for a missing key. A body that
                        // isn't JSON is printed and ignored, and an unsuccessful HTTP response is
                        // ignored.
                        if (response.isSuccessful()) {
                            JSONObject jsonObject = new JSONObject(s);
                            String state = jsonObject.optString("state");
                            if (!"ok".equals(state)) {
                                showExitPage(exitUrl);
                                stopSelf();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            });
        }
    }

    /**
     * The callback goes into a static field on ExitWebActivity before the activity starts. onExit
     * ends the process, and the other two choices do nothing. NEW_TASK is needed because a Service
     * context has no task to start an activity in.
     */
    private void showExitPage(String exitUrl) {
        Intent intent = new Intent(getApplicationContext(), ExitWebActivity.class);
        ExitWebActivity.exitCallBack = new ExitCallBack() {
            @Override
            public void onExit() {
                System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
            }

            @Override
            public void onContinueGame() {
            }

            @Override
            public void onCancel() {
            }
        };

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", exitUrl);
        intent.putExtra("forbid_Go_Back", true);

        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // Removing pending runs stops the self-rescheduling loop before the handler reference is
        // dropped.
        handler.removeCallbacks(heartBeatTask);
        handler = null;

        Log.d("HeartBeatService", "HeartBeatService onDestroy");
    }
}
