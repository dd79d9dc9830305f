/*
 * Turns a JSON configuration into per-network ad settings and offers static entry points that
 * forward ad requests to the ad layer on the main thread. init parses the JSON into a Config,
 * copies each present network's placement lists into a Builder, and build() stores that Builder
 * and a main-thread Handler in static fields that the singleton's getters read. The show and
 * remove methods post their work to that Handler. Those without an id report an event and call
 * AdController; those with a string id parse it and call AdManager. init must therefore run before
 * any of them and before initAdv.
 */
package com.mellador.unionsdk;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mellador.unionsdk.ad.AdController;
import com.mellador.unionsdk.ad.AdManager;
import com.mellador.unionsdk.i.UnionAdCallback;
import com.mellador.unionsdk.model.Config;
import com.mellador.unionsdk.model.PosInfo;
import com.mellador.unionsdk.utils.EventReport;
import com.mellador.unionsdk.utils.Utils;

import java.io.Serializable;
import java.util.HashMap;

/**
 * State lives in static fields, so every instance sees the same handler, config and builder,
 * whether it is the getInstance singleton or one made by build(). Only adCallback is per instance.
 */
public class UnionSdkUtils implements Serializable {
    /**
     * Set only by the Builder-taking constructor, and only when a context is present. While it is
     * null, each posting method throws a NullPointerException inside its try and does nothing but
     * print the trace.
     */
    private static Handler mainHandler;
    /**
     * Replaced by each init call as soon as Gson parses, even if copying into a Builder fails
     * afterwards.
     */
    private static Config config;
    /**
     * Last Builder given to the constructor; getBuilder returns it and initAdv hands it to
     * AdController.
     */
    private static Builder builder;
    private static final long serialVersionUID = -833108243763737513L;
    /**
     * Kept per instance, so a callback registered on some other instance is not returned by the
     * singleton's getUnionAdCallback.
     */
    private UnionAdCallback adCallback;

    /**
     * Mutable holder of per-network app ids and placement arrays. Setters return this for chaining
     * and store the varargs array reference as passed; fields stay null for any network the JSON
     * omits.
     */
    public static class Builder {
        private String appId;
        private Context context;
        public String gdtAppId;
        public PosInfo[] gdtBanner;
        public PosInfo[] gdtSplash;
        public PosInfo[] gdtRewardVideo;
        public PosInfo[] gdtInterstitial;
        public PosInfo[] gdtFeed;
        public String csjAppId;
        public String csjAppName;
        public PosInfo[] csjBanner;
        public PosInfo[] csjSplash;
        public PosInfo[] csjRewardVideo;
        public PosInfo[] csjInterstitial;
        public PosInfo[] csjFeed;
        public String mtgAppId;
        public String mtgAppKey;
        public PosInfo[] mtgBanner;
        public PosInfo[] mtgRewardVideo;
        public PosInfo[] mtgInterstitial;
        public String ksAppId;
        public String ksAppName;
        public PosInfo[] ksRewardVideo;
        public PosInfo[] ksInterstitial;
        public Config.CustomSize feedSize;
        public Config.CustomSize bannerSize;

