package com.mellador.unionsdk.ad;

import android.content.Context;
import android.widget.FrameLayout;

import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.mellador.unionsdk.interfaces.AdLoadCallback;
import com.mellador.unionsdk.interfaces.AdLoader;
import com.mellador.unionsdk.model.Platform;
import com.mellador.unionsdk.model.PosInfo;

/**
 * gdt
 */
public class AdControllerBase extends BaseAdView implements AdLoader {
    protected String posId;
    protected UnifiedBannerView bannerView;
    protected UnifiedInterstitialAD interstitialAd;
    protected long bannerRequestTime;

    public AdControllerBase(Context context, String appId, PosInfo[] banner, PosInfo[] splash,
                            PosInfo[] interstitial, PosInfo[] rewardVideo,
                            AdController.ImpressionListener impressionListener) {
        super(context);
    }

    protected FrameLayout.LayoutParams bannerLayoutParams() {
        return null;
    }

    protected void showCached(AdController.AdType type, String placement, String posId, boolean show) {
    }

    protected void setBannerVisible(boolean visible) {
    }

    protected void playRewardVideo(String placement, String posId) {
    }

    protected void release() {
    }

    protected boolean isPreloadEnabled() {
        return true;
    }

    public void loadBanner(Platform platform, AdLoadCallback callback, int retryCount) {
    }

    public void loadSplash(Platform platform, AdLoadCallback callback, int retryCount) {
    }

    public void loadFeed(Platform platform, float width, float height, AdLoadCallback callback, int retryCount) {
    }
}
