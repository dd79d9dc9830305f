/*
 * Serves ads from the csj SDK (TTAdSdk) through the AdLoader interface. Each load method builds an
 * AdSlot via request, asks TTAdNative for the ad, and on success attaches an interaction listener
 * and queues the ad under its position ID with enqueue. Show methods later take the ad back out
 * with poll, so a show only works after a load for the same posId, and an empty queue becomes a
 * show-fail dispatch. Banner and feed are express ads rendered into bottomContainer and
 * floatContainer and held in bannerAd and feedAd until closed, while a splash view goes into
 * fullContainer on rootView. The one-argument show methods use the first position of each type
 * from the nine-argument constructor, which also preloads banner, splash, interstitial and reward
 * ads, and every request, fill, impression, click and error is also reported as an EventReport
 * event.
 */
package com.mellador.unionsdk.ad;

import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.TTSplashAd;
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

/**
 * csj
 */
public class CsjAdController extends BaseAdView implements AdLoader {

    /**
     * Created from TTAdSdk's manager once init has run in the four-argument constructor; all five
     * load paths send their requests through it.
     */
    private TTAdNative adNative;
    /**
     * Stays null when only the four-argument constructor runs; onImpression checks it for null
     * before notifying.
     */
    private AdController.ImpressionListener impressionListener;
    /**
     * AdController 单参数调用所用的广告位：构造时各数组的第一个
     */
    private Platform bannerPos;
    private Platform splashPos;
    private Platform interstitialPos;
    private Platform rewardPos;
    /**
     * Null when no feed positions were given, in which case loadBanner(AdCallback, int, int)
     * returns without loading; feed is also the one type the constructor does not preload.
     */
    private Platform feedPos;
    /**
     * 正在展示的 banner 与信息流
     */
    private TTNativeExpressAd bannerAd;
    /**
     * Kept so closeBanner, hideFeed and destroy can destroy the shown ad; close resets the field
     * to null when the view is destroyed, and showBanner and loadFeed destroy the old ad before
     * storing a new one.
     */
    private TTNativeExpressAd feedAd;

    public CsjAdController(Context context, String appId, String appName, PosInfo[] banner, PosInfo[] splash,
                           PosInfo[] interstitial, PosInfo[] rewardVideo, PosInfo[] feed,
                           AdController.ImpressionListener impressionListener) {
        // Runs SDK init and creates adNative first, with a null banner callback, so the preloads
        // below have a loader to use.
        this(context, appId, appName, null);
        this.impressionListener = impressionListener;
        // Only the first PosInfo of each array is used; a null or empty array leaves the field
        // null, and load then skips that type.
        bannerPos = first(banner);
        splashPos = first(splash);
        interstitialPos = first(interstitial);
        rewardPos = first(rewardVideo);
        feedPos = first(feed);
        createContainers();
        // 预加载
        load(AdController.AdType.banner, bannerPos, null);
        load(AdController.AdType.splash, splashPos, null);
        load(AdController.AdType.interstitial, interstitialPos, null);
        load(AdController.AdType.rewardVideo, rewardPos, null);
    }

    public CsjAdController(Context context, String appId, String appName, AdManager.BannerCallback bannerCallback) {
        super(context);
        this.listener = bannerCallback;
        // init must come before getAdManager().createAdNative below, which builds the loader from
        // the initialised SDK.
        TTAdSdk.init(context, new TTAdConfig.Builder()
                .appId(appId)
                .appName(appName)
                .build());
        adNative = TTAdSdk.getAdManager().createAdNative(context);
    }

    private Platform first(PosInfo[] infos) {
        if (infos == null || infos.length == 0) {
            return null;
        }
        // Example: a first entry with posId "9001" and posName "home" gives a Platform carrying
        // the csj platform value, "9001" and "home".
        return new Platform(AdController.AdPlatform.csj.getValue(), infos[0].posId, infos[0].posName);
    }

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
     * 首次拉取（retryCount 为 0）时若队列中已有广告则不再拉取，返回 null
     */
    private AdSlot request(Platform platform, AdLoadCallback callback, int retryCount, float width, float height) {
        // Example: retryCount 0 with two ads queued for the posId reports a cached success
        // (isCached true) and sends no request; any retryCount above 0, such as the 1 used by the
        // feed path, always requests.
        if (retryCount == 0 && getQueueSize(platform.posId) > 0) {
            if (callback != null) {
                callback.onLoadSuccess(platform, true);
            }
            return null;
        }
        // Counted only when a real SDK request is about to go out, not for cached hits.
        new EventReport.Builder("csj_ad_request")
                .put("ID", platform.posName)
                .build().report();
        // Reward, interstitial and splash pass 0 for width and height; banner and feed pass their
        // display size.
        return new AdSlot.Builder()
                .setCodeId(platform.posId)
                .setExpressViewAcceptedSize(width, height)
                .build();
    }

