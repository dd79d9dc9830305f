/*
 * Loads Kuaishou full-screen video ads, used as interstitials, and reward video ads, and keeps
 * them in queues keyed by posId until they are shown; the constructor initialises the SDK. A load
 * reports a request event and asks the SDK; on a non-empty result it takes the first ad, attaches
 * an interaction listener, enqueues the ad and calls onLoadSuccess, and on an error or an empty
 * result it calls onLoadFailed. A show stores the AdCallback in the shared listener field and
 * resets the shown flag, then polls the queue. The listener's later dispatchShow, dispatchClose
 * and dispatchShowFail calls therefore reach the most recent caller. An ad must be loaded before
 * it is shown; showing from an empty queue goes straight to dispatchShowFail.
 */
package com.mellador.unionsdk.ad;

import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.kwad.sdk.KsAdSDK;
import com.kwad.sdk.SdkConfig;
import com.kwad.sdk.export.i.IAdRequestManager;
import com.kwad.sdk.export.i.KsFullScreenVideoAd;
import com.kwad.sdk.export.i.KsRewardVideoAd;
import com.kwad.sdk.protocol.model.AdScene;
import com.kwad.sdk.video.VideoPlayConfig;
import com.mellador.unionsdk.interfaces.AdCallback;
import com.mellador.unionsdk.interfaces.AdLoadCallback;
import com.mellador.unionsdk.interfaces.AdLoader;
import com.mellador.unionsdk.model.Platform;
import com.mellador.unionsdk.utils.AdPlayEvent;
import com.mellador.unionsdk.utils.EventReport;
import com.mellador.unionsdk.utils.LogUtil;
import com.mellador.unionsdk.utils.Utils;

import java.util.List;

public class KuaishouAdController extends BaseAdView implements AdLoader {


