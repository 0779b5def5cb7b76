package com.lanbenia.jiakao.cmy;

/**
 * Build-time settings of the app.
 */
public class AppConfig {
    /** The distribution channel, sent with the update check and used in the config URLs. */
    public static final String CHANNEL = "official";
}
