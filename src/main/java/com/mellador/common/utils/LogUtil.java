/*
 * Sends debug-level lines to android.util.Log unless setEnabled(false) has switched all output
 * off.
 */
package com.mellador.common.utils;

import android.util.Log;

public class LogUtil {
    private static boolean enabled = true;

    public static void setEnabled(boolean b) {
        enabled = b;
    }

    public static void log(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }
}
