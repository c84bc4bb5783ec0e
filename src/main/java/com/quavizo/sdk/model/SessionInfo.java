/*
 * Immutable login result: the id and token that each heartbeat posts, plus the game's heartbeat
 * settings. AppConfig holds the current one, and its presence alone counts as logged in.
 */
package com.quavizo.sdk.model;

/**
 * A logged-in session, as login gives it.
 */
public class SessionInfo {
    private final String sessionId;
    private final String sessionToken;
    private final GameInfo gameInfo;

    public SessionInfo(String sessionId, String sessionToken, GameInfo gameInfo) {
        this.sessionId = sessionId;
        this.sessionToken = sessionToken;
        this.gameInfo = gameInfo;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public GameInfo getGameInfo() {
        return gameInfo;
    }
}
