package com.mellador.unionsdk.ad;

import android.content.Context;

import com.mellador.unionsdk.interfaces.AdLoadCallback;
import com.mellador.unionsdk.interfaces.AdLoader;
import com.mellador.unionsdk.model.Platform;
import com.mellador.unionsdk.model.PosInfo;

/**
 * csj
 */
public class CsjAdController extends BaseAdView implements AdLoader {

    public CsjAdController(Context context, String appId, String appName, PosInfo[] banner, PosInfo[] splash,
                           PosInfo[] interstitial, PosInfo[] rewardVideo, PosInfo[] feed,
                           AdController.ImpressionListener impressionListener) {
        super(context);
    }

    public CsjAdController(Context context, String appId, String appName, AdManager.BannerCallback bannerCallback) {
        super(context);
        this.listener = bannerCallback;
    }

    public void loadBanner(Platform platform, AdLoadCallback callback, int retryCount) {
    }

    public void loadSplash(Platform platform, AdLoadCallback callback, int retryCount) {
    }

    public void loadFeed(Platform platform, float width, float height, int expressWidth, int expressHeight,
                         AdLoadCallback callback, int retryCount) {
    }
}
