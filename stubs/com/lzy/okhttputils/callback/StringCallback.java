package com.lzy.okhttputils.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Stand-in for the HTTP helper library's string callback (that library is not served): the one
 * member its callers use.
 */
public abstract class StringCallback {
    public abstract void onSuccess(String s, Call call, Response response);
}
