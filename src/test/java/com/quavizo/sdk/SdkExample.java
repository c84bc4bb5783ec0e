/*
 * Runs the SDK end to end under Robolectric as a worked example that prints what happens instead
 * of asserting. It installs the default target package, so analytics intents have somewhere to go,
 * and prints them. It then starts a local HTTP server and the heartbeat service and pumps the main
 * looper until the service opens the exit page. Finally it builds that page to show the URL it
 * loads.
 */
package com.quavizo.sdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quavizo.sdk.model.AppConfig;
import com.quavizo.sdk.model.GameInfo;
import com.quavizo.sdk.model.SessionInfo;
import com.quavizo.sdk.ui.ExitWebActivity;
import com.quavizo.sdk.ui.HeartBeatService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's example (README): the caller's part of analytics, the heartbeat and the exit page.
 * A server on 127.0.0.1 answers the first two beats "ok" and the third "kicked".
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Written and read only on the server's handler thread; the third request is the one answered
     * "kicked".
     */
    private int beats = 0;

    @Test
    public void run() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo target = new PackageInfo();
        target.packageName = "com.tsdongyouxi.tsgame";
        shadowOf(game.getPackageManager()).installPackage(target);

        AnalyticsManager analytics = AnalyticsManager.getInstance();
        analytics.setTeaAgentConfig("demo", 1001);
        analytics.setUmengAppKey("demo-key");
        analytics.init(game);
        analytics.onPurchase("wechat", "order-1", "6.00");
        analytics.reportJson("{\"event\":\"level_up\",\"level\":2}");
        // Pops each started intent until none remain, printing where each event went.
        for (Intent i; (i = shadowOf(game).getNextStartedActivity()) != null; ) {
            System.out.println("sent to " + i.getComponent().flattenToShortString() + ": " + i.getExtras());
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            System.out.println("server got beat " + ++beats + ": " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // With beats at 1 and 2 the reply is ok; at 3 it is kicked, which makes the service
            // stop and open the exit page.
            byte[] body = ("{\"state\":\"" + (beats < 3 ? "ok" : "kicked") + "\"}").getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        ApiConfig.BASE_URL = url;
        AppConfig.getInstance().setSessionInfo(new SessionInfo("session-1", "token-1", new GameInfo(url + "/heartbeat", 2, 30, "/exit")));
        Robolectric.buildService(HeartBeatService.class).create().startCommand(0, 1);

        Intent page = null;
        // Runs up to 500 passes. Each one sleeps 20 ms so the real HTTP round trip can finish,
        // then moves the paused main looper 100 ms of fake time so the posted callback and the
        // next scheduled beat run.
        for (int i = 0; i < 500 && page == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        server.stop(0);
        System.out.println("exit page opened: " + page.getComponent().getShortClassName() + " " + page.getExtras());
        ExitWebActivity exitPage = Robolectric.buildActivity(ExitWebActivity.class, page).setup().get();
        // The WebView is the content frame's only child, because onCreate passes it to
        // setContentView.
        WebView web = (WebView) ((ViewGroup) exitPage.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("exit page shows: " + shadowOf(web).getLastLoadedUrl());
    }
}
