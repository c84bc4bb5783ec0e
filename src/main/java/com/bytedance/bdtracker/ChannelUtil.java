package com.bytedance.bdtracker;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The app's promotion channel id.
 */
public class ChannelUtil {
    /**
     * Reads the "tgid" meta-data of the app's manifest, or "" when there is none.
     */
    public static String getTgid(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("tgid") != null) {
                return String.valueOf(info.metaData.get("tgid"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}
