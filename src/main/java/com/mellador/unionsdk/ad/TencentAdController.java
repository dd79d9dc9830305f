package com.mellador.unionsdk.ad;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.splash.SplashAD;
import com.mellador.unionsdk.interfaces.AdCallback;
import com.mellador.unionsdk.utils.EventReport;
import com.mellador.unionsdk.utils.Utils;

/**
 * Only the app id reaches the base class; the unit arrays and impression listener are null.
 */
public class TencentAdController extends AdControllerBase {


    public TencentAdController(Context context, String appId, AdManager.BannerCallback bannerCallback) {
        super(context, appId, null, null, null, null, null);
        this.listener = bannerCallback;

    }


    @Override
    protected void release() {

    }

    @Override
    protected boolean isPreloadEnabled() {
        return false;
    }

    @Override
    public void showBanner(AdCallback listener, String posId, String adId) {
        this.bannerListener = listener;
        bannerShown = false;
        this.posId = adId;


        bottomContainer.setVisibility(View.VISIBLE);
        // A null bannerView means none was created yet, closeBanner destroyed it or its load found
        // no fill, so a new one is taken and loaded. Otherwise showCached reuses the held view when
        // it is this unit's, and takes and loads this unit's own when it is not.
        if (bannerView ==null) {
            bannerView = (UnifiedBannerView) take(posId, false);

            if (bannerView != null) {
                bottomContainer.removeAllViews();
                bottomContainer.addView(bannerView, bannerLayoutParams());
                bannerRequestTime = SystemClock.uptimeMillis();
                new EventReport.Builder("tsa_ad_request")
                        .put("ID",adId)
                        .build().report();
                bannerView.loadAD();
            }

        }else {
            showCached(AdController.AdType.banner, posId, adId, false);
            setBannerVisible(true);
        }

    }

    @Override
    public void closeBanner(String posId, String adId, boolean destroyView) {
        // Destroying drops the view from the cache and nulls the field, so the next showBanner
        // loads a fresh banner. Hiding keeps the view for reuse.
        if (destroyView) {
            if (bannerView != null) {
                removeAd(posId,bannerView);
                bannerView.destroy();
                bannerView=null;
            }
            bottomContainer.removeAllViews();
        } else {
            // 不销毁时仅隐藏
            bottomContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void dispatchClose(AdController.AdType adType, String posId, String adId) {
        // Banner and splash events are not forwarded here; only the interstitial and reward
        // listeners receive onAdClose.
        if (adType == AdController.AdType.interstitial) {
            if (interstitialListener != null) {
                interstitialListener.onAdClose(posId, adId);
            }
        } else if (adType == AdController.AdType.rewardVideo) {
            if (rewardVideoListener != null) {
                rewardVideoListener.onAdClose(posId, adId);
            }
        }
    }

    @Override
    public void showSplash(AdCallback listener, String posId,
                           String adId) {
        this.splashListener = listener;
        splashShown = false;
        SplashAD splashAD = (SplashAD) poll(posId);
        // If nothing is queued for the unit, nothing is shown and the listener gets no call.
        if (splashAD != null) {
            // Remove before add: adding a view that still has a parent throws, and re-adding
            // places the container last so it draws above its siblings.
            rootView.removeView(fullContainer);
            rootView.addView(fullContainer);
            splashAD.showAd(fullContainer);
        }
    }


    @Override
    public void showRewardVideo(AdCallback listener, String posId,
                                String adId) {
        this.rewardVideoListener = listener;
        rewardShown = false;
        playRewardVideo(posId, adId);
    }

    @Override
    public void showInterstitial(AdCallback listener, String posId,
                                 String adId) {
        this.interstitialListener = listener;
        interstitialShown = false;
        interstitialAd = (UnifiedInterstitialAD) poll(posId);
        // With no queued ad the listener is never called, unlike the Kuaishou controller, which
        // falls back to dispatchShowFail.
        if (interstitialAd!=null){
            new EventReport.Builder("tsa_ad_show").put("ID",adId).build().report();
            interstitialAd.showFullScreenAD(Utils.getActivity());
        }

    }

}
