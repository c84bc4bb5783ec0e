/*
 * Immutable carrier of the heartbeat URL, the spacing between beats, the response interval sent
 * with each beat and the exit page path. The constructor sets every field once, and afterwards the
 * fields are only read.
 */
package com.quavizo.sdk.model;

/**
 * The game's heartbeat settings, given with the session.
 */
public class GameInfo {
    private final String heartBeatUrl;
    // seconds between beats
    private final int heartBeatInterval;
    /**
     * Posted as expected_response_interval in each heartbeat form; with 30 here the form carries
     * expected_response_interval=30.
     */
    private final int expectedResponseInterval;
    private final String exitPath;

    public GameInfo(String heartBeatUrl, int heartBeatInterval, int expectedResponseInterval, String exitPath) {
        this.heartBeatUrl = heartBeatUrl;
        this.heartBeatInterval = heartBeatInterval;
        this.expectedResponseInterval = expectedResponseInterval;
        this.exitPath = exitPath;
    }

    public String getHeartBeatUrl() {
        return heartBeatUrl;
    }

    public int getHeartBeatInterval() {
        return heartBeatInterval;
    }

    public int getExpectedResponseInterval() {
        return expectedResponseInterval;
    }

    public String getExitPath() {
        return exitPath;
    }
}
