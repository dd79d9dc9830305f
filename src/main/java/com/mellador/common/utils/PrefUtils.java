/*
 * Reads and writes booleans and strings in a single private preferences file. Every call reopens
 * the file through ContextHolder.getContext(), so ContextHolder.setContext must run first; with no
 * context set, prefs() throws a NullPointerException. Writes use apply(), which updates memory at
 * once and saves to disk in the background.
 */
package com.mellador.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One preferences file for the whole SDK, opened through ContextHolder's context.
 */
public class PrefUtils {
    public static final String PREFS_NAME = "union_sdk_prefs";

    private static SharedPreferences prefs() {
        return ContextHolder.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
