/*
 * Base URL of the app's server, read once at class load; CpaItem joins APK paths onto it.
 */
package com.lanbenia.jiakao.cmy;

/**
 * Where the app's own server answers. Set by the system property server.base.url; runs and tests
 * point it at the server stand-in on this machine (README).
 */
public class ServerConfig {
    public static String baseUrl = System.getProperty("server.base.url", "http://localhost:8642");
}
