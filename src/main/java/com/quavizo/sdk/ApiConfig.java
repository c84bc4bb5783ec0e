package com.quavizo.sdk;

/**
 * Where the SDK's server is. A caller may point it elsewhere before the heartbeat starts.
 */
public class ApiConfig {
    public static String BASE_URL = "http://127.0.0.1:8080";
}