    private void onLoaded(Platform platform, Object ad, long requestTime, AdLoadCallback callback, int retryCount) {
        // The duration runs from the requestTime taken with uptimeMillis just before the SDK call;
        // onFailed sends the same event name, so it times both outcomes.
        new EventReport.Builder("ad_click_request_time")
                .put("ID", platform.posName)
                .setDuration(SystemClock.uptimeMillis() - requestTime)
                .build().report();
        new EventReport.Builder("csj_ad_fill")
                .put("ID", platform.posName)
                .build().report();
        // The ad is queued before the callback runs, so a callback that shows at once, as serve
        // does, finds it in the queue.
        enqueue(platform.posId, ad, retryCount);
        if (callback != null) {
            callback.onLoadSuccess(platform, false);
        }
    }

    private void onFailed(Platform platform, int code, String msg, long requestTime, AdLoadCallback callback) {
        new EventReport.Builder("ad_click_request_time")
                .put("ID", platform.posName)
                .setDuration(SystemClock.uptimeMillis() - requestTime)
                .build().report();
        reportError(code, msg, platform.posName);
        if (callback != null) {
            callback.onLoadFailed(platform);
        }
    }

    /**
     * Order: impression event, then dispatchShow for the type's listener, then the controller-wide
     * impressionListener, which receives only the type.
     */
    private void onImpression(AdController.AdType type, String posId, String pos) {
        new EventReport.Builder("csj_ad_impression")
                .put("ID", pos)
                .build().report();
        dispatchShow(type, posId, pos);
        if (impressionListener != null) {
            impressionListener.onImpression(type);
        }
    }

    /**
     * 取出队列中的广告；没有时告知展示失败
     */
    private Object pollAd(AdController.AdType type, String posId, String adId) {
        Object ad = poll(posId);
        if (ad == null) {
            // Callers check for null and skip showing, so this show-fail dispatch is the only
            // signal a caller gets for an empty queue.
            dispatchShowFail(type, posId, adId);
        } else {
            new EventReport.Builder("csj_ad_show")
                    .put("ID", adId)
                    .build().report();
        }
        return ad;
    }

