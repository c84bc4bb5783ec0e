/*
 * Sends analytics events down two paths: the Umeng game-analytics library, and an explicit Intent
 * to a companion app. Callers enable a path with setTeaAgentConfig or setUmengAppKey, then call
 * init with a Context. init stores the context, package name and sdkTag that launchTargetApp reads
 * later, so launchTargetApp has no context or tag before init runs. onPurchase and reportJson
 * build Intent extras and pass them to launchTargetApp, which starts a fixed activity in the first
 * installed package from the configured list. onResume and onPause send lifecycle events to Umeng
 * only.
 */
package com.quavizo.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.bytedance.bdtracker.ChannelUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.commonsdk.UMConfigure;
import com.quavizo.sdk.model.AppConfig;
import com.quavizo.sdk.utils.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsManager {

    /**
     * volatile so the double-checked lock in getInstance hands other threads a fully constructed
     * object.
     */
    private static volatile AnalyticsManager instance;

    private String appName;
    private int aid;

    private String umengAppKey;

    private Context context;

    private String packageName;

    private String sdkTag;

    /**
     * Only the two setters set these flags, and nothing resets them, so a path stays on for the
     * life of the process; init and every event method test them.
     */
    private boolean teaEnabled = false;
    private boolean umengEnabled = false;

    public static AnalyticsManager getInstance() {
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                if (instance == null) {
                    instance = new AnalyticsManager();
                }
            }
        }
        return instance;
    }

    private AnalyticsManager() {

    }

    /**
     * Records the values and turns on the Intent path; appName and aid are used only in init's
     * debug log.
     */
    public void setTeaAgentConfig(String appName, int aid) {
        this.appName = appName;
        this.aid = aid;
        this.teaEnabled = true;
    }

    /**
     * Must be called before init, because init configures Umeng only when this flag is already
     * set.
     */
    public void setUmengAppKey(String umengAppKey) {
        this.umengAppKey = umengAppKey;
        this.umengEnabled = true;
    }

    /**
     * The Context stored here is the one launchTargetApp later uses to check installed packages
     * and start activities. Example: package "com.example.game" gives sdkTag
     * "sdk_com.example.game".
     */
    public void init(Context context) {
        this.context = context;
        this.packageName = context.getPackageName();
        this.sdkTag = "sdk_" + packageName;

        if (teaEnabled) {
            Logger.debug("TeaAgent init" + "------" + "TeaAgent_AppName = " + appName + "\nTeaAgent_Aid = " + aid);
        }

        if (umengEnabled) {
            // The channel is the fixed prefix plus ChannelUtil.getTgid(context). The same value is
            // sent as sdk_tgid in launchTargetApp.
            String channel = "CHANNAL_" + ChannelUtil.getTgid(context);
            UMConfigure.init(context, umengAppKey, channel, UMConfigure.DEVICE_TYPE_PHONE, null);
            UMConfigure.setLogEnabled(false);

            UMGameAgent.init(context);
            UMGameAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_GAME);

            Logger.debug("UMeng init" + "------" + "UMeng_AppKey = " + umengAppKey);
        }
    }

    /**
     * The Intent path passes the three strings unchanged plus AppConfig's limit amount. The Umeng
     * path maps pay_way case-insensitively: "wechat" becomes 11, while "alipay" or any other value
     * becomes 10.
     */
    public void onPurchase(String pay_way, String purchase_order_id, String purchase_order_amount) {
        if (teaEnabled) {
            Logger.debug("TeaAgent Purchase" + "------" + "pay_way = " + pay_way);

            Intent intent = new Intent();
            intent.putExtra("action", "purchase");
            intent.putExtra("pay_way", pay_way);
            intent.putExtra("purchase_order_id", purchase_order_id);
            intent.putExtra("purchase_order_amount", purchase_order_amount);
            intent.putExtra("limit_amount", AppConfig.getInstance().getLimitAmount());

            launchTargetApp(intent);
        }

        if (umengEnabled) {
            int payType = 10;
            if (pay_way.equalsIgnoreCase("alipay")) {
                payType = 10;
            } else if (pay_way.equalsIgnoreCase("wechat")) {
                payType = 11;
            }

            try {
                // Float.parseFloat turns "6.00" into 6.0f, and the second argument is always 0.00.
                // A non-numeric amount such as "abc" throws; the catch swallows it, so no Umeng
                // payment is recorded and the Intent already sent above is unaffected.
                UMGameAgent.pay(Float.parseFloat(purchase_order_amount), 0.00, payType);
                Logger.debug("UMeng Purchase" + "------" + "pay_way = " + pay_way);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends the raw string under "json_data" with no "action" extra, unlike onPurchase; with only
     * Umeng enabled the call does nothing.
     */
    public void reportJson(String json_data) {
        if (teaEnabled) {
            Logger.debug("TeaAgent Json" + "------" + sdkTag);
            Logger.debug("TeaAgent Json" + "------" + "json_data = " + json_data);

            Intent intent = new Intent();
            intent.putExtra("json_data", json_data);
            launchTargetApp(intent);
        }
    }

    /**
     * The same context goes to both MobclickAgent and UMGameAgent; with Umeng disabled nothing is
     * sent.
     */
    public void onResume(Context context) {
        if (teaEnabled) {

        }

        if (umengEnabled) {
            MobclickAgent.onResume(context);
            UMGameAgent.onResume(context);
            Logger.debug("UMeng" + " onResume");
        }

    }

    public void onPause(Context context) {
        if (teaEnabled) {

        }

        if (umengEnabled) {
            MobclickAgent.onPause(context);
            UMGameAgent.onPause(context);
            Logger.debug("UMeng" + " onPause");
        }
    }

    /**
     * Changes the caller's Intent by adding ACTION_VIEW, sdk_tag and sdk_tgid, then starts it in
     * the first installed package of the list; the break skips later packages. If no listed
     * package is installed, nothing launches. Any exception thrown while reading the config or
     * starting the activity is caught and printed, so callers never see a failure.
     */
    public void launchTargetApp(Intent intent) {
        try {
            List<String> packageNames = AppConfig.getInstance().getSdkConfig().getTargetPackageNames();

            // A null list falls back to one built-in package name; an empty list is kept as it is,
            // so nothing launches.
            if (packageNames == null) {
                packageNames = new ArrayList<>();
                packageNames.add("com.tsdongyouxi.tsgame");
            }

            for (String pkg : packageNames) {

                if (isPackageInstalled(context, pkg)) {
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.putExtra("sdk_tag", sdkTag);
                    intent.putExtra("sdk_tgid", ChannelUtil.getTgid(context));
                    Logger.debug("打开AppActivity");
                    startTargetActivity(intent, pkg);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The activity class name is fixed, so the launch only reaches a package that declares that
     * exact class.
     */
    private void startTargetActivity(Intent intent, String tsgame_activity_packageName) {
        ComponentName componentName = new ComponentName(tsgame_activity_packageName, "com.quavizo.app.core.view.ReportTouTiaoDataActivity");
        intent.setComponent(componentName);
        context.startActivity(intent);
    }

    /**
     * An empty or null name returns false without a lookup, and NameNotFoundException also maps to
     * false. GET_UNINSTALLED_PACKAGES also matches packages removed with their data kept.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            if (!TextUtils.isEmpty(packageName)) {
                context.getPackageManager()
                        .getApplicationInfo(packageName,
                                PackageManager.GET_UNINSTALLED_PACKAGES);
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return false;
    }
}
