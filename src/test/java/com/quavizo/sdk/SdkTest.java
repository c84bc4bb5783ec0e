/*
 * Checks the SDK's analytics routing, heartbeat loop and exit page under Robolectric. Umeng's
 * static agents are shadowed to append to the shared umeng list. A local HTTP server records each
 * heartbeat body in beats and answers with whatever reply holds. setUp resets AnalyticsManager's
 * singleton by reflection and clears the target list, so each test starts from defaults. The HTTP
 * calls run on real threads while the main looper stays paused, so tests wait with await, which
 * alternates short sleeps with looper idling.
 */
package com.quavizo.sdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quavizo.sdk.callback.ExitCallBack;
import com.quavizo.sdk.model.AppConfig;
import com.quavizo.sdk.model.GameInfo;
import com.quavizo.sdk.model.SessionInfo;
import com.quavizo.sdk.ui.ExitWebActivity;
import com.quavizo.sdk.ui.HeartBeatService;
import com.sun.net.httpserver.HttpServer;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/**
 * The two shadows replace Umeng's static calls for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SdkTest.ShadowUMGameAgent.class, SdkTest.ShadowMobclickAgent.class})
public class SdkTest {
    // Static because the shadow methods are static; setUp clears it before each test.
    static final List<String> umeng = new ArrayList<>();

    /** Records what reaches Umeng's game agent. */
    @Implements(UMGameAgent.class)
    public static class ShadowUMGameAgent {
        @Implementation
        protected static void pay(double money, double coin, int source) {
            // Only money and source are recorded. The tests expect source 11 for the wechat
            // channel and 10 otherwise, e.g. "pay 6.0 11".
            umeng.add("pay " + money + " " + source);
        }
    }

    @Implements(MobclickAgent.class)
    public static class ShadowMobclickAgent {
        @Implementation
        protected static void onResume(Context context) {
            umeng.add("resume");
        }

        @Implementation
        protected static void onPause(Context context) {
            umeng.add("pause");
        }
    }

    // The server thread appends while the test thread reads sizes, hence a copy-on-write list.
    private final List<String> beats = new CopyOnWriteArrayList<>();
    // Written by the test thread and read by the server's handler thread when it answers.
    private volatile String reply;
    private HttpServer server;
    private Activity activity;
    private AnalyticsManager analytics;

    @Before
    public void setUp() throws Exception {
        // Nulling the private static instance gives each test a fresh AnalyticsManager, so the tea
        // config and app key of one test don't carry into the next.
        Field f = AnalyticsManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        analytics = AnalyticsManager.getInstance();
        umeng.clear();
        // A null list is the default case, in which reports go to com.tsdongyouxi.tsgame.
        AppConfig.getInstance().getSdkConfig().setTargetPackageNames(null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Port 0 lets the OS pick a free port; tests read it back through getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            beats.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            byte[] body = reply.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Logs the shared AppConfig out, so the next test starts with no session.
        AppConfig.getInstance().setSessionInfo(null);
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    // Gives up after 250 passes of 20 ms sleep plus a looper idle, about 5 seconds, and returns
    // quietly, leaving the assertion that follows to fail.
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void purchaseGoesToFirstInstalledTargetAndUmeng() {
        // com.example.a is not installed, so b, the first installed name in list order, receives
        // the intent.
        install("com.example.b");
        install("com.example.c");
        AppConfig.getInstance().getSdkConfig().setTargetPackageNames(Arrays.asList("com.example.a", "com.example.b", "com.example.c"));
        AppConfig.getInstance().setLimitAmount(100);
        analytics.setTeaAgentConfig("game", 7);
        analytics.setUmengAppKey("key");
        analytics.init(activity);
        analytics.onPurchase("wechat", "o1", "6.00");

        // The next popped intent already carries o2, so each purchase starts exactly one activity.
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.b", i.getComponent().getPackageName());
        assertEquals("purchase", i.getStringExtra("action"));
        assertEquals("o1", i.getStringExtra("purchase_order_id"));
        assertEquals("6.00", i.getStringExtra("purchase_order_amount"));
        assertEquals(100, i.getIntExtra("limit_amount", 0));
        // sdk_tag is "sdk_" plus the host package, and sdk_tgid is "" because the test app has no
        // tgid meta-data.
        assertEquals("sdk_" + activity.getPackageName(), i.getStringExtra("sdk_tag"));
        assertEquals("", i.getStringExtra("sdk_tgid"));
        // A non-numeric amount still reaches the target app but adds no Umeng pay entry; the final
        // list holds only one pay.
        analytics.onPurchase("card", "o2", "abc");
        assertEquals("o2", shadowOf(activity).getNextStartedActivity().getStringExtra("purchase_order_id"));
        analytics.onResume(activity);
        analytics.onPause(activity);
        // Each onResume and onPause call shows up twice, so each reaches MobclickAgent twice.
        assertEquals(Arrays.asList("pay 6.0 11", "resume", "resume", "pause", "pause"), umeng);
    }

    @Test
    public void targetListDefaultsAndEmptyListSendsNothing() {
        install("com.tsdongyouxi.tsgame");
        analytics.setTeaAgentConfig("game", 7);
        analytics.init(activity);
        analytics.reportJson("{\"a\":1}");
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tsdongyouxi.tsgame", i.getComponent().getPackageName());
        assertEquals("{\"a\":1}", i.getStringExtra("json_data"));

        AppConfig.getInstance().getSdkConfig().setTargetPackageNames(Collections.<String>emptyList());
        analytics.reportJson("{\"a\":2}");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutTeaChannelNothingIsSentAndPayIsAlipayType() {
        install("com.tsdongyouxi.tsgame");
        analytics.setUmengAppKey("key");
        analytics.init(activity);
        analytics.reportJson("{}");
        analytics.onPurchase("other", "o1", "3");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Collections.singletonList("pay 3.0 10"), umeng);
    }

    @Test
    public void heartBeatKeepsGoingUntilStateIsNotOk() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        AppConfig.getInstance().setSessionInfo(new SessionInfo("s1", "t1", new GameInfo(url + "/beat", 5, 30, "/exit")));
        ServiceController<HeartBeatService> service = Robolectric.buildService(HeartBeatService.class).create();
        List<String> results = new ArrayList<>();
        // The first beat comes from startCommand, and each later one from moving the looper 5
        // seconds, the configured interval.
        for (String answer : new String[] {"not json", "{\"state\":\"ok\"}", "{\"state\":\"kicked\"}"}) {
            reply = answer;
            if (results.isEmpty()) {
                service.startCommand(0, 1);
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            }
            results.add(answer);
            // Waits until the service has logged one "result" line per answer so far, meaning that
            // reply was handled.
            await(() -> ShadowLog.getLogsForTag("HeartBeatService").stream().filter(l -> l.msg.contains("result")).count() == results.size());
            assertEquals(results.size(), beats.size());
            // The service has stopped itself only after the kicked answer.
            assertEquals(answer.contains("kicked"), shadowOf(service.get()).isStoppedBySelf());
        }
        // The form is url-encoded in the order the fields were added: session_id, session_token,
        // expected_response_interval.
        assertEquals("session_id=s1&session_token=t1&expected_response_interval=30", beats.get(0));
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExitWebActivity.class.getName(), page.getComponent().getClassName());
        // The page URL is BASE_URL plus GameInfo's exitPath, not built from the heartbeat URL.
        assertEquals(ApiConfig.BASE_URL + "/exit", page.getStringExtra("url"));
        assertTrue(page.getBooleanExtra("forbid_Go_Back", false));
    }

    @Test
    public void noBeatWhileLoggedOut() throws Exception {
        reply = "{\"state\":\"ok\"}";
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        AppConfig.getInstance().setSessionInfo(new SessionInfo("s1", "t1", new GameInfo(url, 5, 30, "/exit")));
        Robolectric.buildService(HeartBeatService.class).create().startCommand(0, 1);
        await(() -> beats.size() == 1);
        AppConfig.getInstance().setSessionInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The real sleep gives any stray HTTP call time to reach the server before the count is
        // checked.
        Thread.sleep(300);
        assertEquals(1, beats.size());
        Robolectric.buildService(HeartBeatService.class).create().startCommand(0, 2);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void exitPageShowsUrlAndButtonsReachCallback() {
        List<String> got = new ArrayList<>();
        ExitWebActivity.exitCallBack = new ExitCallBack() {
            @Override
            public void onExit() {
                got.add("exit");
            }

            @Override
            public void onContinueGame() {
                got.add("continue");
            }

            @Override
            public void onCancel() {
                got.add("cancel");
            }
        };
        Intent intent = new Intent(activity, ExitWebActivity.class).putExtra("url", "http://127.0.0.1:1/exit");
        // With forbid_Go_Back set, back is ignored and exit leaves the activity open; only
        // continueGame finishes it.
        ExitWebActivity forbidden = Robolectric.buildActivity(ExitWebActivity.class, new Intent(intent).putExtra("forbid_Go_Back", true)).setup().get();
        WebView web = (WebView) ((ViewGroup) forbidden.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:1/exit", shadowOf(web).getLastLoadedUrl());
        ExitWebActivity.PageInterface page = (ExitWebActivity.PageInterface) shadowOf(web).getJavascriptInterface("exitPage");
        forbidden.onBackPressed();
        page.exit();
        assertFalse(forbidden.isFinishing());
        page.continueGame();
        assertTrue(forbidden.isFinishing());

        // Without the extra, cancel also reaches the callback and finishes the activity.
        ExitWebActivity open = Robolectric.buildActivity(ExitWebActivity.class, intent).setup().get();
        WebView openWeb = (WebView) ((ViewGroup) open.findViewById(android.R.id.content)).getChildAt(0);
        ((ExitWebActivity.PageInterface) shadowOf(openWeb).getJavascriptInterface("exitPage")).cancel();
        assertTrue(open.isFinishing());
        // One static callback saw all three buttons in order across both activities.
        assertEquals(Arrays.asList("exit", "continue", "cancel"), got);
    }
}