        public Context getContext() {
            return context;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public String getAppId() {
            return appId;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setFeedSize(Config.CustomSize feedSize) {
            this.feedSize = feedSize;return this;
        }

        public Builder setBannerSize(Config.CustomSize bannerSize) {
            this.bannerSize = bannerSize;return this;
        }

        public Builder setCsjAppId(String csjAppId) {
            this.csjAppId = csjAppId;
            return this;
        }

        public Builder setCsjAppName(String csjAppName) {
            this.csjAppName = csjAppName;
            return this;
        }

        public Builder setCsjBanner(PosInfo... csjBanner) {
            this.csjBanner = csjBanner;
            return this;
        }

        public Builder setCsjSplash(PosInfo... csjSplash) {
            this.csjSplash = csjSplash;
            return this;
        }

        public Builder setCsjRewardVideo(PosInfo... csjRewardVideo) {
            this.csjRewardVideo = csjRewardVideo;
            return this;
        }

        public Builder setCsjInterstitial(PosInfo... csjInterstitial) {
            this.csjInterstitial = csjInterstitial;
            return this;
        }

        public Builder setCsjFeed(PosInfo... csjFeed) {
            this.csjFeed = csjFeed;
            return this;
        }

        public Builder setGdtAppId(String gdtAppId) {
            this.gdtAppId = gdtAppId;
            return this;
        }

        public Builder setGdtBanner(PosInfo... gdtBanner) {
            this.gdtBanner = gdtBanner;
            return this;
        }

        public Builder setGdtSplash(PosInfo... gdtSplash) {
            this.gdtSplash = gdtSplash;
            return this;
        }

        public Builder setGdtInterstitial(PosInfo... gdtInterstitial) {
            this.gdtInterstitial = gdtInterstitial;
            return this;
        }

        public Builder setGdtRewardVideo(PosInfo... gdtRewardVideo) {
            this.gdtRewardVideo = gdtRewardVideo;
            return this;
        }

        public Builder setGdtFeed(PosInfo... gdtFeed) {
            this.gdtFeed = gdtFeed;
            return this;
        }

        public Builder setMtgCredentials(String mtgAppId, String mtgAppKey) {
            this.mtgAppId = mtgAppId;
            this.mtgAppKey = mtgAppKey;
            return this;
        }

        public Builder setMtgBanner(PosInfo... mtgBanner) {
            this.mtgBanner = mtgBanner;
            return this;
        }

        public Builder setMtgInterstitial(PosInfo... mtgInterstitial) {
            this.mtgInterstitial = mtgInterstitial;
            return this;
        }

        public Builder setMtgRewardVideo(PosInfo... mtgRewardVideo) {
            this.mtgRewardVideo = mtgRewardVideo;
            return this;
        }

        public Builder setKsAppId(String ksAppId) {
            this.ksAppId = ksAppId;
            return this;
        }

        public Builder setKsAppName(String ksAppName) {
            this.ksAppName = ksAppName;
            return this;
        }

        public Builder setKsRewardVideo(PosInfo... ksRewardVideo) {
            this.ksRewardVideo = ksRewardVideo;
            return this;
        }

        public Builder setKsInterstitial(PosInfo... ksInterstitial) {
            this.ksInterstitial = ksInterstitial;
            return this;
        }

        /**
         * Goes through the public constructor, which overwrites the shared static builder and
         * handler. The returned object is not the getInstance singleton.
         */
        public UnionSdkUtils build() {
            return new UnionSdkUtils(this);
        }
    }

    /**
     * Its getters read the static fields, so they show whatever the most recent build() stored.
     */
    public static UnionSdkUtils getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Used only by the holder; it leaves all static state untouched.
     */
    private UnionSdkUtils() {
    }

    /**
     * Null until init has completed a build().
     */
    public Builder getBuilder() {
        return builder;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public Config getConfig() {
        return config;
    }

    /**
     * The JVM creates the instance once, on first getInstance, under class-initialization locking.
     */
    private static final class InstanceHolder {
        private static UnionSdkUtils instance = new UnionSdkUtils();
    }

    /**
     * 解析jsonStr
     */
    public static void init(final String jsonStr) {
        // A JsonParseException from fromJson leaves config at its previous value. Every failure is
        // only logged or printed, so init never throws to its caller.
        try {
            final Gson gson = new Gson();
            // Gson fills Config by field name; network objects absent from the JSON stay null and
            // are skipped below.
            config = gson.fromJson(jsonStr, Config.class);
            // Gson yields null for a null jsonStr; then nothing else changes.
            if (config == null) return;
            // This local builder shadows the static field, which changes only when build() runs
            // the constructor. The context comes from Utils, not the JSON; if it is null, no
            // Handler is made and any earlier one is kept.
            final Builder builder = new Builder()
                    .setAppId(config.unionSdkAppId)
                    .setContext(Utils.getContext());
            // Each toArray sizes its array to the list, so a list of two entries becomes a
            // PosInfo[2]. A null list inside a present network throws here and the generic catch
            // swallows it. build() is then never reached, so the older builder and handler remain
            // while config is already the new one.
            if (config.gdt != null)
                builder.setGdtAppId(config.gdt.appId)
                        .setGdtBanner(config.gdt.banner.toArray(new PosInfo[config.gdt.banner.size()]))
                        .setGdtSplash(config.gdt.splash.toArray(new PosInfo[config.gdt.splash.size()]))
                        .setGdtInterstitial(config.gdt.interstitial.toArray(new PosInfo[config.gdt.interstitial.size()]))
                        .setGdtRewardVideo(config.gdt.rewardVideo.toArray(new PosInfo[config.gdt.rewardVideo.size()]))
                        .setGdtFeed(config.gdt.feed.toArray(new PosInfo[config.gdt.feed.size()]))
                ;
            // Same copying pattern; this network also carries an app name.
            if (config.csj != null)
                builder.setCsjAppId(config.csj.appId)
                        .setCsjAppName(config.csj.appName)
                        .setCsjBanner(config.csj.banner.toArray(new PosInfo[config.csj.banner.size()]))
                        .setCsjInterstitial(config.csj.interstitial.toArray(new PosInfo[config.csj.interstitial.size()]))
                        .setCsjRewardVideo(config.csj.rewardVideo.toArray(new PosInfo[config.csj.rewardVideo.size()]))
                        .setCsjSplash(config.csj.splash.toArray(new PosInfo[config.csj.splash.size()]))
                        .setCsjFeed(config.csj.feed.toArray(new PosInfo[config.csj.feed.size()]))
                ;
            // Id and key are set together; no splash or feed lists are copied for this network.
            if (config.mtg != null)
                builder.setMtgCredentials(config.mtg.appId, config.mtg.appKey)
                        .setMtgBanner(config.mtg.banner.toArray(new PosInfo[config.mtg.banner.size()]))
                        .setMtgInterstitial(config.mtg.interstitial.toArray(new PosInfo[config.mtg.interstitial.size()]))
                        .setMtgRewardVideo(config.mtg.rewardVideo.toArray(new PosInfo[config.mtg.rewardVideo.size()]))
                ;
            // Only the reward-video and interstitial lists are copied for this network.
            if (config.ks != null)
                builder.setKsAppId(config.ks.appId)
                        .setKsAppName(config.ks.appName)
                        .setKsRewardVideo(config.ks.rewardVideo.toArray(new PosInfo[config.ks.rewardVideo.size()]))
                        .setKsInterstitial(config.ks.interstitial.toArray(new PosInfo[config.ks.interstitial.size()]))
                ;
            // Sizes are copied only when present, so otherwise the Builder's size fields stay
            // null.
            if (config.feedConfig != null) builder.setFeedSize(config.feedConfig);
            if (config.bannerSize != null) builder.setBannerSize(config.bannerSize);
            // The returned instance is discarded; the call matters only for the static state its
            // constructor writes.
            builder.build();
        } catch (JsonParseException e) {
            Log.e("UnionSdk", "JSON错误");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Though an instance constructor, it writes the static fields, so a new Builder-based instance
     * replaces the state every instance sees. The Handler binds to the context's main looper, so
     * posted runnables run on the main thread whatever thread calls.
     */
    public UnionSdkUtils(Builder builder) {
        this.builder = builder;
        if (builder.context != null)
            mainHandler = new Handler(builder.context.getMainLooper());
    }

    /**
     * 请求横幅广告
     */
    public static void showBanner() {
        // Posting defers the work, so this returns before the event is reported or the banner
        // shown. A null handler throws here and is only printed.
        try {
            UnionSdkUtils.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The event is reported before the ad call, so the request is counted even
                        // if AdController then throws.
                        new EventReport.Builder("ad_request_all")
                                .put("AdType", "banner")
                                .build()
                                .report();
                        AdController.getInstance().showBanner();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求开屏广告
     */
    public static void showSplash() {
        // Same flow as showBanner, with its own AdType label and AdController call.
        try {
            UnionSdkUtils.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        new EventReport.Builder("ad_request_all")
                                .put("AdType", "开屏")
                                .build()
                                .report();
                        AdController.getInstance().showSplash();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求激励视频广告
     */
    public static void showRewardVideo() {
        // Same flow as showBanner, with its own AdType label and AdController call.
        try {
            UnionSdkUtils.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        new EventReport.Builder("ad_request_all")
                                .put("AdType", "激励视频")
                                .build()
                                .report();
                        AdController.getInstance().showRewardVideo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求插屏广告
     */
    public static void showInterstitial() {
        // Same flow as showBanner, with its own AdType label and AdController call.
        try {
            getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        new EventReport.Builder("ad_request_all")
                                .put("AdType", "全屏视频")
                                .build()
                                .report();
                        AdController.getInstance().showInterstitial();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 移除广告
     */
    public static void removeBanner() {
        // Unlike the show methods, no event is reported; this calls destroy on AdController.
        try {
            getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdController.getInstance().destroy();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求信息流广告
     */
    public static void showFeed() {
        // Reports the same AdType as the sized overload, but calls refreshBanner on AdController.
        try {
            UnionSdkUtils.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        new EventReport.Builder("ad_request_all")
                                .put("AdType", "信息流")
                                .build()
                                .report();
                        AdController.getInstance().refreshBanner();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求信息流广告
     */
    public static void showFeed(final int width, final int height) {
        // width and height are captured as finals and passed unchecked to setBannerSize when the
        // runnable runs.
        try {
            UnionSdkUtils.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        new EventReport.Builder("ad_request_all")
                                .put("AdType", "信息流")
                                .build()
                                .report();

                        AdController.getInstance().setBannerSize(width, height);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 移除信息流广告
     */
    public static void removeFeed() {
        // Calls pauseBanner, where removeBanner calls destroy.
        try {
            UnionSdkUtils.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdController.getInstance().pauseBanner();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求横幅广告
     */
    public static void showBanner(final String placementId) {
        // The id overloads report no event and route to AdManager. Parsing happens inside the
        // posted runnable, so a bad id does not fail the call itself.
        try {
            getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // "1001" becomes 1001L and is requested. For null, "abc" or a value
                        // outside long range, a NumberFormatException is printed and nothing is
                        // requested.
                        long id = Long.parseLong(placementId);
                        AdManager.getInstance().requestBanner(id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求开屏广告
     */
    public static void showSplash(final String placementId) {
        // Same id parsing as showBanner(String), then a splash request to AdManager.
        try {
            getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        long id = Long.parseLong(placementId);
                        AdManager.getInstance().requestSplash(id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求激励视频广告
     */
    public static void showRewardVideo(final String placementId) {
        // Same id parsing as showBanner(String), then a reward-video request to AdManager.
        try {
            getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        long id = Long.parseLong(placementId);
                        AdManager.getInstance().requestRewardVideo(id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求插屏广告
     */
    public static void showInterstitial(final String placementId) {
        // Same id parsing as showBanner(String), then an interstitial request to AdManager.
        try {
            getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        long id = Long.parseLong(placementId);
                        AdManager.getInstance().requestInterstitial(id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 移除广告
     */
    public static void removeBanner(final String placementId) {
        // Hides the banner for the parsed id through AdManager, where the no-argument form
        // destroys AdController.
        try {
            getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        long id = Long.parseLong(placementId);
                        AdManager.getInstance().hideBanner(id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求信息流广告
     */
    public static void showFeed(final String placementId) {
        // Calls requestInfoFlowDefault, the AdManager request that takes no size.
        try {
            getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        long id = Long.parseLong(placementId);
                        AdManager.getInstance().requestInfoFlowDefault(id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求信息流广告
     */
    public static void showFeed(final String placementId, final int width, final int height) {
        // The id is parsed as above; width and height pass unchanged to requestInfoFlow.
        try {
            getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        long id = Long.parseLong(placementId);
                        AdManager.getInstance().requestInfoFlow(id, width, height);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 移除信息流广告
     */
    public static void removeFeed(final String placementId) {
        // Hides the feed for the parsed id through AdManager.
        try {
            getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        long id = Long.parseLong(placementId);
                        AdManager.getInstance().hideFeed(id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放广告资源
     */
    public static void release() {
        // Runs on the caller's thread, not through the Handler. Steps run in order AdController,
        // AdManager, Utils; an exception in one skips the rest and is only printed.
        try {
            if (AdController.getInstance() != null)
                AdController.getInstance().release();
            if (AdManager.getInstance() != null)
                AdManager.getInstance().pauseAdapters();
            Utils.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * SDK自定义埋点
     */
    public static void UMEvent(final String eventName, final String jsonParams) {
        // No thread hop here; the event is reported on the caller's thread.
        try {
            // jsonParams is a JSON object string of event parameters. Null or empty sends the event
            // with no parameters.
            if (TextUtils.isEmpty(jsonParams)) {
                new EventReport.Builder(eventName)
                        .build()
                        .report();
            } else {
                final Gson gson = new Gson();
                // The target is a raw HashMap, so Gson turns JSON numbers into Double: {"level":3}
                // gives level mapped to 3.0. Malformed JSON or a non-object such as [1] throws; it
                // is caught and no event is sent.
                HashMap map = gson.fromJson(jsonParams, HashMap.class);
                new EventReport.Builder(eventName)
                        .addParams(map)
                        .build()
                        .report();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化广告
     */
    public static void initAdv() {
        // Passes the Builder stored by the last completed build(), which is null before init.
        // There is no try here, so anything AdController.init throws reaches the caller.
        AdController.init(Utils.getContext(), UnionSdkUtils.getInstance().getBuilder());
    }

    /**
     * Overwrites any earlier callback on this instance.
     */
    public void registerCallback(UnionAdCallback adCallback) {
        this.adCallback = adCallback;
    }

    public UnionAdCallback getUnionAdCallback() {
        return this.adCallback;
    }
}
