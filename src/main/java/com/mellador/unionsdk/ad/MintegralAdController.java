/*
 * Adapts the MBridge ad SDK to the AdLoader interface for banner, splash, interstitial and reward
 * video positions. Each load builds an SDK handler or banner view for the Platform's posId,
 * reports request, fill and error events through EventReport, queues the loaded object on success
 * and answers the AdLoadCallback. Each show stores the caller's AdCallback in a per-type listener
 * field, takes the queued object and either shows it or reports a show failure. The SDK's later
 * callbacks reach those listeners through dispatchShow, reportShow and dispatchClose. Video ads
 * also send start and close AdPlayEvents to the game through Utils.sendEvent.
 */
package com.mellador.unionsdk.ad;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import com.mbridge.msdk.MBridgeSDK;
import com.mbridge.msdk.interstitialvideo.out.InterstitialVideoListener;
import com.mbridge.msdk.out.BannerAdListener;
import com.mbridge.msdk.out.BannerSize;
import com.mbridge.msdk.out.MBBannerView;
import com.mbridge.msdk.out.MBInterstitialVideoHandler;
import com.mbridge.msdk.out.MBRewardVideoHandler;
import com.mbridge.msdk.out.MBSplashHandler;
import com.mbridge.msdk.out.MBSplashLoadListener;
import com.mbridge.msdk.out.MBSplashShowListener;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.mbridge.msdk.out.RewardVideoListener;
import com.mellador.unionsdk.interfaces.AdCallback;
import com.mellador.unionsdk.interfaces.AdLoadCallback;
import com.mellador.unionsdk.interfaces.AdLoader;
import com.mellador.unionsdk.model.Platform;
import com.mellador.unionsdk.utils.AdPlayEvent;
import com.mellador.unionsdk.utils.EventReport;
import com.mellador.unionsdk.utils.LogUtil;
import com.mellador.unionsdk.utils.Utils;

import java.util.Map;

/**
 * mtg
 * Loaded ads (video handlers, splash handlers, banner views) are queued per posId by enqueue and
 * taken out again when shown. A banner stays queued until closeBanner destroys it.
 */
public class MintegralAdController extends BaseAdView implements AdLoader {

    /**
     * Initialises the SDK once per controller, from the configuration map built for appId and
     * appKey, before any load can run. In this class the banner callback kept in listener is used
     * only by banner refresh and by the player closing a banner.
     */
    public MintegralAdController(Context context, String appId, String appKey, AdManager.BannerCallback bannerCallback) {
        super(context);
        this.listener = bannerCallback;
        MBridgeSDK sdk = MBridgeSDKFactory.getMBridgeSDK();
        Map<String, String> map = sdk.getMBConfigurationMap(appId, appKey);
        sdk.init(map, context);
    }

    /**
     * Routes a close to the listener that the matching show method stored. A banner or any other
     * type is dropped, as is a close that arrives before any show has set the listener.
     */
    @Override
    protected void dispatchClose(AdController.AdType adType, String posId, String adId) {
        if (adType == AdController.AdType.interstitial) {
            if (interstitialListener != null) {
                interstitialListener.onAdClose(posId, adId);
            }
        } else if (adType == AdController.AdType.rewardVideo) {
            if (rewardVideoListener != null) {
                rewardVideoListener.onAdClose(posId, adId);
            }
        } else if (adType == AdController.AdType.splash) {
            if (splashListener != null) {
                splashListener.onAdClose(posId, adId);
            }
        }
    }

    /**
     * Only the first attempt (retryCount 0) is skipped when the queue already holds an ad, and it
     * reports success with true.
     */
    private boolean isCached(Platform platform, AdLoadCallback adLoadCallback, int retryCount) {
        // A retry always requests a new ad: retryCount 1 with two ads queued still loads, while
        // retryCount 0 with one ad queued answers from the cache.
        if (retryCount == 0 && getQueueSize(platform.posId) > 0) {
            if (adLoadCallback != null) {
                adLoadCallback.onLoadSuccess(platform, true);
            }
            return true;
        }
        return false;
    }

    /**
     * Both callbacks of a load report the whole round trip from requestTime.
     */
    private void reportRequestTime(String pos, long requestTime) {
        // The duration is measured on the uptime clock, so a request at 10000 ms answered at 12500
        // ms reports 2500.
        new EventReport.Builder("ad_click_request_time")
                .put("ID", pos)
                .setDuration(SystemClock.uptimeMillis() - requestTime)
                .build().report();
    }

    /**
     * Every adapter event carries the position name under the single parameter ID.
     */
    private void reportEvent(String eventId, String pos) {
        new EventReport.Builder(eventId)
                .put("ID", pos)
                .build().report();
    }

