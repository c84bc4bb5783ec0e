package com.sy.framework;

import java.util.Map;

/**
 * Stand-in for the channel SDK's listener type (the sign-in and billing service is not rebuilt).
 */
public interface SYSDKListener {
    void onCallBack(int what, Map<String, String> result);
}
