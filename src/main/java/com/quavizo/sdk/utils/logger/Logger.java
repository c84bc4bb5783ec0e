/*
 * Writes debug messages to logcat under one fixed tag.
 */
package com.quavizo.sdk.utils.logger;

import android.util.Log;

public class Logger {
    public static void debug(String msg) {
        Log.d("QuavizoSDK", msg);
    }
}
