/*
 * Static bridge between the LayaAir script runtime and MainActivity. Script requests are posted to
 * m_Handler, so MainActivity methods and views run on the main thread. Results go back through
 * ExportJavaFunction.CallBackToJS under a name the script side listens for. mMainActivity must be
 * set before any request that uses it; MainActivity.onCreate sets it.
 */
package ttf;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import layaair.game.browser.ExportJavaFunction;

import org.json.JSONObject;

public class JSBridge {
    //主入口
    public static MainActivity mMainActivity = null;
    //主线程message
    public static Handler m_Handler = new Handler(Looper.getMainLooper());

    //native->JS
    public static void callBack2JS(String name, String js) {
        // name picks the script-side callback, and js is the string payload.
        ExportJavaFunction.CallBackToJS(JSBridge.class, name, js);
    }

    //隐藏进度条
    public static void callHideLoading(final String js) {
        // LoadingView.hideLoading adds its own one-second delay before dismissing.
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.mLoadingView.hideLoading();
            }
        });
    }

    //提审检测
    public static void callCheckVersion(final double js) {
        // If checkVersion throws, "check" is never put, and the script still gets "{}" under
        // "callCheckVersion".
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject sendData = new JSONObject();
                try {
                    String check = mMainActivity.checkVersion(js);
                    sendData.put("check", check);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                callBack2JS("callCheckVersion", sendData.toString());
            }
        });
    }

    //打开商店
    public static void callOpenStore(final String js) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                mMainActivity.openStore();
            }
        });
    }

    //-----------------登录
    public static void callLogin(String value) {
        Log.i("TTF", "JAVA CALL LOGIN");
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                mMainActivity.login();
            }
        });
    }

    //登录回调
    public static void  loginCallBack(String value) {
        // Replies under "callLogin", the same name as the request, so the script gets the login
        // result as the answer to its own call.
        Log.i("TTF", "loginCallBack");
        ExportJavaFunction.CallBackToJS(JSBridge.class, "callLogin", value);
    }

    //-----------------支付
    public static void callPay(final String value) {
        Log.i("TTF", "callPay value >>>>>>" + value);
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                Log.i("TTF", "callPay >>>> start");
                mMainActivity.pay(value);
            }
        });
    }

    //支付回调
    public static void  callPayBack(String value) {
        // Replies under "callPay", matching the request name.
        Log.i("TTF", "callPayBack value >>>>>>" + value);
        ExportJavaFunction.CallBackToJS(JSBridge.class, "callPay", value);
    }

    //上报数据
    public static void callReport(final String js) {
        // The string is passed unparsed; MainActivity.report parses it and decides what to do.
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                mMainActivity.report(js);
            }
        });
    }

    //退出游戏
    public static void callExitGame(final String js) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                mMainActivity.exitGame();
            }
        });
    }

    //重启游戏
    public static void callRestartGame(final String js) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                mMainActivity.restartGame();
            }
        });
    }
}