    @Override
    public void loadRewardVideo(final Platform platform, final AdLoadCallback callback, final int retryCount) {
        AdSlot slot = request(platform, callback, retryCount, 0, 0);
        if (slot == null) {
            return;
        }
        // Taken after request() returns a slot, so the measured time covers only the SDK load.
        final long requestTime = SystemClock.uptimeMillis();
        final String posId = platform.posId;
        final String pos = platform.posName;
        adNative.loadRewardVideoAd(slot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String msg) {
                onFailed(platform, code, msg, requestTime, callback);
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                // The interaction listener is attached at load time, before the ad is queued, so
                // it is in place whenever the ad is shown later; posId and pos are the load-time
                // values captured above.
                ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        onImpression(AdController.AdType.rewardVideo, posId, pos);
                        Utils.sendEvent(AdPlayEvent.REWARD_START);
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        // Clicks go through reportShow under the event name csj_ad_click with the
                        // position name.
                        reportShow(AdController.AdType.rewardVideo, "csj_ad_click", pos);
                    }

                    @Override
                    public void onAdClose() {
                        Utils.sendEvent(AdPlayEvent.REWARD_CLOSE);
                        dispatchClose(AdController.AdType.rewardVideo, posId, pos);
                    }

                    @Override
                    public void onVideoError() {
                        // A playback error after loading is reported with code -1 and becomes a
                        // show failure for the reward listener.
                        reportError(-1, "video_error", pos);
                        dispatchShowFail(AdController.AdType.rewardVideo, posId, pos);
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                        // The completion event and REWARD_COMPLETE are sent only when the SDK
                        // reports the reward as verified.
                        if (rewardVerify) {
                            new EventReport.Builder("csj_ad_reward_done")
                                    .put("ID", pos)
                                    .build().report();
                            Utils.sendEvent(AdPlayEvent.REWARD_COMPLETE);
                        }
                    }
                });
                onLoaded(platform, ad, requestTime, callback, retryCount);
            }
        });
    }

    @Override
    public void loadInterstitial(final Platform platform, final AdLoadCallback callback, final int retryCount) {
        AdSlot slot = request(platform, callback, retryCount, 0, 0);
        if (slot == null) {
            return;
        }
        final long requestTime = SystemClock.uptimeMillis();
        final String posId = platform.posId;
        final String pos = platform.posName;
        adNative.loadFullScreenVideoAd(slot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String msg) {
                onFailed(platform, code, msg, requestTime, callback);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        onImpression(AdController.AdType.interstitial, posId, pos);
                        Utils.sendEvent(AdPlayEvent.INTERSTITIAL_START);
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        reportShow(AdController.AdType.interstitial, "csj_ad_click", pos);
                    }

                    @Override
                    public void onAdClose() {
                        // The interstitial notifies its close listener before sending
                        // INTERSTITIAL_CLOSE, while the reward path sends REWARD_CLOSE first.
                        dispatchClose(AdController.AdType.interstitial, posId, pos);
                        Utils.sendEvent(AdPlayEvent.INTERSTITIAL_CLOSE);
                    }
                });
                onLoaded(platform, ad, requestTime, callback, retryCount);
            }
        });
    }

    public void loadSplash(final Platform platform, final AdLoadCallback callback, final int retryCount) {
        AdSlot slot = request(platform, callback, retryCount, 0, 0);
        if (slot == null) {
            return;
        }
        final long requestTime = SystemClock.uptimeMillis();
        final String posId = platform.posId;
        final String pos = platform.posName;
        adNative.loadSplashAd(slot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String msg) {
                onFailed(platform, code, msg, requestTime, callback);
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        reportShow(AdController.AdType.splash, "csj_ad_click", pos);
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        onImpression(AdController.AdType.splash, posId, pos);
                    }

                    @Override
                    public void onAdSkip() {
                        // Skip and time-out end the splash the same way: its view is removed and
                        // close is dispatched.
                        closeSplash(posId, pos);
                    }

                    @Override
                    public void onAdTimeOver() {
                        closeSplash(posId, pos);
                    }
                });
                onLoaded(platform, ad, requestTime, callback, retryCount);
            }
        });
    }

    /**
     * banner 的大小取 AdManager 按 bannerSize 算出的 getBannerWidth/getBannerHeight
     */
    public void loadBanner(Platform platform, AdLoadCallback callback, int retryCount) {
        AdSlot slot = request(platform, callback, retryCount,
                AdManager.getInstance().getBannerWidth(), AdManager.getInstance().getBannerHeight());
        if (slot != null) {
            // Banner and feed share expressListener, which queues the first express ad returned.
            adNative.loadBannerExpressAd(slot, expressListener(platform, callback, retryCount));
        }
    }

    public void loadFeed(Platform platform, float width, float height, int expressWidth, int expressHeight,
                         AdLoadCallback callback, int retryCount) {
        AdSlot slot = request(platform, callback, retryCount, width, height);
        if (slot != null) {
            adNative.loadNativeExpressAd(slot, expressListener(platform, callback, retryCount));
        }
    }

    private TTAdNative.NativeExpressAdListener expressListener(final Platform platform, final AdLoadCallback callback,
                                                               final int retryCount) {
        // The start time is taken when the listener is built, right before the load call that
        // receives it.
        final long requestTime = SystemClock.uptimeMillis();
        return new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String msg) {
                onFailed(platform, code, msg, requestTime, callback);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                // Only the first ad of the list is queued; a null or empty list fails the callback
                // without the timing and error events that onFailed sends.
                if (list != null && list.size() > 0) {
                    onLoaded(platform, list.get(0), requestTime, callback, retryCount);
                } else if (callback != null) {
                    callback.onLoadFailed(platform);
                }
            }
        };
    }

    @Override
    public void showRewardVideo(AdCallback listener, String posId, String adId) {
        // The listener and shown flag are set before polling so they are already in place when
        // pollAd may dispatch a show failure.
        rewardVideoListener = listener;
        rewardShown = false;
        TTRewardVideoAd ad = (TTRewardVideoAd) pollAd(AdController.AdType.rewardVideo, posId, adId);
        if (ad != null) {
            // Shown on the Activity from Utils.getActivity(); the listener attached at load
            // reports show, click, close and reward.
            ad.showRewardVideoAd(Utils.getActivity());
        }
    }

    @Override
    public void showInterstitial(AdCallback listener, String posId, String adId) {
        interstitialListener = listener;
        interstitialShown = false;
        TTFullScreenVideoAd ad = (TTFullScreenVideoAd) pollAd(AdController.AdType.interstitial, posId, adId);
        if (ad != null) {
            ad.showFullScreenVideoAd(Utils.getActivity());
        }
    }

    @Override
    public void showSplash(AdCallback listener, String posId, String adId) {
        splashListener = listener;
        splashShown = false;
        TTSplashAd ad = (TTSplashAd) pollAd(AdController.AdType.splash, posId, adId);
        if (ad != null) {
            // Removing first lets fullContainer be added again without already having a parent,
            // and addView appends it last so it draws above rootView's other children; the old
            // splash views are cleared before the new one goes in.
            rootView.removeView(fullContainer);
            rootView.addView(fullContainer);
            fullContainer.removeAllViews();
            fullContainer.addView(ad.getSplashView());
        }
    }

    private void closeSplash(String posId, String pos) {
        // The container is detached and emptied before close is dispatched, so the splash is
        // already off screen when the listener runs.
        rootView.removeView(fullContainer);
        fullContainer.removeAllViews();
        dispatchClose(AdController.AdType.splash, posId, pos);
    }

    @Override
    public void showBanner(AdCallback listener, String posId, String adId) {
        bannerListener = listener;
        bannerShown = false;
        TTNativeExpressAd ad = (TTNativeExpressAd) pollAd(AdController.AdType.banner, posId, adId);
        if (ad != null) {
            // Destroys the banner currently shown and empties bottomContainer before the new ad
            // replaces it in bannerAd.
            closeBanner(posId, adId, true);
            bannerAd = ad;
            // Width and height 0 make render use the size the SDK rendered.
            render(ad, AdController.AdType.banner, bottomContainer, 0, 0, posId, adId);
        }
    }

    /**
     * AdManager 用它展示信息流；宽高为 0 时按拉取时的大小
     */
    @Override
    public void loadFeed(AdCallback listener, String posId, int width, int height, String adId) {
        feedListener = listener;
        feedShown = false;
        TTNativeExpressAd ad = (TTNativeExpressAd) pollAd(AdController.AdType.feed, posId, adId);
        if (ad != null) {
            hideFeed(posId, adId, true);
            feedAd = ad;
            // Passing the caller's width and height lets a positive value override the rendered
            // size in onRenderSuccess.
            render(ad, AdController.AdType.feed, floatContainer, width, height, posId, adId);
        }
    }

    private void render(TTNativeExpressAd ad, final AdController.AdType type, final ViewGroup container,
                        final int width, final int height, final String posId, final String adId) {
        final boolean isFeed = type == AdController.AdType.feed;
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int adType) {
                reportShow(type, "csj_ad_click", adId);
            }

            @Override
            public void onAdShow(View view, int adType) {
                onImpression(type, posId, adId);
                // listener is the BannerCallback from the four-argument constructor, so it is null
                // when the nine-argument constructor is used; isFeed tells it whether the banner
                // or the feed changed.
                if (listener != null) {
                    listener.onStateChange(isFeed);
                }
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                reportError(code, msg, adId);
                dispatchShowFail(type, posId, adId);
                if (listener != null) {
                    listener.resetShowTime(isFeed);
                }
            }

            @Override
            public void onRenderSuccess(View view, float w, float h) {
                // Example: width 0 and a rendered w of 320.6 gives 320 px, since the cast
                // truncates; a positive width such as 300 overrides the rendered size.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width > 0 ? width : (int) w,
                        height > 0 ? height : (int) h);
                params.gravity = Gravity.CENTER_HORIZONTAL;
                // The view is added only after a successful render, and the container is made
                // visible again, undoing a GONE left by close with destroyView false.
                container.addView(view, params);
                container.setVisibility(View.VISIBLE);
            }
        });
        // The interaction listener is set before render() so render success or failure reaches it.
        ad.render();
    }

    @Override
    public void closeBanner(String posId, String adId, boolean destroyView) {
        bannerAd = close(bannerAd, bottomContainer, destroyView);
    }

    @Override
    public void hideFeed(String posId, String adId, boolean destroyView) {
        feedAd = close(feedAd, floatContainer, destroyView);
    }

    /**
     * 销毁时移除广告视图，否则仅隐藏容器
     */
    private TTNativeExpressAd close(TTNativeExpressAd ad, ViewGroup container, boolean destroyView) {
        // Example: hideFeed with destroyView false hides floatContainer and keeps feedAd with its
        // view attached; true destroys the ad, empties the container and returns null, which
        // clears the field.
        if (!destroyView) {
            container.setVisibility(View.GONE);
            return ad;
        }
        if (ad != null) {
            ad.destroy();
        }
        container.removeAllViews();
        return null;
    }

    @Override
    public void showBanner(AdCallback listener) {
        serve(AdController.AdType.banner, bannerPos, listener);
    }

    @Override
    public void showSplash(AdCallback listener) {
        serve(AdController.AdType.splash, splashPos, listener);
    }

    @Override
    public void showInterstitial(AdCallback listener) {
        serve(AdController.AdType.interstitial, interstitialPos, listener);
    }

    @Override
    public void showRewardVideo(AdCallback listener) {
        serve(AdController.AdType.rewardVideo, rewardPos, listener);
    }

    /**
     * AdController 的信息流（UnionSdkUtils.showFeed）：按给定大小拉取后展示，宽高为 0 时用 AdManager 算出的信息流大小
     */
    @Override
    public void loadBanner(final AdCallback listener, final int width, final int height) {
        if (feedPos == null) {
            return;
        }
        // Width or height 0 falls back to AdManager's feed size for the request; retryCount 1
        // makes request send a new load even when an ad is already queued.
        loadFeed(feedPos, width > 0 ? width : AdManager.getInstance().getFeedWidth(),
                height > 0 ? height : AdManager.getInstance().getFeedHeight(), 0, 0, new AdLoadCallback() {
                    @Override
                    public void onLoadSuccess(Platform platform, boolean isCached) {
                        // Shows the ad just queued with the caller's width and height, so 0 lets
                        // render use the rendered size; the position name is passed as adId.
                        loadFeed(listener, platform.posId, width, height, platform.posName);
                    }

                    @Override
                    public void onLoadFailed(Platform platform) {
                    }

                    @Override
                    public void reload() {
                    }
                }, 1);
    }

    /**
     * AdController 的 pauseBanner（UnionSdkUtils.removeFeed）：隐藏信息流
     */
    @Override
    public void hideSplash() {
        hideFloat();
    }

    /**
     * AdController 的 destroy（UnionSdkUtils.removeBanner）：销毁 banner 与信息流
     */
    @Override
    public void destroy() {
        // Null IDs are accepted because close does not read them; both ads are destroyed and both
        // containers emptied.
        closeBanner(null, null, true);
        hideFeed(null, null, true);
    }

    /**
     * AdController 的单参数调用：有缓存直接展示，否则拉取后展示；展示后再预加载一个
     */
    private void serve(final AdController.AdType type, final Platform platform, final AdCallback listener) {
        load(type, platform, new AdLoadCallback() {
            @Override
            public void onLoadSuccess(Platform p, boolean isCached) {
                show(type, listener, platform);
                load(type, platform, null);
            }

            @Override
            public void onLoadFailed(Platform p) {
            }

            @Override
            public void reload() {
            }
        });
    }

    private void load(AdController.AdType type, Platform platform, AdLoadCallback callback) {
        // Null means no position of this type was configured, so nothing is requested.
        if (platform == null) {
            return;
        }
        if (type == AdController.AdType.banner) {
            loadBanner(platform, callback, 0);
        } else if (type == AdController.AdType.splash) {
            loadSplash(platform, callback, 0);
        } else if (type == AdController.AdType.interstitial) {
            loadInterstitial(platform, callback, 0);
        } else {
            // Every type other than banner, splash and interstitial falls through to reward video.
            loadRewardVideo(platform, callback, 0);
        }
    }

    private void show(AdController.AdType type, AdCallback listener, Platform platform) {
        if (type == AdController.AdType.banner) {
            // The position name goes into the adId argument, which the show paths use as the ID in
            // their events.
            showBanner(listener, platform.posId, platform.posName);
        } else if (type == AdController.AdType.splash) {
            showSplash(listener, platform.posId, platform.posName);
        } else if (type == AdController.AdType.interstitial) {
            showInterstitial(listener, platform.posId, platform.posName);
        } else {
            showRewardVideo(listener, platform.posId, platform.posName);
        }
    }

    /**
     * posId 处传入的是广告位名称，事件 ID 形如 "csj_banner_20001_no fill"
     */
    @Override
    public void reportError(int errId, String errInfo, String posId) {
        // Example: errId 20001, errInfo "no fill" and position "home" log "20001_no fill_home" and
        // report csj_ad_error with ID "home_20001_no fill".
        LogUtil.error(CsjAdController.class.getName(), errId + "_" + errInfo + "_" + posId);
        new EventReport.Builder("csj_ad_error")
                .put("ID", posId + "_" + errId + "_" + errInfo)
                .build().report();
    }
}
