/*
 * Declares the whole adapter surface that an ad network implements: show overloads with and
 * without position ids, load, hide and close operations per ad type, error reporting and queue
 * size. The Platform-based loads report through AdLoadCallback, while shows report through
 * AdCallback.
 */
package com.mellador.unionsdk.interfaces;

import com.mellador.unionsdk.model.Platform;

/**
 * One ad network's adapter, as AdController and AdManager call it.
 */
public interface AdLoader {
    void showSplash(AdCallback listener);

    void showRewardVideo(AdCallback listener);

    void showBanner(AdCallback listener);

    void showInterstitial(AdCallback listener);

    void showSplash(AdCallback listener, String posId, String adId);

    void showRewardVideo(AdCallback listener, String posId, String adId);

    void showBanner(AdCallback listener, String posId, String adId);

    void showInterstitial(AdCallback listener, String posId, String adId);

    void hideSplash();

    void loadBanner(AdCallback listener, int width, int height);

    void hideBanner();

    void closeBanner(String posId, String adId, boolean destroyView);

    void showFeed(AdCallback listener, String posId, String adId);

    void loadFeed(AdCallback listener, String posId, int width, int height, String adId);

    void hideFeed(String posId, String adId, boolean destroyView);

    void loadRewardVideo(AdCallback listener, String interId, String bannerId);

    void playRewardVideo(AdCallback listener, String interId, String bannerId);

    void hideRewardVideo(AdCallback listener, String interId, String bannerId);

    void closeInterstitial(String interId, String bannerId, boolean show);

    /**
     * A retryCount of 0 marks the first attempt; the Mintegral adapter skips that request when an
     * ad is already queued, but always requests on a retry.
     */
    void loadRewardVideo(Platform platform, AdLoadCallback callback, int retryCount);

    void loadInterstitial(Platform platform, AdLoadCallback callback, int retryCount);

    void onAdStateChange(String pos, String posId);

    void reportError(int errId, String errInfo, String posId);

    void hideFloat();

    void destroy();

    /**
     * Despite the parameter name, the Mintegral adapter calls this with a posId and treats any
     * result above zero as a cached ad.
     */
    int getQueueSize(String eventType);
}