    /**
     * KsAdSDK.init runs on every construction, with notifications shown and debug off; the same
     * context is also passed to the base class.
     */
    public KuaishouAdController(Context context, String kwadAppId, String gameName) {
        super(context);
        KsAdSDK.init(context, new SdkConfig
                .Builder()
                .appId(kwadAppId)
                .appName(gameName)
                .showNotification(true)
                .debug(false)
                .build());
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
        }
    }

    @Override
    public void onAdStateChange(String pos, String posId) {

    }


    @Override
    public void showRewardVideo(AdCallback rewardListener, String posId, String adId) {
        // The listener and shown flag are set before polling, so the dispatchShowFail path also
        // reaches this caller.
        rewardVideoListener = rewardListener;
        rewardShown = false;
        // The polled object is cast to KsRewardVideoAd; loadRewardVideo queues only that type
        // under its posIds.
        KsRewardVideoAd videoAd = (KsRewardVideoAd) poll(posId);
        // Landscape comes from the current activity's configuration. With no activity, or in
        // portrait, playConfig stays null and is passed to the SDK as null.
        boolean isScreenHorizontal = Utils.getActivity() != null &&
                Utils.getActivity().getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_LANDSCAPE;
        VideoPlayConfig playConfig = isScreenHorizontal ?
                new VideoPlayConfig.Builder().showLandscape(true).build() : null;
        // A missing or no-longer-enabled ad is not shown. dispatchShowFail is called instead, so
        // the caller still gets a callback.
        if (videoAd != null && videoAd.isAdEnable()) {
            new EventReport.Builder("ks_ad_show")
                    .put("ID", adId)
                    .build().report();
            videoAd.showRewardVideoAd(Utils.getActivity(), playConfig);
        } else {
            dispatchShowFail(AdController.AdType.rewardVideo,posId, adId);
        }

    }

    @Override
    public void showInterstitial(AdCallback listener, String posId, String adId) {
        interstitialListener = listener;
        interstitialShown = false;
        // Same flow as showRewardVideo, but with the interstitial listener and shown flag, a
        // KsFullScreenVideoAd cast and showFullScreenVideoAd.
        KsFullScreenVideoAd interstitialAd = (KsFullScreenVideoAd) poll(posId);
        boolean isScreenHorizontal = Utils.getActivity() != null &&
                Utils.getActivity().getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_LANDSCAPE;
        VideoPlayConfig playConfig = isScreenHorizontal ?
                new VideoPlayConfig.Builder().showLandscape(true).build() : null;
        if (interstitialAd != null && interstitialAd.isAdEnable()) {
            new EventReport.Builder("ks_ad_show")
                    .put("ID", adId)
                    .build().report();
            interstitialAd.showFullScreenVideoAd(Utils.getActivity(), playConfig);
        } else {
            dispatchShowFail(AdController.AdType.interstitial, posId, adId);
        }
    }

    @Override
    public void loadInterstitial(Platform platform, AdLoadCallback adLoadCallback, int retryCount) {
            // posId is the numeric Kuaishou unit id as a string; posName is the value that goes
            // into every report from this load.
            String posId=platform.posId;
            String pos=platform.posName;

        // The shortcut applies only when retryCount is 0; a retry always sends a request, so a
        // queue can hold more than one ad. For example, retryCount 0 with one ad queued calls
        // onLoadSuccess(platform, true) and sends no request, while a fresh load passes false.
        if (adQueues != null && adQueues.containsKey(posId)) {
            // 首次拉取时若队列中已有插屏则不再拉取
            if (retryCount == 0 && adQueues.get(posId).size() > 0) {
                if (adLoadCallback != null) {
                    adLoadCallback.onLoadSuccess(platform, true);
                }
                return;
            }
            }

            // requestTime is captured here and read by both callbacks, so ad_click_request_time
            // spans the whole round trip. For example, a request at 10,000 ms uptime answered at
            // 10,350 ms reports 350.
            long requestTime = SystemClock.uptimeMillis();
            // A non-numeric posId makes Long.parseLong throw NumberFormatException before any
            // request event is reported.
            AdScene adScene = new AdScene(Long.parseLong(posId));
            new EventReport.Builder("ks_ad_request")
                    .put("ID", pos)
                    .build().report();
            KsAdSDK.getAdManager().loadFullScreenVideoAd(adScene, new IAdRequestManager.FullScreenVideoAdListener() {
                @Override
                public void onError(int code, String msg) {
                    long requestEnd = SystemClock.uptimeMillis();
                    long duration = requestEnd - requestTime;
                    new EventReport.Builder("ad_click_request_time")
                            .put("ID",pos)
                            .setDuration(duration)
                            .build().report();
                    // The error is logged and reported before the loader hears onLoadFailed.
                    reportError(code,msg,pos);
                    if (adLoadCallback != null) {
                        adLoadCallback.onLoadFailed(platform);
                    }
                }

                @Override
                public void onFullScreenVideoAdLoad(@Nullable List<KsFullScreenVideoAd> list) {
                    long requestEnd = SystemClock.uptimeMillis();
                    long duration = requestEnd - requestTime;
                    new EventReport.Builder("ad_click_request_time")
                            .put("ID",pos)
                            .setDuration(duration)
                            .build().report();
                    // A null or empty list is no fill: the loader hears onLoadFailed.
                    if (list != null && list.size() > 0) {
                        new EventReport.Builder("ks_ad_fill")
                                .put("ID",pos)
                                .build().report();
                        // Only the first ad of the list is kept; any further ads in it are
                        // dropped.
                        KsFullScreenVideoAd ad=list.get(0);

                        // The listener captures posId and pos from this load, so its callbacks
                        // pass pos as the adId, not the adId later given to showInterstitial.
                        ad.setFullScreenVideoAdInteractionListener(new KsFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                            @Override
                            public void onAdClicked() {
                                reportShow(AdController.AdType.interstitial, "ks_ad_click", pos);
                            }

                            @Override
                            public void onPageDismiss() {
                                // For interstitials the close is dispatched before
                                // INTERSTITIAL_CLOSE is sent; the reward listener does these in
                                // the reverse order.
                                dispatchClose(AdController.AdType.interstitial, posId,pos);
                                Utils.sendEvent(AdPlayEvent.INTERSTITIAL_CLOSE);
                            }

                            @Override
                            public void onVideoPlayError(int code, int extra) {
                                // extra is made into text with a trailing "==" to fill the errInfo
                                // slot. For example, code 5 and extra 2 on pos "menu" report the
                                // ID "menu_5_2==".
                                reportError(code,extra+"==",pos);
                                dispatchShowFail(AdController.AdType.interstitial, posId, pos);
                            }

                            @Override
                            public void onVideoPlayEnd() {



                            }

                            @Override
                            public void onVideoPlayStart() {
                                // The impression report and dispatchShow fire when playback
                                // starts, not when the ad finishes loading.
                                new EventReport.Builder("ks_ad_impression")
                                        .put("ID",pos)
                                        .build().report();
                                dispatchShow(AdController.AdType.interstitial,posId,pos);
                                Utils.sendEvent(AdPlayEvent.INTERSTITIAL_START);
                            }

                            @Override
                            public void onSkippedVideo() {

                            }
                        });
                        // The ad is enqueued only after its listener is attached, so a queued ad
                        // already carries its callbacks; retryCount is passed on to enqueue.
                        enqueue(posId, ad, retryCount);
                        if (adLoadCallback != null) {
                            adLoadCallback.onLoadSuccess(platform, false);
                        }
                    } else if (adLoadCallback != null) {
                        adLoadCallback.onLoadFailed(platform);
                    }
                }
            });

    }

    @Override
    public void loadRewardVideo(Platform platform, AdLoadCallback adLoadCallback, int retryCount) {
        String posId=platform.posId;
        String pos=platform.posName;
        if (adQueues != null && adQueues.containsKey(posId)) {
            // 首次拉取时若队列中已有激励视频则不再拉取
            if (retryCount == 0 && adQueues.get(posId).size() > 0) {
                if (adLoadCallback != null) {
                    adLoadCallback.onLoadSuccess(platform, true);
                }
                return;
            }
        }

        // Unlike loadInterstitial, the unit id is parsed and the request reported before
        // requestTime is taken, so the measured duration starts slightly later.
        AdScene adScene = new AdScene(Long.parseLong(posId));
        new EventReport.Builder("ks_ad_request")
                .put("ID", pos)
                .build().report();
        long requestTime = SystemClock.uptimeMillis();
        KsAdSDK.getAdManager().loadRewardVideoAd(adScene, new IAdRequestManager.RewardVideoAdListener() {
            @Override
            public void onError(int code, String msg) {
                long requestEnd = SystemClock.uptimeMillis();
                long duration = requestEnd - requestTime;
                new EventReport.Builder("ad_click_request_time")
                        .put("ID",pos)
                        .setDuration(duration)
                        .build().report();
                reportError(code,msg,pos);
                if (adLoadCallback != null) {
                    adLoadCallback.onLoadFailed(platform);
                }
            }

            @Override
            public void onRewardVideoAdLoad(@Nullable List<KsRewardVideoAd> list) {
                long requestEnd = SystemClock.uptimeMillis();
                long duration = requestEnd - requestTime;
                new EventReport.Builder("ad_click_request_time")
                        .put("ID",pos)
                        .setDuration(duration)
                        .build().report();
                if (list != null && list.size() > 0) {
                    new EventReport.Builder("ks_ad_fill")
                            .put("ID",pos)
                            .build().report();
                    KsRewardVideoAd ad=list.get(0);
                    // Same callback wiring as the interstitial listener, but aimed at the reward
                    // listener, the rewardVideo AdType and the REWARD_* events.
                    ad.setRewardAdInteractionListener(new KsRewardVideoAd.RewardAdInteractionListener() {
                        @Override
                        public void onAdClicked() {
                            reportShow(AdController.AdType.rewardVideo, "ks_ad_click", pos);
                        }

                        @Override
                        public void onPageDismiss() {
                            Utils.sendEvent(AdPlayEvent.REWARD_CLOSE);
                            dispatchClose(AdController.AdType.rewardVideo, posId,pos);
                        }

                        @Override
                        public void onVideoPlayError(int code, int extra) {
                            reportError(code,extra+"==",pos);
                            dispatchShowFail(AdController.AdType.rewardVideo,posId,pos);
                        }

                        @Override
                        public void onVideoPlayEnd() {
                            // Reward completion is reported and REWARD_COMPLETE is sent when
                            // playback ends.
                            new EventReport.Builder("ks_ad_reward_done")
                                    .put("ID",pos)
                                    .build().report();
                            Utils.sendEvent(AdPlayEvent.REWARD_COMPLETE);
                        }

                        @Override
                        public void onVideoPlayStart() {
                            new EventReport.Builder("ks_ad_impression")
                                    .put("ID",pos)
                                    .build().report();
                            dispatchShow(AdController.AdType.rewardVideo,posId,pos);
                            Utils.sendEvent(AdPlayEvent.REWARD_START);
                        }

                        @Override
                        public void onRewardVerify() {

                        }
                    });
                    // As for interstitials, the listener is attached before the ad enters the
                    // queue under posId.
                    enqueue(posId, ad, retryCount);
                    if (adLoadCallback != null) {
                        adLoadCallback.onLoadSuccess(platform, false);
                    }
                } else if (adLoadCallback != null) {
                    adLoadCallback.onLoadFailed(platform);
                }
            }
        });

    }

    @Override
    public void reportError(int errId, String errInfo, String posId) {
        LogUtil.error(KuaishouAdController.class.getName(), errId + "_" + errInfo + "_" + posId);
        new EventReport.Builder("ks_ad_error")
                .put("ID",posId+"_"+errId+"_"+errInfo)
                .build().report();
    }
}
