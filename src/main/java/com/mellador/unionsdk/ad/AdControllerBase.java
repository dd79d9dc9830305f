/*
 * Loads and shows banner, splash, interstitial, reward-video and feed ads through the com.qq.e ad
 * SDK for one set of configured units. Each load skips a first attempt when an ad is already
 * queued, reports a request, builds the SDK object with a listener, and on fill queues it under
 * its unit id and tells the AdLoadCallback. A failure reports an error and calls onLoadFailed.
 * Shows take the queued object and hand it to the SDK, whose exposure, click and close callbacks
 * drive the reports, the dispatch methods and a fresh preload of the same unit after full-screen
 * ads close.
 */
package com.mellador.unionsdk.ad;

import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;
import com.mellador.unionsdk.interfaces.AdCallback;
import com.mellador.unionsdk.interfaces.AdLoadCallback;
import com.mellador.unionsdk.interfaces.AdLoader;
import com.mellador.unionsdk.model.Platform;
import com.mellador.unionsdk.model.PosInfo;
import com.mellador.unionsdk.utils.AdPlayEvent;
import com.mellador.unionsdk.utils.EventReport;
import com.mellador.unionsdk.utils.LogUtil;
import com.mellador.unionsdk.utils.Utils;

import java.util.List;
import java.util.Map;

/**
 * gdt
 * <p>
 * Loaded ads are queued per unit id by enqueue and taken out again when shown. AdManager's
 * TencentAdController loads through the load methods here and shows through its own overrides.
 * AdController builds this class itself: it then makes its own containers, preloads the first unit
 * of each array and serves the one-argument shows from them.
 */
public class AdControllerBase extends BaseAdView implements AdLoader {
    /**
     * showBanner sets this to the banner unit's position name, not its unit id. Method parameters
     * named posId hide it inside those methods.
     */
    protected String posId;
    /**
     * The banner view now in bottomContainer. showCached compares against it by identity to tell
     * whether its ad was already requested. It is cleared when no ad comes and on release.
     */
    protected UnifiedBannerView bannerView;
    protected UnifiedInterstitialAD interstitialAd;
    /**
     * Set when a banner view requests its ad, and read by that view's listener for the
     * request-time report. All banner views share it, so a newer request overwrites it.
     */
    protected long bannerRequestTime;
    /**
     * Of these four arrays only the first entry is ever used, through first().
     */
    private PosInfo[] banner;
    private PosInfo[] splash;
    private PosInfo[] interstitial;
    private PosInfo[] rewardVideo;
    /**
     * Told the ad type after each exposure, in addition to the show dispatch.
     */
    private AdController.ImpressionListener impressionListener;

    public AdControllerBase(Context context, String appId, PosInfo[] banner, PosInfo[] splash,
                            PosInfo[] interstitial, PosInfo[] rewardVideo,
                            AdController.ImpressionListener impressionListener) {
        super(context);
        // The SDK is initialised before any ad object is built, so the preloads below already run
        // on an initialised SDK.
        GDTAdSdk.init(context, appId);
        this.banner = banner;
        this.splash = splash;
        this.interstitial = interstitial;
        this.rewardVideo = rewardVideo;
        this.impressionListener = impressionListener;
        // AdManager makes the containers of its TencentAdController and drives its loads.
        if (isPreloadEnabled()) {
            createContainers();
            // Each preload is a first attempt with retryCount 0, so a unit that already has an ad
            // queued is not fetched again.
            preload(AdController.AdType.banner);
            preload(AdController.AdType.splash);
            preload(AdController.AdType.interstitial);
            preload(AdController.AdType.rewardVideo);
        }
    }