    public void loadBanner(final Platform platform, final AdLoadCallback callback, final int retryCount) {
        final String posId = platform.posId;
        final String pos = platform.posName;
        if (isCached(platform, callback, retryCount)) {
            return;
        }
        // Timing starts only after the cache check, so a cached answer reports neither a request
        // nor a request time.
        final long requestTime = SystemClock.uptimeMillis();
        reportEvent("mtg_ad_request", pos);
        // bannerSize 配置的尺寸(AdManager 的 bannerWidth/bannerHeight)；未配置时用 SDK 自适应尺寸
        int width = (int) AdManager.getInstance().getBannerWidth();
        int height = (int) AdManager.getInstance().getBannerHeight();
        // The int casts drop fractions, so 320.7 by 50.2 becomes 320 by 50. A zero or negative
        // value for either side picks SMART_TYPE with 0 by 0 instead.
        BannerSize size = width > 0 && height > 0 ? new BannerSize(BannerSize.DEV_SET_TYPE, width, height)
                : new BannerSize(BannerSize.SMART_TYPE, 0, 0);
        final MBBannerView bannerView = new MBBannerView(context);
        bannerView.init(size, posId);
        // The loaded flag lives in this listener, so each banner view tracks its own first
        // success.
        bannerView.setBannerAdListener(new BannerAdListener() {
            private boolean loaded = false;

            @Override
            public void onLoadSuccessed() {
                // A later success is the SDK refreshing the banner: the shown ad changed.
                if (loaded) {
                    if (listener != null) {
                        listener.onStateChange(false);
                    }
                    return;
                }
                loaded = true;
                reportRequestTime(pos, requestTime);
                reportEvent("mtg_ad_fill", pos);
                // Only the first success queues the view, so a banner the SDK refreshes is queued
                // just once.
                enqueue(posId, bannerView, retryCount);
                if (callback != null) {
                    callback.onLoadSuccess(platform, false);
                }
            }

            @Override
            public void onLoadFailed(String msg) {
                reportRequestTime(pos, requestTime);
                reportError(0, msg, pos);
                if (callback != null) {
                    callback.onLoadFailed(platform);
                }
            }

            @Override
            public void onLogImpression() {
                reportEvent("mtg_ad_impression", pos);
                // SDK callbacks pass posName where the show listeners expect an adId, unlike
                // showBanner, which passes the caller's adId.
                dispatchShow(AdController.AdType.banner, posId, pos);
            }

            @Override
            public void onClick() {
                reportShow(AdController.AdType.banner, "mtg_ad_click", pos);
            }

            @Override
            public void onCloseBanner() {
                // 玩家关闭了 banner
                closeBanner(posId, pos, true);
                if (listener != null) {
                    listener.resetShowTime(false);
                }
            }
        });
        bannerView.load();
    }

    /**
     * A banner that was only hidden is shown again; its impression is not logged again, so the
     * show is told here.
     */
    @Override
    public void showBanner(AdCallback callback, String posId, String adId) {
        bannerListener = callback;
        // bannerShown is cleared before any failure check, so each show call starts from a fresh
        // shown state even when it fails.
        bannerShown = false;
        MBBannerView bannerView = (MBBannerView) take(posId, false);
        // Without a queued banner or a bottomContainer to hold it, the show fails at once and
        // nothing is made visible.
        if (bannerView == null || bottomContainer == null) {
            dispatchShowFail(AdController.AdType.banner, posId, adId);
            return;
        }
        reportEvent("mtg_ad_show", adId);
        bottomContainer.setVisibility(View.VISIBLE);
        // A banner with no parent is new: it is attached here, and its show is told later by
        // onLogImpression, once the SDK logs the impression.
        if (bannerView.getParent() == null) {
            // Clearing the container first keeps at most one banner view in it.
            bottomContainer.removeAllViews();
            bottomContainer.addView(bannerView);
        } else {
            dispatchShow(AdController.AdType.banner, posId, adId);
        }
    }

    /**
     * Hides the banner area; with destroyView the shown banner is also removed and released, so
     * the next show takes a new one from the queue.
     */
    @Override
    public void closeBanner(String posId, String adId, boolean destroyView) {
        hideBanner();
        if (destroyView) {
            MBBannerView bannerView = (MBBannerView) take(posId, false);
            // Only a banner attached to bottomContainer is destroyed, and one that is not attached
            // is left as it is. The view is detached and passed to removeAd before release is
            // called.
            if (bannerView != null && bannerView.getParent() == bottomContainer) {
                bottomContainer.removeView(bannerView);
                removeAd(posId, bannerView);
                bannerView.release();
            }
        }
    }

