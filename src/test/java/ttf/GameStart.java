/*
 * Drives the real MainActivity under Robolectric from environment variables, as a scriptable run.
 * It seeds the sign-in account and real-name result from ACCOUNT and REAL_NAME, then launches the
 * activity with the package's launch intent. For each CALLS entry it presses back, confirms the
 * dialog or invokes the matching one-argument static JSBridge method, moves the main looper one
 * second and prints what changed. At the end it tears the activity down and prints the engine's
 * options and events and every call SPluginWrapper saw.
 */
package ttf;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.sy.framework.SPluginWrapper;
import com.sy.framework.platform.SYSDKPlatform;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import layaair.game.Market.GameEngine;
import layaair.game.browser.ConchJNI;
import layaair.game.browser.ExportJavaFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/**
 * The game's start (README): launches MainActivity as Android does, then plays the script's side.
 * CALLS holds calls separated by ";", each a JSBridge method's name and, after a space, its
 * argument; "back" presses the back key and "ok" confirms the exit dialog. ACCOUNT, a user id,
 * gives the sign-in stand-in an account; REAL_NAME gives the real-name stand-in its result.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    /**
     * Read positions in ExportJavaFunction.sent and ConchJNI.scripts, so show prints only entries
     * added since its last call.
     */
    private int sent, scripts;

    @Test
    public void play() throws Exception {
        // Routes Android log output to stdout, so logs appear alongside the printed lines.
        ShadowLog.stream = System.out;
        String user = System.getenv("ACCOUNT");
        if (user != null && !user.isEmpty()) {
            Map<String, String> account = new HashMap<>();
            account.put("userId", user);
            account.put("token", "token-" + user);
            account.put("platformId", "1");
            account.put("isHoliday", "0");
            SYSDKPlatform.getInstance().account = account;
        }
        String realName = System.getenv("REAL_NAME");
        // An unset or empty REAL_NAME becomes null rather than "".
        SYSDKPlatform.getInstance().realNameResult = realName == null || realName.isEmpty() ? null : realName;

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        show(app);
        String calls = System.getenv("CALLS");
        // An unset CALLS splits into one empty entry, which the empty check skips; "callLogin
        // ;back;ok" gives three steps.
        for (String call : (calls == null ? "" : calls).split(";")) {
            call = call.trim();
            if (call.isEmpty()) {
                continue;
            }
            System.out.println("> " + call);
            String name = call.split(" ", 2)[0];
            // The argument is whatever follows the name, trimmed; "callCheckVersion 2" gives the
            // name callCheckVersion and the argument "2".
            String arg = call.substring(name.length()).trim();
            if (name.equals("back")) {
                controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else if (name.equals("ok")) {
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            // Invokes every public one-parameter method with that name statically. A double
            // parameter gets the argument parsed as a number, so non-numeric text throws
            // NumberFormatException; any other parameter gets the text.
            for (Method m : JSBridge.class.getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 1) {
                    m.invoke(null, m.getParameterTypes()[0] == double.class ? (Object) Double.parseDouble(arg) : arg);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            show(app);
        }
        // The engine is reached as the tag of the content frame's first child.
        GameEngine engine = (GameEngine) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0).getTag();
        // Pausing, stopping and destroying lets the engine and the wrapper record their last
        // lifecycle calls before they are printed.
        controller.pause().stop().destroy();
        System.out.println("engine: options " + engine.options + ", calls " + engine.events);
        System.out.println("SPluginWrapper got: " + SPluginWrapper.calls);
    }

    private void show(Application app) {
        for (; sent < ExportJavaFunction.sent.size(); sent++) {
            System.out.println("to script: " + ExportJavaFunction.sent.get(sent));
        }
        for (; scripts < ConchJNI.scripts.size(); scripts++) {
            System.out.println("script run: " + ConchJNI.scripts.get(scripts));
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + i.toUri(0));
        }
        // "process killed" appears once the app has killed its own pid, as restart does.
        System.out.println("loading dialog showing: " + MainActivity.mLoadingView.isShowing()
                + (ShadowProcess.wasKilled(Process.myPid()) ? ", process killed" : ""));
    }
}
