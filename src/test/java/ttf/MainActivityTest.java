/*
 * Tests MainActivity and JSBridge with engine, JNI and SY SDK classes that record what they
 * receive in static lists and fields. launch resets all that shared state and builds the activity
 * from the package's launch intent before each test. Tests then call bridge methods, idle the main
 * looper so posted work runs, and read the recorded values. assertExits catches exits by turning
 * System.exit into a SecurityException for the length of one call.
 */
package ttf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.sy.framework.SPluginWrapper;
import com.sy.framework.SYSDK;
import com.sy.framework.platform.SYSDKPlatform;

import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import layaair.game.Market.GameEngine;
import layaair.game.browser.ConchJNI;
import layaair.game.browser.ExportJavaFunction;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * PAY carries 17 keys, and the test expects the SDK order to hold all 17 as strings; ENTER's
     * op enterGame selects the role-info path.
     */
    private static final String PAY = "{\"productId\":\"p1\",\"productName\":\"Gems\",\"productDesc\":\"60 gems\",\"productPrice\":6,"
            + "\"productCount\":1,\"productType\":\"1\",\"coinName\":\"gem\",\"coinRate\":10,\"extendInfo\":\"x\",\"roleId\":\"r1\","
            + "\"roleName\":\"Ann\",\"zoneId\":\"1\",\"zoneName\":\"S1\",\"partyName\":\"p\",\"roleLevel\":3,\"roleVipLevel\":0,\"balance\":0}";
    private static final String ENTER = "{\"op\":\"enterGame\",\"roleId\":\"r1\",\"roleName\":\"Ann\",\"zoneId\":\"1\",\"zoneName\":\"S1\","
            + "\"partyName\":\"p\",\"roleLevel\":\"3\",\"roleVipLevel\":\"0\",\"balance\":\"0\",\"isNewRole\":\"1\"}";

    /**
     * The platform object is a singleton that outlives each test, so launch resets every field the
     * tests read.
     */
    private final SYSDKPlatform platform = SYSDKPlatform.getInstance();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        ExportJavaFunction.sent.clear();
        ConchJNI.scripts.clear();
        SPluginWrapper.calls.clear();
        ShadowProcess.clearKilledProcesses();
        platform.account = null;
        platform.realNameResult = null;
        platform.order = null;
        platform.roleInfo = null;
        platform.roleLevel = 0;
        platform.logins = 0;
        platform.answerPaid(false);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.mmobay.ttf");
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GameEngine engine() {
        return (GameEngine) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getTag();
    }

    private Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Lets System.exit through as a SecurityException, so the test sees the exit and goes on. */
    private static void assertExits(Runnable exit) {
        // Every permission is allowed except exit, so Robolectric keeps working while System.exit
        // throws with its status in the message.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            SecurityException e = assertThrows(SecurityException.class, () -> {
                exit.run();
                // Idling inside the lambda also catches exits that are posted to the main thread
                // rather than made directly.
                idle();
            });
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restoring null in finally keeps a failed assertion from leaving the throwing manager
            // in place for later tests.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void launchShowsLoadingAndSetsUpEngineAndSdk() {
        assertTrue(MainActivity.mLoadingView.isShowing());
        GameEngine engine = engine();
        assertEquals("false", engine.options.get("localize"));
        // The game URL comes from the development string resource.
        assertEquals(activity.getString(com.mmobay.ttf.R.string.gameurl_development), engine.options.get("gameUrl"));
        assertTrue(engine.proxy instanceof RuntimeProxy);
        // The first engine event is init with argument 3, the same head the lifecycle test
        // expects.
        assertEquals("init 3", engine.events.get(0));
        assertEquals("fyqst", SYSDK.getInstance().config.get("shortName"));
        assertEquals("1", SYSDK.getInstance().config.get("direction"));
        assertTrue(activity.isInit);
    }

    @Test
    public void hideLoadingDismissesOneSecondLater() {
        JSBridge.callHideLoading("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(MainActivity.mLoadingView.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(MainActivity.mLoadingView.isShowing());
    }

    @Test
    public void versionCheckAnswersWhetherScriptIsNewer() {
        // Argument 2 gets check "1" and argument 1 gets check "0"; both replies go to the script
        // in call order.
        JSBridge.callCheckVersion(2);
        JSBridge.callCheckVersion(1);
        idle();
        assertEquals(Arrays.asList("callCheckVersion {\"check\":\"1\"}", "callCheckVersion {\"check\":\"0\"}"), ExportJavaFunction.sent);
    }

    @Test
    public void openStorePrefersStoreAppThenWebPage() {
        // With no app handling market: links, the store opens as an https page; once an activity
        // with a market filter exists, the intent uses the market scheme and is pinned to that
        // package.
        JSBridge.callOpenStore("");
        idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.mmobay.ttf", started().getDataString());

        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        android.content.ComponentName store = new android.content.ComponentName("com.android.vending", "Store");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, filter);
        JSBridge.callOpenStore("");
        idle();
        Intent i = started();
        assertEquals("market://details?id=com.mmobay.ttf", i.getDataString());
        assertEquals("com.android.vending", i.getPackage());
    }

    @Test
    public void loginSendsAccountOrFailure() throws Exception {
        // The first login, with no account, sends the failure text {ret:1}; the second sends ret 0
        // and the account fields plus "pf":"android" in that order.
        JSBridge.callLogin("");
        idle();
        Map<String, String> account = new HashMap<>();
        account.put("userId", "u1");
        account.put("token", "t1");
        account.put("platformId", "9");
        account.put("isHoliday", "0");
        platform.account = account;
        JSBridge.callLogin("");
        idle();
        assertEquals("callLogin {ret:1}", ExportJavaFunction.sent.get(0));
        JSONObject reply = new JSONObject(ExportJavaFunction.sent.get(1).substring("callLogin ".length()));
        assertEquals(0, reply.getInt("ret"));
        assertEquals("{\"userId\":\"u1\",\"token\":\"t1\",\"platformId\":\"9\",\"isHoliday\":\"0\",\"pf\":\"android\"}",
                reply.getJSONObject("sdkData").toString());
    }

    @Test
    public void loginBeforeInitWaitsAndRunsOnce() {
        // Both login calls are held until platform.answer(1, ...) reports init, and then only one
        // login runs.
        activity.isInit = false;
        activity.login();
        activity.login();
        idle();
        assertEquals(0, platform.logins);
        platform.answer(1, Collections.<String, String>emptyMap());
        idle();
        assertEquals(1, platform.logins);
    }

    @Test
    public void payHandsAllFieldsAsTextAndAnswersBack() {
        JSBridge.callPay(PAY);
        idle();
        assertEquals(17, platform.order.size());
        assertEquals("6", platform.order.get("productPrice"));
        assertEquals("r1", platform.order.get("roleId"));

        // Replacing balance with another key leaves the order unset, so a payload without balance
        // is not passed on.
        platform.order = null;
        JSBridge.callPay(PAY.replace("\"balance\":0", "\"other\":0"));
        idle();
        assertNull(platform.order);

        // callPayBack forwards its text to the script unchanged, under the name callPay.
        JSBridge.callPayBack("{\"ret\":0}");
        assertEquals("callPay {\"ret\":0}", ExportJavaFunction.sent.get(0));
    }

    @Test
    public void enterGameSetsRoleAndRunsScriptOnlyForRealNameOne() {
        // With real-name result "0" the role info is still set, but the script runs only when the
        // result is "1".
        platform.realNameResult = "0";
        JSBridge.callReport(ENTER);
        idle();
        assertEquals("Ann", platform.roleInfo.get("roleName"));
        // The test expects 9 role entries from ENTER's 10 keys.
        assertEquals(9, platform.roleInfo.size());
        assertTrue(ConchJNI.scripts.isEmpty());

        platform.realNameResult = "1";
        JSBridge.callReport(ENTER);
        idle();
        assertEquals(Collections.singletonList("platformTTF.dealChilds()"), ConchJNI.scripts);
    }

    @Test
    public void lvlUpReportsLevelAndOtherOpsDoNothing() {
        // A logout op with a level changes nothing; lvlUp turns the text "12" into the number 12.
        JSBridge.callReport("{\"op\":\"logout\",\"roleLevel\":\"5\"}");
        idle();
        assertEquals(0, platform.roleLevel);
        assertNull(platform.roleInfo);
        JSBridge.callReport("{\"op\":\"lvlUp\",\"roleLevel\":\"12\"}");
        idle();
        assertEquals(12, platform.roleLevel);
    }

    @Test
    public void exitCallAndSdkExitReleaseAndEndProcess() {
        // Both the bridge's exit call and platform.answer(9, null) release the SDK and exit with
        // status 0; released is reset between the two.
        assertExits(() -> JSBridge.callExitGame(""));
        assertTrue(SYSDK.getInstance().released);
        SYSDK.getInstance().released = false;
        assertExits(() -> platform.answer(9, null));
        assertTrue(SYSDK.getInstance().released);
    }

    @Test
    public void backKeyAsksSdkThenConfirmDialogExits() {
        // onKeyDown returns true, consuming back, and the confirm dialog shows once the looper
        // idles.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertExits(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertTrue(SYSDK.getInstance().released);
    }

    @Test
    public void restartRelaunchesWithClearTopAndKillsProcess() {
        // Restart finishes the activity, starts MainActivity with CLEAR_TOP and kills its own
        // process; platform.answer(5, null) kills it too.
        JSBridge.callRestartGame("");
        idle();
        assertTrue(activity.isFinishing());
        Intent i = started();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        ShadowProcess.clearKilledProcesses();
        platform.answer(5, null);
        idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void lifecycleReachesEngineAndEveryCallReachesWrapper() {
        // Setup has already recorded calls, so the list is cleared and the expected list starts at
        // onActivityResult.
        SPluginWrapper.calls.clear();
        activity.onActivityResult(1, 2, null);
        activity.onConfigurationChanged(new Configuration());
        activity.onWindowFocusChanged(true);
        activity.onNewIntent(new Intent());
        // Only resume, pause and destroy reach the engine, while the wrapper records every
        // lifecycle call, including the state save, restart and start.
        controller.pause().saveInstanceState(new Bundle()).stop().restart().resume();
        activity.onBackPressed();
        controller.pause().stop().destroy();
        // The first resume comes from setup, before the list under test was cleared.
        assertEquals(Arrays.asList("init 3", "resume", "pause", "resume", "pause", "destroy"), engine().events);
        assertEquals(Arrays.asList("onActivityResult", "onConfigurationChanged", "onWindowFocusChanged", "onNewIntent", "onPause",
                "onSaveInstanceState", "onStop", "onRestart", "onStart", "onResume", "onBackPressed", "onPause", "onStop", "onDestroy"),
                SPluginWrapper.calls);
    }
}