    /**
     * Unlike the other loads there is no cache check, so every call requests a new splash whatever
     * the queue holds.
     */
    public void loadSplash(final AdLoadCallback callback, final Platform platform, final int retryCount) {
        final String posId = platform.posId;
        final String pos = platform.posName;
        final long requestTime = SystemClock.uptimeMillis();
        reportEvent("mtg_ad_request", pos);
        // A new handler is made for each load, and both listeners are set on it before preLoad
        // runs.
        final MBSplashHandler splashHandler = new MBSplashHandler(posId);
        splashHandler.setSplashLoadListener(new MBSplashLoadListener() {
            @Override
            public void onLoadSuccessed(int reqType) {
                reportRequestTime(pos, requestTime);
                reportEvent("mtg_ad_fill", pos);
                enqueue(posId, splashHandler, retryCount);
                if (callback != null) {
                    callback.onLoadSuccess(platform, false);
                }
            }

            @Override
            public void onLoadFailed(String msg, int reqType) {
                reportRequestTime(pos, requestTime);
                reportError(0, msg, pos);
                if (callback != null) {
                    callback.onLoadFailed(platform);
                }
            }
        });
        splashHandler.setSplashShowListener(new MBSplashShowListener() {
            @Override
            public void onShowSuccessed() {
                reportEvent("mtg_ad_impression", pos);
                dispatchShow(AdController.AdType.splash, posId, pos);
            }

            @Override
            public void onShowFailed(String msg) {
                reportError(0, msg, pos);
                dispatchShowFail(AdController.AdType.splash, posId, pos);
            }

            @Override
            public void onAdClicked() {
                reportShow(AdController.AdType.splash, "mtg_ad_click", pos);
            }

            @Override
            public void onDismiss(int type) {
                // 开屏结束，移除全屏容器
                fullContainer.removeAllViews();
                // Detaching the container lets showSplash add it to rootView again for the next
                // splash.
                rootView.removeView(fullContainer);
                // The close listener runs only after the container is already off screen.
                dispatchClose(AdController.AdType.splash, posId, pos);
            }
        });
        splashHandler.preLoad();
    }

    /**
     * The splash is shown in fullContainer, laid over the game until it is dismissed.
     */
    @Override
    public void showSplash(AdCallback callback, String posId, String adId) {
        splashListener = callback;
        splashShown = false;
        // This uses poll, and a handler that is missing or not ready, or a missing fullContainer
        // to show in, ends in a show failure.
        MBSplashHandler splashHandler = (MBSplashHandler) poll(posId);
        if (splashHandler != null && splashHandler.isReady() && fullContainer != null) {
            reportEvent("mtg_ad_show", adId);
            // On Android, adding a view that already has a parent throws IllegalStateException,
            // which is why the parent is checked first.
            if (fullContainer.getParent() == null) {
                rootView.addView(fullContainer);
            }
            splashHandler.show(fullContainer);
        } else {
            dispatchShowFail(AdController.AdType.splash, posId, adId);
        }
    }

    @Override
    public void loadInterstitial(final Platform platform, final AdLoadCallback adLoadCallback, final int retryCount) {
        final String posId = platform.posId;
        final String pos = platform.posName;
        // 首次拉取时若队列中已有插屏则不再拉取
        if (isCached(platform, adLoadCallback, retryCount)) {
            return;
        }
        final long requestTime = SystemClock.uptimeMillis();
        reportEvent("mtg_ad_request", pos);
        // Each load makes its own handler, and its listener keeps the posId, posName and request
        // time of that load.
        final MBInterstitialVideoHandler videoHandler = new MBInterstitialVideoHandler(context, posId);
        videoHandler.setInterstitialVideoListener(new InterstitialVideoListener() {
            @Override
            public void onVideoLoadSuccess(String unitId) {
                reportRequestTime(pos, requestTime);
                reportEvent("mtg_ad_fill", pos);
                enqueue(posId, videoHandler, retryCount);
                if (adLoadCallback != null) {
                    adLoadCallback.onLoadSuccess(platform, false);
                }
            }

            @Override
            public void onVideoLoadFail(String errorMsg) {
                reportRequestTime(pos, requestTime);
                reportError(0, errorMsg, pos);
                if (adLoadCallback != null) {
                    adLoadCallback.onLoadFailed(platform);
                }
            }

            @Override
            public void onAdShow() {
                reportEvent("mtg_ad_impression", pos);
                dispatchShow(AdController.AdType.interstitial, posId, pos);
                // The game's INTERSTITIAL_START follows the show dispatch, so the show listener
                // runs first.
                Utils.sendEvent(AdPlayEvent.INTERSTITIAL_START);
            }

            @Override
            public void onShowFail(String errorMsg) {
                reportError(0, errorMsg, pos);
                dispatchShowFail(AdController.AdType.interstitial, posId, pos);
            }

            @Override
            public void onVideoAdClicked(String unitId) {
                reportShow(AdController.AdType.interstitial, "mtg_ad_click", pos);
            }

            // Completion of an interstitial reports nothing; only its close is acted on.
            @Override
            public void onVideoComplete(String unitId) {
            }

            @Override
            public void onAdClose(boolean isCompleteView) {
                // Here the close listener runs before the game's INTERSTITIAL_CLOSE, whereas the
                // reward video close sends its event first.
                dispatchClose(AdController.AdType.interstitial, posId, pos);
                Utils.sendEvent(AdPlayEvent.INTERSTITIAL_CLOSE);
            }
        });
        videoHandler.load();
    }

