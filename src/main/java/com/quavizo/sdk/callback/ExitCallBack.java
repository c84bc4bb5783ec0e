package com.quavizo.sdk.callback;

/**
 * What the exit page does for each of its buttons.
 */
public interface ExitCallBack {
    void onExit();

    void onContinueGame();

    void onCancel();
}
