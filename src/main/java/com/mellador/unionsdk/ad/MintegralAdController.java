package com.mellador.unionsdk.ad;

import android.content.Context;

import com.mellador.unionsdk.interfaces.AdLoadCallback;
import com.mellador.unionsdk.interfaces.AdLoader;
import com.mellador.unionsdk.model.Platform;

/**
 * mtg
 */
public class MintegralAdController extends BaseAdView implements AdLoader {

    public MintegralAdController(Context context, String appId, String appKey, AdManager.BannerCallback bannerCallback) {
        super(context);
        this.listener = bannerCallback;
    }

    public void loadBanner(Platform platform, AdLoadCallback callback, int retryCount) {
    }

    public void loadSplash(AdLoadCallback callback, Platform platform, int retryCount) {
    }
}
