/*
 * Hosts the LayaAir game engine and connects it to a platform SDK for login, payment, role
 * reporting and exit. onCreate shows the loading dialog, builds the engine view, starts SYSDK and
 * registers one listener that gets every SDK result as a numeric code. Those codes drive login
 * replies to script, restarts and exits. JSBridge forwards script requests to the public methods;
 * a login asked for before the SDK is ready waits in loginAfterInit and is issued by the
 * init-success branch. Lifecycle events go to both the engine and SPluginWrapper.
 */
package ttf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.mmobay.ttf.R;
import com.sy.framework.SPluginWrapper;
import com.sy.framework.SYSDK;
import com.sy.framework.SYSDKListener;
import com.sy.framework.platform.SYSDKPlatform;

import java.util.HashMap;
import java.util.Map;

import layaair.game.IMarket.IPlugin;
import layaair.game.IMarket.IPluginRuntimeProxy;
import layaair.game.Market.GameEngine;
import layaair.game.browser.ConchJNI;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    //进度条
    public static LoadingView mLoadingView = null;
    //游戏引擎
    private IPlugin mPlugin = null;
    private IPluginRuntimeProxy mProxy = null;

    /**
     * Set only at the end of initEngine, so engine pause, resume and destroy calls are skipped
     * until the engine is built.
     */
    boolean isLoad = false;
    /**
     * isInit and loginAfterInit together let a login request wait for SDK initialization.
     */
    boolean isInit = false;
    boolean loginAfterInit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置全屏
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //设置主入口
        JSBridge.mMainActivity = this;

        //显示加载动画
        mLoadingView = new LoadingView(JSBridge.mMainActivity);
        mLoadingView.showLoading();

        //初始化引擎
        initEngine();

        Map<String, String> config = new HashMap<>();
        config.put("name", "绯雨骑士团");
        config.put("shortName", "fyqst");
        config.put("direction", "1");

        // 关闭调试模式
        SYSDK.getInstance().setDebug(false);

        // 初始化SDK
        SYSDK.getInstance().init(MainActivity.this, config);

        // 设置SDK回调
        SYSDKPlatform.getInstance().setListener(new SYSDKListener() {
            @Override
            public void onCallBack(int what, Map<String, String> result) {
                String strMsg = null;
                // The strMsg labels show what each code means: 1/2 initialization, 3/4 login, 5/6
                // account switch, 7/8 payment, 9 platform exit, 10 exit request, 13/14 real-name
                // query. Any other code only reaches the log line. Payment results are only logged
                // and never sent to script.
                switch (what) {
                    case 1:
                        strMsg = "初始化成功";
                        // A login the script asked for earlier runs now; otherwise login waits for
                        // the next JSBridge.callLogin.
                        isInit = true;
                        if(loginAfterInit){
                            SYSDKPlatform.getInstance().doLogin();
                        }
                        break;
                    case 2:
                        strMsg = "初始化失败";
                        break;
                    case 3:
                        // Builds
                        // {"ret":0,"sdkData":{userId,token,platformId,isHoliday,pf:"android"}}.
                        // JSONObject.put with a null value removes the key, so fields missing from
                        // result are left out. If building throws, whatever was put so far is
                        // still sent.
                        JSONObject data = new JSONObject();
                        try{
                            JSONObject info = new JSONObject();
                            info.put("userId",result.get("userId"));
                            info.put("token",result.get("token"));
                            info.put("platformId",result.get("platformId"));
                            info.put("isHoliday",result.get("isHoliday"));
                            info.put("pf","android");
                            data.put("ret",0);
                            data.put("sdkData",info);
                            Log.i("TTF","login succ");
						}catch (JSONException e){
                            Log.i("TTF","login fail");
						}
                        JSBridge.loginCallBack(data.toString());
                        strMsg = "登录成功";
                        break;
                    case 4:
                        // Goes out under the same callLogin name as a success; the script tells
                        // them apart by ret, 1 here and 0 there.
                        JSBridge.loginCallBack("{ret:1}");
                        strMsg = "登录失败";
                        break;
                    case 5:
                        strMsg = "帐号切换-注销成功";
                        // restartGame kills this process and relaunches the app, so all engine and
                        // script state starts fresh.
                        restartGame();
                        break;
                    case 6:
                        strMsg = "帐号切换失败";
                        break;
                    case 7:
                        strMsg = "支付成功";
                        break;
                    case 8:
                        strMsg = "支付失败";
                        break;
                    case 9:
                        strMsg = "第三方平台退出";
                        exitGame();
                        break;
                    case 10:
                        // The SDK asks the game to confirm; the dialog's confirm button calls
                        // exitGame.
                        showExit();
                        strMsg = "游戏退出";
                        break;
                    case 13:
                        // Only a result of "1" runs platformTTF.dealChilds() in the script
                        // runtime; any other value is only logged.
                        if(result.get("result").equals("1")){
                            ConchJNI.RunJS("platformTTF.dealChilds()");
                        }
                        strMsg = "实名制查询成功";
                        break;
                    case 14:
                        strMsg = "实名制查询失败";
                        break;
                    default:
                        break;
                }

                // the login result carries the user's token, so it is not logged
                Log.d("TTF", "msg:" + strMsg + "\t result:" + (result != null && what != 3 ? result.toString() : null));
            }
        });
    }

    //显示退出界面
    public void showExit() {
        // The cancel button has no listener, so it just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("确认对话框")
                .setMessage("你确定要退出？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    //监听确定按钮
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //退出游戏
                        exitGame();
                    }
                })
                .show();
    }

    /**
     * Releases the SDK first, because System.exit ends the process and nothing after it runs.
     */
    public void exitGame() {
        SYSDK.getInstance().release();
        System.exit(0);
    }

    //重启游戏
    public void restartGame() {
        // Starts this package's launch intent with CLEAR_TOP and then kills the current process,
        // so the relaunched activity runs in a new process.
        finish();
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * The proxy and options are set before game_plugin_init, and the view is taken from the plugin
     * afterwards. isLoad becomes true only after all of these calls return.
     */
    public void initEngine() {
        this.mProxy = new RuntimeProxy(this);
        this.mPlugin = new GameEngine(this);
        this.mPlugin.game_plugin_set_runtime_proxy(mProxy);
        this.mPlugin.game_plugin_set_option("localize", "false");
        this.mPlugin.game_plugin_set_option("gameUrl", getString(R.string.gameurl_development));
        this.mPlugin.game_plugin_init(3);
        setContentView(mPlugin.game_plugin_get_view());

        isLoad = true;
    }

    //提审
    public String checkVersion(double js) {
        // Compares the script's version number with the integer in R.string.game_version. Example:
        // with resource "5", a js of 6.0 returns "1" and 5.0 returns "0". A non-integer resource
        // throws NumberFormatException, which JSBridge.callCheckVersion catches.
        if (js > Integer.parseInt(getString(R.string.game_version))) {
            return "1";
        } else {
            return "0";
        }
    }

    //打开商店
    public void openStore() {
        // Tries the Play Store app first; if no activity in that package handles the market URI,
        // it opens the web store page instead. Any exception, such as no app to open the page, is
        // caught and printed.
        try {
            String packageName = getPackageName();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=" + packageName));
            i.setPackage("com.android.vending");
            if (i.resolveActivity(getPackageManager()) != null) {
                startActivity(i);
            } else {
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                startActivity(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SPluginWrapper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SPluginWrapper.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        SPluginWrapper.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SPluginWrapper.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SPluginWrapper.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        SPluginWrapper.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the engine only after initEngine has finished.
        if (this.isLoad) {
            this.mPlugin.game_plugin_onPause();
        }
        SPluginWrapper.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (this.isLoad) {
            this.mPlugin.game_plugin_onResume();
        }
        SPluginWrapper.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SPluginWrapper.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SPluginWrapper.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.isLoad) {
            this.mPlugin.game_plugin_onDestory();
        }
        SPluginWrapper.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SPluginWrapper.onNewIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here and handed to the SDK's exit flow, whose answer reaches
        // the listener as code 9 (exitGame) or 10 (showExit).
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            SYSDKPlatform.getInstance().doExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * If the SDK hasn't reported success yet, the request is remembered and the listener's code 1
     * branch performs it; calling again before then only sets the flag again.
     */
    public void login() {
        // 调用登录
        if(isInit){
            SYSDKPlatform.getInstance().doLogin();
        }else{
            loginAfterInit = true;
        }
    }

    /**
     * Every listed key is required: getString throws JSONException for a missing key, and the
     * whole payment is dropped with one log line and no pay reply to script. getString turns JSON
     * numbers into strings, so either form is accepted.
     */
    public void pay(String pay_info) {
        try {
            JSONObject js = new JSONObject(pay_info);
            Map<String, String> productInfo = new HashMap<String, String>();
            //产品ID
            productInfo.put("productId", js.getString("productId"));
            //产品名
            productInfo.put("productName", js.getString("productName"));
            //产品描述
            productInfo.put("productDesc", js.getString("productDesc"));
            //产品价格
            productInfo.put("productPrice", js.getString("productPrice"));
            //产品数量
            productInfo.put("productCount", js.getString("productCount"));
            //产品类型
            productInfo.put("productType", js.getString("productType"));
            //货币名称
            productInfo.put("coinName", js.getString("coinName"));
            //游戏货币比例
            productInfo.put("coinRate", js.getString("coinRate"));
            //透传信息
            productInfo.put("extendInfo", js.getString("extendInfo"));
            //角色ID
            productInfo.put("roleId", js.getString("roleId"));
            //角色名称
            productInfo.put("roleName", js.getString("roleName"));
            //区服ID
            productInfo.put("zoneId", js.getString("zoneId"));
            //区服名称
            productInfo.put("zoneName", js.getString("zoneName"));
            //帮派
            productInfo.put("partyName", js.getString("partyName"));
            //角色等级
            productInfo.put("roleLevel", js.getString("roleLevel"));
            //vip等级
            productInfo.put("roleVipLevel", js.getString("roleVipLevel"));
            //余额
            productInfo.put("balance", js.getString("balance"));
            // 调用支付
            SYSDKPlatform.getInstance().doPay(productInfo);
        } catch (JSONException e) {
            Log.i("TTF", "pay_json err");
        }
    }

    /**
     * Only op "enterGame" and "lvlUp" do anything; any other op returns quietly. A field missing
     * from the JSON throws JSONException, which is logged here.
     */
    public void report(String data_info) {
        try {
            Map<String, String> dic = new HashMap<String, String>();
            JSONObject js = new JSONObject(data_info);
            String op = js.getString("op");
            if (op.equals("enterGame")) {
                //角色id
                dic.put("roleId", js.getString("roleId"));
                //角色名称
                dic.put("roleName", js.getString("roleName"));
                //区服ID
                dic.put("zoneId", js.getString("zoneId"));
                //区服名称
                dic.put("zoneName", js.getString("zoneName"));
                //帮派
                dic.put("partyName", js.getString("partyName"));
                //角色等级
                dic.put("roleLevel", js.getString("roleLevel"));
                //vip等级
                dic.put("roleVipLevel", js.getString("roleVipLevel"));
                //余额
                dic.put("balance", js.getString("balance"));
                //是否新的角色
                dic.put("isNewRole", js.getString("isNewRole"));
            } else if (op.equals("lvlUp")) {
                //角色等级
                int lv = Integer.parseInt(js.getString("roleLevel"));
                // 上报角色升级
                SYSDKPlatform.getInstance().onRoleLevelUpgrade(lv);
                return;
            } else
                return;
            // 记录角色信息
            SYSDKPlatform.getInstance().setRoleInfo(dic);
            // 查询实名制状态
            SYSDKPlatform.getInstance().doAntiAddictionQuery();
        } catch (JSONException e) {
            Log.i("TTF", "url错误");
        }
    }
}
