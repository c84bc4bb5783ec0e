package com.sy.framework;

import android.app.Activity;
import android.util.Log;

import com.sy.framework.platform.SYSDKPlatform;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the channel SDK's entry point (the sign-in and billing service is not rebuilt).
 * Init keeps the config and, once init has returned, answers code 1 through the platform
 * listener on the main looper.
 */
public class SYSDK {
    private static final SYSDK instance = new SYSDK();

    public Map<String, String> config;
    public boolean released = false;

    public static SYSDK getInstance() {
        return instance;
    }

    public void setDebug(boolean debug) {
    }

    public void init(Activity activity, Map<String, String> config) {
        this.config = config;
        this.released = false;
        SYSDKPlatform.getInstance().answer(1, new HashMap<String, String>());
    }

    public void release() {
        released = true;
        Log.i("SYSDK", "release");
    }
}