    /**
     * The bannerSize of the config, as AdManager keeps it; without it the banner is full width
     * and as tall as its content.
     */
    protected FrameLayout.LayoutParams bannerLayoutParams() {
        // Positive values are used as pixel sizes and truncated, so 320.7 becomes 320. Zero or
        // less falls back to full width or wrap content.
        float width = AdManager.getInstance().getBannerWidth();
        float height = AdManager.getInstance().getBannerHeight();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                width > 0 ? (int) width : FrameLayout.LayoutParams.MATCH_PARENT,
                height > 0 ? (int) height : FrameLayout.LayoutParams.WRAP_CONTENT);
        // Centred at the bottom of the bottom container.
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        return params;
    }

    /**
     * Shows the ad queued under the unit id posId; with remove false it stays queued, as a
     * banner view does for reuse. A banner view other than the held one is loaded first. With none
     * queued the listener hears onAdShowFail.
     */
    protected void showCached(AdController.AdType type, String posId, String adId, boolean remove) {
        // With remove false the object stays queued, so the same banner view or feed is found
        // again on the next show.
        Object ad = take(posId, remove);
        if (ad == null) {
            // No queued ad means nothing is requested here; the show's listener hears the failure
            // at once.
            dispatchShowFail(type, posId, adId);
        } else if (type == AdController.AdType.banner && ad != bannerView) {
            // 横幅在展示时才请求广告
            bannerView = (UnifiedBannerView) ad;
            // Only one banner is in the container at a time, so any earlier view is dropped first.
            bottomContainer.removeAllViews();
            bottomContainer.addView(bannerView, bannerLayoutParams());
            // The start time for the request-time report made by the view's onADReceive or onNoAD.
            // The show itself is dispatched later, from onADExposure.
            bannerRequestTime = SystemClock.uptimeMillis();
            new EventReport.Builder("tsa_ad_request").put("ID", adId).build().report();
            bannerView.loadAD();
        } else {
            new EventReport.Builder("tsa_ad_show").put("ID", adId).build().report();
            if (type == AdController.AdType.banner) {
                // A banner already received is not exposed again by the SDK.
                dispatchShow(type, posId, adId);
            } else if (type == AdController.AdType.splash) {
                // Removing and re-adding makes fullContainer the last child of rootView, so the
                // splash draws over everything else.
                rootView.removeView(fullContainer);
                rootView.addView(fullContainer);
                ((SplashAD) ad).showAd(fullContainer);
            } else {
                interstitialAd = (UnifiedInterstitialAD) ad;
                interstitialAd.showFullScreenAD(Utils.getActivity());
            }
        }
    }

    protected void setBannerVisible(boolean visible) {
        if (bannerView != null) {
            bannerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * With none queued the listener hears onAdShowFail.
     */
    protected void playRewardVideo(String posId, String adId) {
        // poll removes the video, so each one plays at most once. The next comes from the preload
        // made when it closes.
        RewardVideoAD videoAd = (RewardVideoAD) poll(posId);
        if (videoAd != null) {
            new EventReport.Builder("tsa_ad_show").put("ID", adId).build().report();
            videoAd.showAD(Utils.getActivity());
        } else {
            dispatchShowFail(AdController.AdType.rewardVideo, posId, adId);
        }
    }

    /**
     * 移除横幅：销毁 view，清空底部容器，并预加载下一个
     */
    protected void release() {
        if (bannerView != null) {
            // bannerView is set only by showBanner with the first banner unit, so that unit exists
            // here and its id is the queue the view was taken from.
            removeAd(first(AdController.AdType.banner).posId, bannerView);
            bannerView.destroy();
            bannerView = null;
        }
        bottomContainer.removeAllViews();
        // Queues a fresh, empty view, so the next showBanner requests a new ad rather than reusing
        // the destroyed one.
        preload(AdController.AdType.banner);
    }

    protected boolean isPreloadEnabled() {
        // When a subclass returns false, the constructor builds no containers and preloads
        // nothing, and closed ads are not reloaded; the caller then drives every load.
        return true;
    }

    @Override
    public void destroy() {
        // Only the banner is torn down; queued splash, interstitial and video objects stay queued.
        release();
    }

    @Override
    public void showBanner(AdCallback listener) {
        PosInfo info = first(AdController.AdType.banner);
        // With no banner unit configured, nothing happens and the listener is never called.
        if (info != null) {
            bannerListener = listener;
            bannerShown = false;
            posId = info.posName;
            // The container is shown before the view is added or loaded, and the view is made
            // visible after, in case an earlier onADClosed hid it.
            bottomContainer.setVisibility(View.VISIBLE);
            showCached(AdController.AdType.banner, info.posId, info.posName, false);
            setBannerVisible(true);
        }
    }

    @Override
    public void showSplash(AdCallback listener) {
        PosInfo info = first(AdController.AdType.splash);
        if (info != null) {
            splashListener = listener;
            splashShown = false;
            // The splash is removed from the queue. onADDismissed preloads the next one when
            // preloading is enabled.
            showCached(AdController.AdType.splash, info.posId, info.posName, true);
        }
    }

    @Override
    public void showInterstitial(AdCallback listener) {
        PosInfo info = first(AdController.AdType.interstitial);
        if (info != null) {
            interstitialListener = listener;
            interstitialShown = false;
            showCached(AdController.AdType.interstitial, info.posId, info.posName, true);
        }
    }

    @Override
    public void showRewardVideo(AdCallback listener) {
        PosInfo info = first(AdController.AdType.rewardVideo);
        if (info != null) {
            rewardVideoListener = listener;
            rewardShown = false;
            // Reward videos go through poll rather than showCached, so they are always removed
            // when shown.
            playRewardVideo(info.posId, info.posName);
        }
    }

    /**
     * Queues a banner view at once; its ad is requested when it is shown, so failing to get one is
     * told to the show's listener, not to callback.
     */
    public void loadBanner(Platform platform, AdLoadCallback callback, int retryCount) {
        final String posId = platform.posId;
        final String pos = platform.posName;
        // Returns early only on a first attempt with something already queued, with callback told
        // of a cached success.
        if (isQueued(platform, callback, retryCount)) {
            return;
        }
        // Built with the current activity; no ad is requested until showCached calls loadAD.
        UnifiedBannerView view = new UnifiedBannerView(Utils.getActivity(), posId, new UnifiedBannerADListener() {
            @Override
            public void onNoAD(AdError error) {
                reportRequestTime(pos, bannerRequestTime);
                reportError(error.getErrorCode(), error.getErrorMsg(), pos);
                // A view without an ad is not held for reuse: the next show loads it again.
                bannerView = null;
                dispatchShowFail(AdController.AdType.banner, posId, pos);
            }

            @Override
            public void onADReceive() {
                reportRequestTime(pos, bannerRequestTime);
                new EventReport.Builder("tsa_ad_fill").put("ID", pos).build().report();
                // A new ad in the view: its show time starts again.
                if (listener != null) {
                    listener.onStateChange(false);
                }
            }

            @Override
            public void onADExposure() {
                reportImpression(AdController.AdType.banner, posId, pos);
            }

            @Override
            public void onADClosed() {
                // Hides the view but keeps it queued and held, so the next showBanner makes it
                // visible again without a new request.
                setBannerVisible(false);
            }

            @Override
            public void onADClicked() {
                reportShow(AdController.AdType.banner, "tsa_ad_click", pos);
            }
        });
        // Queued before any ad exists, so a load here always succeeds.
        enqueue(posId, view, retryCount);
        if (callback != null) {
            callback.onLoadSuccess(platform, false);
        }
    }

    public void loadSplash(final Platform platform, final AdLoadCallback callback, final int retryCount) {
        final String posId = platform.posId;
        final String pos = platform.posName;
        if (isQueued(platform, callback, retryCount)) {
            return;
        }
        final long requestTime = SystemClock.uptimeMillis();
        new EventReport.Builder("tsa_ad_request").put("ID", pos).build().report();
        // A one-element array lets the listener refer to the SplashAD being built, which a plain
        // local could not, since it is not yet assigned when the anonymous class captures it.
        final SplashAD[] ad = new SplashAD[1];
        ad[0] = new SplashAD(context, posId, new SplashADListener() {
            @Override
            public void onADDismissed() {
                // Takes the container off the root and empties it, so the next splash starts in a
                // clean container.
                rootView.removeView(fullContainer);
                fullContainer.removeAllViews();
                dispatchClose(AdController.AdType.splash, posId, pos);
                if (isPreloadEnabled()) {
                    preload(AdController.AdType.splash);
                }
            }

            @Override
            public void onNoAD(AdError error) {
                onFailed(platform, callback, requestTime, error);
            }

            @Override
            public void onADClicked() {
                reportShow(AdController.AdType.splash, "tsa_ad_click", pos);
            }

            @Override
            public void onADExposure() {
                reportImpression(AdController.AdType.splash, posId, pos);
            }

            @Override
            public void onADLoaded(long expireTimestamp) {
                onLoaded(platform, callback, retryCount, requestTime, ad[0]);
            }
        }, 0);
        // Loads only; the ad is shown later by showAd in showCached into fullContainer.
        ad[0].fetchAdOnly();
    }

    @Override
    public void loadInterstitial(final Platform platform, final AdLoadCallback callback, final int retryCount) {
        final String posId = platform.posId;
        final String pos = platform.posName;
        if (isQueued(platform, callback, retryCount)) {
            return;
        }
        final long requestTime = SystemClock.uptimeMillis();
        new EventReport.Builder("tsa_ad_request").put("ID", pos).build().report();
        final UnifiedInterstitialAD[] ad = new UnifiedInterstitialAD[1];
        // Built with the current activity, and showCached later shows it full screen on the
        // activity current at that moment.
        ad[0] = new UnifiedInterstitialAD(Utils.getActivity(), posId, new UnifiedInterstitialADListener() {
            @Override
            public void onADReceive() {
                onLoaded(platform, callback, retryCount, requestTime, ad[0]);
            }

            @Override
            public void onNoAD(AdError error) {
                onFailed(platform, callback, requestTime, error);
            }

            @Override
            public void onADExposure() {
                reportImpression(AdController.AdType.interstitial, posId, pos);
                // The game's callbacks hear the start and close of interstitials through these
                // AdPlayEvents.
                Utils.sendEvent(AdPlayEvent.INTERSTITIAL_START);
            }

            @Override
            public void onADClicked() {
                reportShow(AdController.AdType.interstitial, "tsa_ad_click", pos);
            }

            @Override
            public void onADClosed() {
                dispatchClose(AdController.AdType.interstitial, posId, pos);
                // The game hears the close after the listener dispatch, the reverse of the
                // reward-video order.
                Utils.sendEvent(AdPlayEvent.INTERSTITIAL_CLOSE);
                if (isPreloadEnabled()) {
                    preload(AdController.AdType.interstitial);
                }
            }
        });
        ad[0].loadFullScreenAD();
    }

    @Override
    public void loadRewardVideo(final Platform platform, final AdLoadCallback callback, final int retryCount) {
        final String posId = platform.posId;
        final String pos = platform.posName;
        if (isQueued(platform, callback, retryCount)) {
            return;
        }
        final long requestTime = SystemClock.uptimeMillis();
        new EventReport.Builder("tsa_ad_request").put("ID", pos).build().report();
        final RewardVideoAD[] ad = new RewardVideoAD[1];
        ad[0] = new RewardVideoAD(context, posId, new RewardVideoADListener() {
            @Override
            public void onADLoad() {
                onLoaded(platform, callback, retryCount, requestTime, ad[0]);
            }

            @Override
            public void onADExpose() {
                reportImpression(AdController.AdType.rewardVideo, posId, pos);
                Utils.sendEvent(AdPlayEvent.REWARD_START);
            }

            @Override
            public void onReward(Map<String, Object> map) {
                // Reported when the SDK grants the reward, separately from the close that follows.
                new EventReport.Builder("tsa_ad_reward_done").put("ID", pos).build().report();
                Utils.sendEvent(AdPlayEvent.REWARD_COMPLETE);
            }

            @Override
            public void onADClick() {
                reportShow(AdController.AdType.rewardVideo, "tsa_ad_click", pos);
            }

            @Override
            public void onADClose() {
                // The game hears the close before the listener dispatch.
                Utils.sendEvent(AdPlayEvent.REWARD_CLOSE);
                dispatchClose(AdController.AdType.rewardVideo, posId, pos);
                if (isPreloadEnabled()) {
                    preload(AdController.AdType.rewardVideo);
                }
            }

            @Override
            public void onError(AdError error) {
                // Every SDK error arrives here and is reported as a load failure.
                onFailed(platform, callback, requestTime, error);
            }
        });
        ad[0].loadAD();
    }

    /**
     * width and height are the pixels AdManager scaled from the feed size; the SDK takes dp.
     */
    public void loadFeed(final Platform platform, float width, float height, final AdLoadCallback callback,
                         final int retryCount) {
        final String posId = platform.posId;
        final String pos = platform.posName;
        if (isQueued(platform, callback, retryCount)) {
            return;
        }
        final long requestTime = SystemClock.uptimeMillis();
        new EventReport.Builder("tsa_ad_request").put("ID", pos).build().report();
        // Pixels are turned into dp by the screen density and truncated. For example, 721 px at
        // density 2.0 is 360.5, which becomes 360 dp.
        float density = context.getResources().getDisplayMetrics().density;
        ADSize size = new ADSize((int) (width / density), (int) (height / density));
        new NativeExpressAD(context, size, posId, new NativeExpressAD.NativeExpressADListener() {
            @Override
            public void onNoAD(AdError error) {
                onFailed(platform, callback, requestTime, error);
            }

            @Override
            public void onADLoaded(List<NativeExpressADView> list) {
                // Only one view is requested, by loadAD(1), and only the first is queued. An empty
                // list fails the load without an error report or a request-time report.
                if (list != null && list.size() > 0) {
                    onLoaded(platform, callback, retryCount, requestTime, list.get(0));
                } else if (callback != null) {
                    callback.onLoadFailed(platform);
                }
            }

            @Override
            public void onRenderFail(NativeExpressADView view) {
                // A render failure is told to the show's listener, since rendering happens only at
                // show time.
                dispatchShowFail(AdController.AdType.feed, posId, pos);
            }

            @Override
            public void onADExposure(NativeExpressADView view) {
                reportImpression(AdController.AdType.feed, posId, pos);
            }

            @Override
            public void onADClicked(NativeExpressADView view) {
                reportShow(AdController.AdType.feed, "tsa_ad_click", pos);
            }

            @Override
            public void onADClosed(NativeExpressADView view) {
                // Hides the container but leaves the view queued, so it can be shown again until
                // hideFeed destroys it.
                floatContainer.setVisibility(View.GONE);
            }
        }).loadAD(1);
    }

    /**
     * Shows the feed queued under posId in the float container, at the given size when there is
     * one, else at the size it was loaded with. The view stays queued for reuse until hideFeed
     * destroys it.
     */
    @Override
    public void loadFeed(AdCallback listener, String posId, int width, int height, String adId) {
        feedListener = listener;
        feedShown = false;
        // Left in the queue, so a hidden feed can be shown again without reloading.
        NativeExpressADView view = (NativeExpressADView) take(posId, false);
        if (view == null) {
            dispatchShowFail(AdController.AdType.feed, posId, adId);
            return;
        }
        new EventReport.Builder("tsa_ad_show").put("ID", adId).build().report();
        if (width > 0 && height > 0) {
            // The width and height go straight into LayoutParams as pixels. If either is 0 or
            // less, the size set at load time is kept.
            view.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        }
        floatContainer.removeAllViews();
        floatContainer.addView(view);
        floatContainer.setVisibility(View.VISIBLE);
        // Rendered only after it is attached and the container is visible. Exposure and render
        // failure then arrive through the load's listener.
        view.render();
    }

    @Override
    public void hideFeed(String posId, String adId, boolean destroyView) {
        if (destroyView) {
            if (floatContainer.getChildCount() > 0) {
                // The container holds at most the one feed view added by the show, so child 0 is
                // that view.
                NativeExpressADView view = (NativeExpressADView) floatContainer.getChildAt(0);
                // Removed from its queue before it is destroyed, so no later show can take a
                // destroyed view.
                removeAd(posId, view);
                view.destroy();
            }
            floatContainer.removeAllViews();
        } else {
            // 不销毁时仅隐藏
            floatContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Every caller here passes the position name as posId, as in the Kuaishou controller.
     */
    @Override
    public void reportError(int errId, String errInfo, String posId) {
        LogUtil.error(AdControllerBase.class.getName(), errId + "_" + errInfo + "_" + posId);
        // The event id joins position, code and message; for example, banner1, 100 and "x" give
        // "banner1_100_x".
        new EventReport.Builder("tsa_ad_error")
                .put("ID", posId + "_" + errId + "_" + errInfo)
                .build().report();
    }

    /**
     * As in the Kuaishou controller, only a first attempt (retryCount 0) with an ad already queued
     * is skipped, and the callback hears a cached success.
     */
    private boolean isQueued(Platform platform, AdLoadCallback callback, int retryCount) {
        // 首次拉取时若队列中已有广告则不再拉取
        if (retryCount == 0 && getQueueSize(platform.posId) > 0) {
            if (callback != null) {
                callback.onLoadSuccess(platform, true);
            }
            return true;
        }
        return false;
    }

    private void onLoaded(Platform platform, AdLoadCallback callback, int retryCount, long requestTime, Object ad) {
        reportRequestTime(platform.posName, requestTime);
        new EventReport.Builder("tsa_ad_fill").put("ID", platform.posName).build().report();
        // The ad is queued before the callback runs, so a callback that shows at once finds it.
        enqueue(platform.posId, ad, retryCount);
        if (callback != null) {
            callback.onLoadSuccess(platform, false);
        }
    }

    private void onFailed(Platform platform, AdLoadCallback callback, long requestTime, AdError error) {
        reportRequestTime(platform.posName, requestTime);
        reportError(error.getErrorCode(), error.getErrorMsg(), platform.posName);
        // Nothing is queued on failure, so a following show reports onAdShowFail until a later
        // load fills.
        if (callback != null) {
            callback.onLoadFailed(platform);
        }
    }

    private void reportRequestTime(String pos, long requestTime) {
        new EventReport.Builder("ad_click_request_time")
                .put("ID", pos)
                .setDuration(SystemClock.uptimeMillis() - requestTime)
                .build().report();
    }

    private void reportImpression(AdController.AdType type, String posId, String pos) {
        new EventReport.Builder("tsa_ad_impression").put("ID", pos).build().report();
        // Every exposure, of any type, goes through here, so the report, the listener's show and
        // impressionListener always come together.
        dispatchShow(type, posId, pos);
        if (impressionListener != null) {
            impressionListener.onImpression(type);
        }
    }

    /**
     * The first unit of the type's array, or null when the array is missing or empty.
     */
    private PosInfo first(AdController.AdType type) {
        // Any type other than banner, splash and interstitial, feed included, reads the
        // reward-video array.
        PosInfo[] list = type == AdController.AdType.banner ? banner
                : type == AdController.AdType.splash ? splash
                : type == AdController.AdType.interstitial ? interstitial : rewardVideo;
        return list != null && list.length > 0 ? list[0] : null;
    }

    private void preload(AdController.AdType type) {
        PosInfo info = first(type);
        if (info == null) {
            return;
        }
        // Wraps the first unit as a gdt Platform. The loads run with no callback and retryCount 0,
        // so an already queued unit is left as it is.
        Platform platform = new Platform(AdController.AdPlatform.gdt.getValue(), info.posId, info.posName);
        if (type == AdController.AdType.banner) {
            loadBanner(platform, null, 0);
        } else if (type == AdController.AdType.splash) {
            loadSplash(platform, null, 0);
        } else if (type == AdController.AdType.interstitial) {
            loadInterstitial(platform, null, 0);
        } else {
            loadRewardVideo(platform, null, 0);
        }
    }
}
