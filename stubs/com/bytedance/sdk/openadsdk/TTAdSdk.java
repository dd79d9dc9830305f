// Stand-in for the csj (Pangle) ad SDK's entry point: only the members this project calls.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.util.Log;

public class TTAdSdk {
    /**
     * Only logs the app id, while the real init sets up the SDK.
     */
    public static void init(Context context, TTAdConfig config) {
        Log.i("TTAdSdk", "init " + config.appId);
    }

    public static TTAdManager getAdManager() {
        return new TTAdManager();
    }
}
