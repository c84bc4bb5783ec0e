package com.sy.framework.platform;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sy.framework.SYSDKListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the channel SDK's platform (the sign-in and billing service is not rebuilt). It
 * keeps what it is given and answers through the listener on the main looper: login 3 with the
 * account a caller gave, else 4; pay 8 (unpaid) unless a test's own call to answerPaid says
 * otherwise; the real-name query 13 with the result a caller gave, else 14; exit 10.
 */
public class SYSDKPlatform {
    private static final SYSDKPlatform instance = new SYSDKPlatform();

    public SYSDKListener listener;
    public Map<String, String> account;
    public String realNameResult;
    public Map<String, String> order;
    public Map<String, String> roleInfo;
    public int roleLevel;
    public int logins = 0;
    private boolean paid = false;

    public static SYSDKPlatform getInstance() {
        return instance;
    }

    public void setListener(SYSDKListener listener) {
        this.listener = listener;
    }

    /** For tests only: whether the next payments answer paid. */
    public void answerPaid(boolean paid) {
        this.paid = paid;
    }

    public void doLogin() {
        logins++;
        answer(account != null ? 3 : 4, account != null ? account : new HashMap<String, String>());
    }

    public void doPay(Map<String, String> order) {
        this.order = order;
        Log.i("SYSDK", "doPay " + order);
        answer(paid ? 7 : 8, new HashMap<String, String>());
    }

    public void setRoleInfo(Map<String, String> roleInfo) {
        this.roleInfo = roleInfo;
        Log.i("SYSDK", "setRoleInfo " + roleInfo);
    }

    public void onRoleLevelUpgrade(int level) {
        this.roleLevel = level;
        Log.i("SYSDK", "onRoleLevelUpgrade " + level);
    }

    public void doAntiAddictionQuery() {
        Map<String, String> result = new HashMap<>();
        if (realNameResult != null) {
            result.put("result", realNameResult);
        }
        answer(realNameResult != null ? 13 : 14, result);
    }

    public void doExit() {
        answer(10, new HashMap<String, String>());
    }

    public void answer(final int what, final Map<String, String> result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCallBack(what, result);
            }
        });
    }
}
