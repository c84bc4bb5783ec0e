/*
 * Hosts the exit page in a WebView filling the activity and routes the page's three JavaScript
 * calls to the static exitCallBack. Every bridge method uses the callback without a check, so it
 * has to be set before the page calls in. exit leaves the activity open, while continueGame and
 * cancel call the callback first and then finish the activity.
 */
package com.quavizo.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.quavizo.sdk.callback.ExitCallBack;

/**
 * Shows the exit page at the "url" extra. The page calls exit, continueGame or cancel on its
 * "exitPage" object; with "forbid_Go_Back" set, back does nothing.
 */
public class ExitWebActivity extends Activity {

    /**
     * Static, so one callback serves every instance of the page, and whichever assignment came
     * last is the one used.
     */
    public static ExitCallBack exitCallBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new PageInterface(), "exitPage");
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        if (!getIntent().getBooleanExtra("forbid_Go_Back", false)) {
            super.onBackPressed();
        }
    }

    public class PageInterface {
        @JavascriptInterface
        public void exit() {
            exitCallBack.onExit();
        }

        @JavascriptInterface
        public void continueGame() {
            exitCallBack.onContinueGame();
            finish();
        }

        @JavascriptInterface
        public void cancel() {
            exitCallBack.onCancel();
            finish();
        }
    }
}
