// Stand-in for the Kuaishou ad SDK's entry point: only the members this project calls. A load
// answers on the main thread with one ad, or with error 40003 for a unit set to no fill.
package com.kwad.sdk;

import android.content.Context;
import android.util.Log;

import com.kwad.sdk.export.i.IAdRequestManager;
import com.kwad.sdk.export.i.KsFullScreenVideoAd;
import com.kwad.sdk.export.i.KsRewardVideoAd;
import com.kwad.sdk.protocol.model.AdScene;
import com.mellador.stubs.StubAds;

import java.util.Collections;

public class KsAdSDK {
    private static SdkConfig config;

    /**
     * Only stores the config for the load checks and logs its app id, while the real init sets the
     * SDK up.
     */
    public static void init(Context context, SdkConfig sdkConfig) {
        config = sdkConfig;
        Log.i("KsAdSDK", "init " + sdkConfig.appId);
    }

    public static IAdRequestManager getAdManager() {
        return new IAdRequestManager() {
            @Override
            public void loadFullScreenVideoAd(final AdScene scene, final FullScreenVideoAdListener listener) {
                StubAds.post(new Runnable() {
                    @Override
                    public void run() {
                        if (config == null || StubAds.isNoFill(String.valueOf(scene.posId))) {
                            listener.onError(40003, "no fill");
                        } else {
                            listener.onFullScreenVideoAdLoad(Collections.singletonList(new KsFullScreenVideoAd()));
                        }
                    }
                });
            }

            @Override
            public void loadRewardVideoAd(final AdScene scene, final RewardVideoAdListener listener) {
                StubAds.post(new Runnable() {
                    @Override
                    public void run() {
                        if (config == null || StubAds.isNoFill(String.valueOf(scene.posId))) {
                            listener.onError(40003, "no fill");
                        } else {
                            listener.onRewardVideoAdLoad(Collections.singletonList(new KsRewardVideoAd(String.valueOf(scene.posId))));
                        }
                    }
                });
            }
        };
    }
}
