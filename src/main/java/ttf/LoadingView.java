/*
 * Full-screen dialog shown at startup with R.style.Splash and R.layout.loading_view; hideLoading
 * dismisses it one second later.
 */
package ttf;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.mmobay.ttf.R;

public class LoadingView extends Dialog {

    public LoadingView(Context context) {
        super(context, R.style.Splash);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_view);
    }

    public void showLoading() {
        this.show();
    }

    public void hideLoading() {
        // new Handler() binds to the calling thread's looper, so this must run on a looper thread;
        // JSBridge calls it on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LoadingView.this.dismiss();
            }
        }, 1000);
    }

}