    @Override
    public void showInterstitial(AdCallback callback, String posId, String adId) {
        interstitialListener = callback;
        // The listener and shown flag are replaced on every call, so callbacks from an earlier
        // interstitial reach the newest listener.
        interstitialShown = false;
        MBInterstitialVideoHandler videoHandler = (MBInterstitialVideoHandler) poll(posId);
        // 取不到或已失效的广告不播放，改为通知展示失败
        if (videoHandler != null && videoHandler.isReady()) {
            reportEvent("mtg_ad_show", adId);
            videoHandler.show();
        } else {
            dispatchShowFail(AdController.AdType.interstitial, posId, adId);
        }
    }

    @Override
    public void loadRewardVideo(final Platform platform, final AdLoadCallback adLoadCallback, final int retryCount) {
        final String posId = platform.posId;
        final String pos = platform.posName;
        // 首次拉取时若队列中已有激励视频则不再拉取
        if (isCached(platform, adLoadCallback, retryCount)) {
            return;
        }
        final long requestTime = SystemClock.uptimeMillis();
        reportEvent("mtg_ad_request", pos);
        final MBRewardVideoHandler videoHandler = new MBRewardVideoHandler(context, posId);
        videoHandler.setRewardVideoListener(new RewardVideoListener() {
            @Override
            public void onVideoLoadSuccess(String unitId) {
                reportRequestTime(pos, requestTime);
                reportEvent("mtg_ad_fill", pos);
                enqueue(posId, videoHandler, retryCount);
                if (adLoadCallback != null) {
                    adLoadCallback.onLoadSuccess(platform, false);
                }
            }

            @Override
            public void onVideoLoadFail(String errorMsg) {
                reportRequestTime(pos, requestTime);
                reportError(0, errorMsg, pos);
                if (adLoadCallback != null) {
                    adLoadCallback.onLoadFailed(platform);
                }
            }

            @Override
            public void onAdShow() {
                reportEvent("mtg_ad_impression", pos);
                dispatchShow(AdController.AdType.rewardVideo, posId, pos);
                Utils.sendEvent(AdPlayEvent.REWARD_START);
            }

            @Override
            public void onShowFail(String errorMsg) {
                reportError(0, errorMsg, pos);
                dispatchShowFail(AdController.AdType.rewardVideo, posId, pos);
            }

            @Override
            public void onVideoAdClicked(String unitId) {
                reportShow(AdController.AdType.rewardVideo, "mtg_ad_click", pos);
            }

            @Override
            public void onVideoComplete(String unitId) {
                // Completion is reported before the close. The close's isCompleteView, rewardName
                // and rewardAmount are never read, so completion is the only reward signal sent.
                reportEvent("mtg_ad_reward_done", pos);
                Utils.sendEvent(AdPlayEvent.REWARD_COMPLETE);
            }

            @Override
            public void onAdClose(boolean isCompleteView, String rewardName, float rewardAmount) {
                // REWARD_CLOSE reaches the game before the close listener runs.
                Utils.sendEvent(AdPlayEvent.REWARD_CLOSE);
                dispatchClose(AdController.AdType.rewardVideo, posId, pos);
            }
        });
        videoHandler.load();
    }

    @Override
    public void showRewardVideo(AdCallback callback, String posId, String adId) {
        rewardVideoListener = callback;
        // As with interstitials, the listener field is overwritten, so all later reward callbacks
        // go to this call's listener.
        rewardShown = false;
        MBRewardVideoHandler videoHandler = (MBRewardVideoHandler) poll(posId);
        if (videoHandler != null && videoHandler.isReady()) {
            reportEvent("mtg_ad_show", adId);
            videoHandler.show();
        } else {
            dispatchShowFail(AdController.AdType.rewardVideo, posId, adId);
        }
    }

    /**
     * mtg gives no error code (errId 0). The event ID joins the three parts with underscores, for
     * example "mtg_banner_0_no fill".
     */
    @Override
    public void reportError(int errId, String errInfo, String posId) {
        // The log line puts errId first: for posId banner and errInfo no fill it reads 0_no
        // fill_banner. The event, by contrast, is mtg_ad_error with an ID parameter of banner_0_no
        // fill. Callers in this class pass posName as posId.
        LogUtil.error(MintegralAdController.class.getName(), errId + "_" + errInfo + "_" + posId);
        reportEvent("mtg_ad_error", posId + "_" + errId + "_" + errInfo);
    }
}
