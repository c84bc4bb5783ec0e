/*
 * Holds one lazily created, process-wide set of SDK state: the SdkConfig object, which callers
 * change in place through getSdkConfig; a limit amount; and the current session. Being logged in
 * means only that a session is set, so setSessionInfo(null) is the logout path.
 */
package com.quavizo.sdk.model;

/**
 * Process-wide singleton holding what the SDK's config and login give.
 */
public class AppConfig {

    private static volatile AppConfig instance;

    private final SdkConfig sdkConfig = new SdkConfig();

    private int limitAmount;

    private SessionInfo sessionInfo;

    public static AppConfig getInstance() {
        if (instance == null) {
            synchronized (AppConfig.class) {
                if (instance == null) {
                    instance = new AppConfig();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private AppConfig() {

    }

    public SdkConfig getSdkConfig() {
        return sdkConfig;
    }

    public int getLimitAmount() {
        return limitAmount;
    }

    public void setLimitAmount(int limitAmount) {
        this.limitAmount = limitAmount;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    /** A null session logs out. */
    public void setSessionInfo(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    public boolean isLoggedIn() {
        return sessionInfo != null;
    }
}
