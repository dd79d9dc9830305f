// Stand-in for the Mintegral ad SDK's MBridgeSDK: only the members this project calls.
package com.mbridge.msdk;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MBridgeSDK {

    public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("appKey", appKey);
        return map;
    }

    /**
     * Only logs here; the Mintegral SDK's init starts the SDK.
     */
    public void init(Map<String, String> configMap, Context context) {
        Log.i("MBridgeSDK", "init " + configMap.get("appId"));
    }
}
