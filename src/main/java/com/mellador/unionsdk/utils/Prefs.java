/*
 * Reads and writes the SharedPreferences file union_sdk_prefs through the Utils context, looked up
 * again on every call.
 */
package com.mellador.unionsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences file, the same one com.mellador.common uses.
 */
public class Prefs {
    private static SharedPreferences prefs() {
        // Utils.setContext must have run first; with a null context this call throws
        // NullPointerException.
        return Utils.getContext().getSharedPreferences("union_sdk_prefs", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value.
        prefs().edit().putString(key, value).apply();
    }
}
