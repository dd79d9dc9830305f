/*
 * Chooses, loads and shows ads for game placements across up to four ad adapters (csj, gdt, mtg,
 * ks), reached through the single instance from getInstance. init turns the game's positions and
 * plans into ordered platform hierarchies and a WaterfallLoader per position. setupAdapters builds
 * the adapters, scales the feed and banner sizes and fixes a default platform list per ad type.
 * Each request method registers one timeout per placement on a background handler thread, asks
 * selectPlatform for a platform with a cached ad, and falls back to the position's loader when
 * none qualifies. Show callbacks update per-platform counters and timestamps that the next
 * selection reads; a success clears the timeout and some failures retry selection.
 */
package com.mellador.unionsdk.ad;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.mellador.unionsdk.UnionSdkUtils;
import com.mellador.unionsdk.interfaces.AdLoadCallback;
import com.mellador.unionsdk.interfaces.AdLoader;
import com.mellador.unionsdk.model.Game;
import com.mellador.unionsdk.model.Plan;
import com.mellador.unionsdk.model.Platform;
import com.mellador.unionsdk.model.PosInfo;
import com.mellador.unionsdk.utils.AdPlayEvent;
import com.mellador.unionsdk.utils.EventReport;
import com.mellador.unionsdk.utils.LogUtil;
import com.mellador.unionsdk.utils.PlayTimer;
import com.mellador.unionsdk.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The private constructor leaves all setup to init and setupAdapters. Selection needs both: init
 * fills posInfoMap, and setupAdapters builds the adapters that getPriority asks for cached ads.
 */
public class AdManager {
    /**
     * Log tag for the LogUtil calls in this class; it holds AdController's class name.
     */
    private static String TAG = AdController.class.getName();

    /**
     * Used by requestRewardVideo, requestInterstitial and requestInfoFlow as the delay, in
     * milliseconds, before the request's AdTimeoutTask runs on handler.
     */
    public static final long SHORT_TIMEOUT = 4_000L;//普通超时
    /**
     * Used by requestSplash and requestBanner; the timeout runs after this many milliseconds
     * unless a show, a give-up or a hide removes it first.
     */
    public static final long LONG_TIMEOUT = 10_000L;//开屏和banner超时

    /**
     * Each adapter stays null unless setupAdapters finds its credentials. Most call sites check
     * for null or for the platform type before using one, and getPriority returns 0 for a missing
     * adapter.
     */
    private AdLoader csjAdapter;
    private AdLoader gdtAdapter;
    private AdLoader mtgAdapter;
    private AdLoader ksAdapter;
    /**
     * Platforms whose config arrays are all non-null, in the order csj, gdt, mtg, ks that
     * setupAdapters adds them. buildPlatformLists and nextDefaultPlatform cut their per-type
     * defaults to it when it is non-empty.
     */
    private AdController.AdPlatform[] enabledPlatforms;//配置的可用的平台

    /**
     * Bound to the HandlerThread started in init, so timeout tasks run on that thread. It is null
     * until init runs, and every request method posts to it.
     */
    private AdHandler handler;
    /**
     * Set by init. findPlan searches plans by id, and buildAdCaches walks game.posInfo.
     */
    private List<Plan> plans;
    private Game game;

    /**
     * Scaled feed size. It stays 0 until setupAdapters runs, and also stays 0 when neither
     * feedSize nor a csjFeed[0] with positive width and height is configured.
     */
    private float feedWidth = 0;
    private float feedHeight = 0;
    /**
     * Scaled banner size. It stays 0 until setupAdapters runs or when bannerSize is null; only the
     * getters read it here.
     */
    private float bannerWidth = 0;
    private float bannerHeight = 0;

    private String gameKey;

    /**
     * The platform last handed to showBannerAd. hideBanner reads its timing and clears it, and
     * bannerCallback resets its countAdShowTime.
     */
    private Platform currentBanner;
    /**
     * The platform last handed to showInfoFlow. hideFeed reads its timing and clears it, and
     * bannerCallback resets its countAdShowTime.
     */
    private Platform currentFeed;

    /**
     * Keyed by position id, which the request methods take as placement. It holds only positions
     * that have posIds and a plan with multiHierarchy 1, so selectPlatform returns null for any
     * other placement. The retry counters that show failures raise live on these entries.
     */
    private HashMap<Long, Game.PosInfo> posInfoMap = new HashMap<>();//广告设置
    /**
     * One WaterfallLoader per position in game.posInfo, whether or not that position made it into
     * posInfoMap. It serves the fallback load when selection finds nothing, and loadNext after a
     * show or after a hide that uses up the slot.
     */
    private HashMap<Long, WaterfallLoader> adCaches = new HashMap<>();//加载器
    /**
     * Keyed by ad type code 1 to 5. It holds the same platforms, in the same order, as
     * platformListByPos, so one index picks matching entries in both.
     */
    private HashMap<Integer, AdController.AdPlatform[]> adPlatformsByPos = new HashMap<>();//广告类型对应的平台
    /**
     * The index nextDefaultPlatform last returned for each ad type code; a type has no entry until
     * its first call.
     */
    private HashMap<Integer, Integer> platformIndexByPos = new HashMap<>();//默认广告的顺序
    /**
     * Default Platform entries per ad type code, built from the local SDK config with their posId
     * and posName; getPlatforms hands them out.
     */
    private HashMap<Integer, List<Platform>> platformListByPos = new HashMap<>();//默认广告的顺序
    /**
     * At most one timeout per placement. While an entry exists the request methods return early.
     * It is removed on a show, on timeout, on giving up, or on hide.
     */
    private HashMap<Long, AdTimeoutTask> pendingTasks = new HashMap<>();//超时
    /**
     * Set first thing in setupAdapters. findPosInfo reads it through getInstance, so it must be
     * set before buildPlatformLists runs.
     */
    private UnionSdkUtils.Builder sdkConfig;

    /**
     * Returns null until setupAdapters has run.
     */
    public UnionSdkUtils.Builder getSdkConfig() {
        return sdkConfig;
    }

    //构建广告播放顺序
    private void buildAdCaches() {
        // Creates a loader for every position, keyed by position id; a later init replaces any
        // loader stored under the same id.
        for (Game.PosInfo posInfo : game.posInfo) {
            WaterfallLoader waterfallLoader = new WaterfallLoader(posInfo.posType, posInfo);
            adCaches.put(posInfo.id, waterfallLoader);
        }
    }

    /**
     * Must run before any request method, because it creates handler, which those methods post to,
     * and fills posInfoMap and adCaches. Each call starts a new HandlerThread for the handler.
     */
    public void init(Context context, Game game, List<Plan> plans) {
        HandlerThread mLooperThread = new HandlerThread(InstanceHolder.class.getName());
        mLooperThread.start();
        this.handler = new AdHandler(mLooperThread.getLooper());
        this.plans = plans;
        this.game = game;
        //设置广告配置
        for (Game.PosInfo posInfo : game.posInfo) {
            // A position with no posIds stays out of posInfoMap and never gets a plan-based
            // selection, though buildAdCaches still makes a loader for it.
            if (posInfo.posIds == null || posInfo.posIds.size() <= 0) {
                continue;
            }
            Plan plan = findPlan(posInfo.planId);
            // Only plans with multiHierarchy 1 are expanded. A missing plan, or any other value,
            // leaves the position out of posInfoMap.
            if (plan != null && plan.multiHierarchy == 1) {
                List<List<Platform>> hierarchies = new ArrayList<>();
                for (List<Platform> oneHierarchy : plan.hierarchies) {
                    List<Platform> hierarchyList = new ArrayList<>();//loadList
                    for (Platform platform : oneHierarchy) {
                        // Matches the plan's platform to the position's id entry by idx, and the
                        // first match wins. A platform with no match, or with an empty posId, is
                        // dropped from this hierarchy.
                        Game.PosInfo.PosIdInfo posId = null;
                        for (Game.PosInfo.PosIdInfo id : posInfo.posIds) {
                            if (id.idx == platform.idx) {
                                posId = id;
                                break;
                            }
                        }
                        if (posId != null && !TextUtils.isEmpty(posId.posId)) {
                            if (plan.planType == 1) {
                                // For planType 1 the plan platform's sort field is a comma list,
                                // and one copy is made per value, so a platform can sit at several
                                // places in the waterfall. Example: sort 1,3 gives copies with
                                // sortInt 1 and 3. A non-numeric entry makes Integer.parseInt
                                // throw NumberFormatException out of init.
                                String[] sorts = platform.sort.split(",");
                                for (String sort : sorts) {
                                    hierarchyList.add(new Platform(platform, posId.posId, posId.posName,
                                            Integer.parseInt(sort), posId.basePrice, posId.biddingPrice));
                                }
                            } else {
                                // Other plan types keep one copy per platform and take no sortInt
                                // from the sort field.
                                hierarchyList.add(new Platform(platform, posId.posId, posId.posName, posId.basePrice,
                                        posId.biddingPrice));
                            }
                        }
                    }
                    if (plan.planType == 1) {
                        //按顺序升序排列
                        Collections.sort(hierarchyList, new Comparator<Platform>() {
                            @Override
                            public int compare(Platform first, Platform second) {
                                if (first.sortInt > second.sortInt) {
                                    return 1;
                                }
                                if (first.sortInt < second.sortInt) {
                                    return -1;
                                }
                                return 0;
                            }
                        });
                    }
                    // A hierarchy left empty after matching is skipped, so selectPlatform never
                    // walks an empty level.
                    if (hierarchyList.size() > 0) {
                        hierarchies.add(hierarchyList);
                    }
                }
                try {
                    // Written onto the PosInfo object itself; selectPlatform later reads
                    // hierarchies and planType from the same object through posInfoMap.
                    posInfo.hierarchies = hierarchies;
                    posInfo.planType = plan.planType;
                } catch (Exception e) {
                    posInfo.hierarchies = null;
                }
                posInfoMap.put(posInfo.id, posInfo);
            }
        }
        // Runs after the loop, so each loader receives a PosInfo whose hierarchies and planType
        // are already set.
        buildAdCaches();
        // Notifies AdController's static listener when one is registered, then posts
        // INIT_FINISHED.
        if (AdController.configListener != null) {
            AdController.configListener.onGameLoaded(game);
        }
        Utils.sendEvent(AdPlayEvent.INIT_FINISHED);
        LogUtil.log(TAG, "初始化完成");
    }

    /**
     * Holder class for lazy creation. The JVM initializes it, and so builds the single AdManager,
     * on the first getInstance call, and class initialization runs only once.
     */
    private static final class InstanceHolder {
        private static final AdManager INSTANCE = new AdManager();
    }

    private AdManager() {
    }

    public float getBannerHeight() {
        return bannerHeight;
    }

    public float getBannerWidth() {
        return bannerWidth;
    }

    public float getFeedHeight() {
        return feedHeight;
    }

    public float getFeedWidth() {
        return feedWidth;
    }

    public static AdManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Builds the fallback list for each ad type code 1 to 5 from the local SDK config. Candidates
     * start as csj, gdt, mtg, which banner keeps; splash and feed use csj and gdt; reward video
     * and interstitial add ks. The list is then cut to enabledPlatforms, whose order wins, and to
     * platforms whose first config entry has a posId and a posName. Example: with csj and ks
     * enabled, reward video gets csj then ks.
     */
    private void buildPlatformLists() {
        for (int i = 1; i <= 5; i++) {
            AdController.AdPlatform[] platforms = new AdController.AdPlatform[]{AdController.AdPlatform.csj, AdController.AdPlatform.gdt, AdController.AdPlatform.mtg};
            if (i == AdController.AdType.splash.getValue()) {
                platforms = new AdController.AdPlatform[]{AdController.AdPlatform.csj, AdController.AdPlatform.gdt};
            } else if (i == AdController.AdType.feed.getValue()) {
                platforms = new AdController.AdPlatform[]{AdController.AdPlatform.csj, AdController.AdPlatform.gdt};
            }
            if (i == AdController.AdType.rewardVideo.getValue() || i == AdController.AdType.interstitial.getValue()) {
                platforms = new AdController.AdPlatform[]{AdController.AdPlatform.csj, AdController.AdPlatform.gdt, AdController.AdPlatform.mtg, AdController.AdPlatform.ks};
            }
            // An empty enabledPlatforms skips the cut and keeps the whole default list.
            // setupAdapters always sets the array before calling here, possibly to an empty one.
            if (enabledPlatforms != null && enabledPlatforms.length > 0) {
                platforms = intersectPlatforms(platforms, enabledPlatforms);//取交集
            }
            List<Platform> tempPlatformList = new ArrayList<>();
            List<AdController.AdPlatform> tempPlatformAdapterList = new ArrayList<>();
            for (AdController.AdPlatform platform : platforms) {
                PosInfo info = findPosInfo(i, platform);
                // posId and posName must both be non-empty; the new Platform takes the adapter
                // enum's value as its type.
                if (info != null && !TextUtils.isEmpty(info.posId) && !TextUtils.isEmpty(info.posName)) {
                    tempPlatformList.add(new Platform(platform.getValue(), info.posId,info.posName));
                    tempPlatformAdapterList.add(platform);
                }
            }
            // Stored even when empty, so getPlatforms and nextDefaultPlatform find a key for each
            // type 1 to 5.
            adPlatformsByPos.put(i, tempPlatformAdapterList.toArray(new AdController.AdPlatform[tempPlatformAdapterList.size()]));
            platformListByPos.put(i, tempPlatformList);
        }
    }

    /**
     * Returns the first config entry for the platform and type code. It returns null when that
     * array is null or empty, or when the pair has no branch: mtg covers only types 1, 2 and 4,
     * and ks only 1 and 2. It reads the config through the singleton, which is this same instance.
     */
    private PosInfo findPosInfo(int type, AdController.AdPlatform platform) {
        PosInfo posInfo = null;
        switch (platform) {
            case csj:
                switch (type) {
                    case 1:
                        if (AdManager.getInstance().getSdkConfig().csjRewardVideo != null
                                && AdManager.getInstance().getSdkConfig().csjRewardVideo.length > 0) {
                            posInfo = AdManager.getInstance().getSdkConfig().csjRewardVideo[0];
                        }
                        break;
                    case 2:
                        if (AdManager.getInstance().getSdkConfig().csjInterstitial != null
                                && AdManager.getInstance().getSdkConfig().csjInterstitial.length > 0) {
                            posInfo = AdManager.getInstance().getSdkConfig().csjInterstitial[0];
                        }
                        break;
                    case 3:
                        if (AdManager.getInstance().getSdkConfig().csjSplash != null
                                && AdManager.getInstance().getSdkConfig().csjSplash.length > 0) {
                            posInfo = AdManager.getInstance().getSdkConfig().csjSplash[0];
                        }
                        break;
                    case 4:
                        if (AdManager.getInstance().getSdkConfig().csjBanner != null
                                && AdManager.getInstance().getSdkConfig().csjBanner.length > 0
                        ) {
                            posInfo = AdManager.getInstance().getSdkConfig().csjBanner[0];
                        }
                        break;
                    case 5:
                        if (AdManager.getInstance().getSdkConfig().csjFeed != null
                                && AdManager.getInstance().getSdkConfig().csjFeed.length > 0) {
                            posInfo = AdManager.getInstance().getSdkConfig().csjFeed[0];
                        }
                        break;
                }
                break;
            case gdt:
                switch (type) {
                    case 1:
                        if (AdManager.getInstance().getSdkConfig().gdtRewardVideo != null
                                && AdManager.getInstance().getSdkConfig().gdtRewardVideo.length > 0) {
                            posInfo = AdManager.getInstance().getSdkConfig().gdtRewardVideo[0];
                        }
                        break;
                    case 2:
                        if (AdManager.getInstance().getSdkConfig().gdtInterstitial != null
                                && AdManager.getInstance().getSdkConfig().gdtInterstitial.length > 0) {
                            posInfo = AdManager.getInstance().getSdkConfig().gdtInterstitial[0];
                        }
                        break;
                    case 3:
                        if (AdManager.getInstance().getSdkConfig().gdtSplash != null
                                && AdManager.getInstance().getSdkConfig().gdtSplash.length > 0) {
                            posInfo = AdManager.getInstance().getSdkConfig().gdtSplash[0];
                        }
                        break;
                    case 4:
                        if (AdManager.getInstance().getSdkConfig().gdtBanner != null
                                && AdManager.getInstance().getSdkConfig().gdtBanner.length > 0) {
                            posInfo = AdManager.getInstance().getSdkConfig().gdtBanner[0];
                        }
                        break;
                    case 5:
                        if (AdManager.getInstance().getSdkConfig().gdtFeed != null
                                && AdManager.getInstance().getSdkConfig().gdtFeed.length > 0) {
                            posInfo = AdManager.getInstance().getSdkConfig().gdtFeed[0];
                        }
                        break;
                }
                break;
            case mtg:
                switch (type) {
                    case 1:
                        if (AdManager.getInstance().getSdkConfig().mtgRewardVideo != null
                                && AdManager.getInstance().getSdkConfig().mtgRewardVideo.length > 0) {
                            posInfo = AdManager.getInstance().getSdkConfig().mtgRewardVideo[0];
                        }
                        break;
                    case 4:
                        if (AdManager.getInstance().getSdkConfig().mtgBanner != null
                                && AdManager.getInstance().getSdkConfig().mtgBanner.length > 0) {
                            posInfo = AdManager.getInstance().getSdkConfig().mtgBanner[0];
                        }
                        break;
                    case 2:
                        if (AdManager.getInstance().getSdkConfig().mtgInterstitial != null
                                && AdManager.getInstance().getSdkConfig().mtgInterstitial.length > 0) {
                            posInfo = AdManager.getInstance().getSdkConfig().mtgInterstitial[0];
                        }
                        break;
                }
                break;
            case ks:
                switch (type) {
                    case 1:
                        if (AdManager.getInstance().getSdkConfig().ksRewardVideo != null
                                && AdManager.getInstance().getSdkConfig().ksRewardVideo.length > 0) {
                            posInfo = AdManager.getInstance().getSdkConfig().ksRewardVideo[0];
                        }
                        break;
                    case 2:
                        if (AdManager.getInstance().getSdkConfig().ksInterstitial != null
                                && AdManager.getInstance().getSdkConfig().ksInterstitial.length > 0) {
                            posInfo = AdManager.getInstance().getSdkConfig().ksInterstitial[0];
                        }
                        break;
                }
                break;
        }
        return posInfo;
    }

    /**
     * Returns the stored list itself, so a caller's changes reach the defaults kept here. An
     * unknown type, or a call before setupAdapters, gives a new empty list.
     */
    public List<Platform> getPlatforms(int adType) {
        if (platformListByPos != null
                && platformListByPos.containsKey(adType)) {
            return platformListByPos.get(adType);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Given to the csj, gdt and mtg adapters in setupAdapters; the ks adapter is built without it.
     */
    public interface BannerCallback {
        void onStateChange(boolean isFeed);

        void resetShowTime(boolean isFeed);
    }

    /**
     * onStateChange only forwards to resetShowTime. Resetting countAdShowTime restarts the
     * visible-time total that hideBanner and hideFeed compare with impression_time_limit. When no
     * banner or feed is current, nothing happens.
     */
    private BannerCallback bannerCallback = new BannerCallback() {
        @Override
        public void onStateChange(boolean isFeed) {
            resetShowTime(isFeed);
        }

        @Override
        public void resetShowTime(boolean isFeed) {
            if (isFeed) {
                if (currentFeed != null) {
                    currentFeed.countAdShowTime = 0;
                }
            } else {
                if (currentBanner != null) {
                    currentBanner.countAdShowTime = 0;
                }
            }
        }
    };

    /**
     * Order inside matters. sdkConfig is stored first because findPosInfo reads it, the adapters
     * are built before enabledPlatforms is worked out, and buildPlatformLists and createContainers
     * run last so they see the final adapters. Calling it again rebuilds the adapters and replaces
     * the per-type lists, but it keeps the round-robin indexes in platformIndexByPos.
     */
    public void setupAdapters(Context activity, UnionSdkUtils.Builder sdkConfig) {

        this.sdkConfig=sdkConfig;
        // An adapter is built only when its app id is non-empty. gdt is built before the size
        // scaling and csj after it.
        if (!TextUtils.isEmpty(sdkConfig.gdtAppId)) {
            gdtAdapter = new TencentAdController(activity, sdkConfig.gdtAppId,bannerCallback);
        }
        // Scales the design size to the screen: mode 1 by width, mode 2 by height. Any other mode
        // leaves ratio 0 and the size 0. Example: a 1080 px wide screen with design width 720
        // gives ratio 1.5, so a width of 600 becomes 900. feedSize fills feedWidth and
        // feedHeight, the size requestAd passes to feed loads.
        if (sdkConfig.feedSize != null){
            float ratio = 0;
            if (sdkConfig.feedSize.mode == 1) {
                if (sdkConfig.feedSize != null) {
                    DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                    ratio = 1f * displayMetrics.widthPixels / sdkConfig.feedSize.designResolutionWidth;
                }
            } else if (sdkConfig.feedSize.mode == 2) {
                if (sdkConfig.feedSize != null) {
                    DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                    ratio = 1f * displayMetrics.heightPixels / sdkConfig.feedSize.designResolutionHeight;
                }
            }
            feedWidth = sdkConfig.feedSize.width * ratio;
            feedHeight = sdkConfig.feedSize.height * ratio;
        }
        // bannerSize fills bannerWidth and bannerHeight, the values getBannerWidth and
        // getBannerHeight return.
        if (sdkConfig.bannerSize != null){
            float ratio = 0;
            if (sdkConfig.bannerSize.mode == 1) {
                if (sdkConfig.bannerSize != null) {
                    DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                    ratio = 1f * displayMetrics.widthPixels / sdkConfig.bannerSize.designResolutionWidth;
                }
            } else if (sdkConfig.bannerSize.mode == 2) {
                if (sdkConfig.bannerSize != null) {
                    DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                    ratio = 1f * displayMetrics.heightPixels / sdkConfig.bannerSize.designResolutionHeight;
                }
            }
            bannerWidth = sdkConfig.bannerSize.width * ratio;
            bannerHeight = sdkConfig.bannerSize.height * ratio;
        }

        // csjFeed[0] sets the feed size only when feedSize is null and that entry has positive
        // width and height. It scales the same way as feedSize, so a mode other than 1 or 2 yields
        // 0 by 0.
        if (!TextUtils.isEmpty(sdkConfig.csjAppId)) {
            csjAdapter = new CsjAdController(activity, sdkConfig.csjAppId, sdkConfig.csjAppName,bannerCallback);
            if (sdkConfig.feedSize == null && sdkConfig.csjFeed != null && sdkConfig.csjFeed.length > 0
                    && sdkConfig.csjFeed[0].width >0 && sdkConfig.csjFeed[0].height > 0 ){
                float  ratio = 0;
                if (sdkConfig.csjFeed[0].mode == 1) {
                    DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                    ratio = 1f * displayMetrics.widthPixels / sdkConfig.csjFeed[0].designResolutionWidth;
                } else if (sdkConfig.csjFeed[0].mode == 2) {
                    DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                    ratio = 1f * displayMetrics.heightPixels / sdkConfig.csjFeed[0].designResolutionHeight;
                }
                feedWidth = sdkConfig.csjFeed[0].width* ratio;
                feedHeight = sdkConfig.csjFeed[0].height* ratio;
            }
        }

        // mtg needs both its app id and its key, and ks both its app id and its name; ks gets no
        // bannerCallback.
        if (!TextUtils.isEmpty(sdkConfig.mtgAppId) && !TextUtils.isEmpty(sdkConfig.mtgAppKey)) {
            mtgAdapter = new MintegralAdController(activity, sdkConfig.mtgAppId, sdkConfig.mtgAppKey,bannerCallback);
        }
        if (!TextUtils.isEmpty(sdkConfig.ksAppId) && !TextUtils.isEmpty(sdkConfig.ksAppName)) {
            ksAdapter = new KuaishouAdController(activity, sdkConfig.ksAppId, sdkConfig.ksAppName);
        }

        // A platform is enabled only when all its per-type arrays are non-null; they may still be
        // empty. csj and gdt need all five arrays plus an app id, mtg needs its three plus an app
        // id, and ks needs only its two arrays, not an app id.
        List<AdController.AdPlatform> tempPlatforms = new ArrayList<>();

        if (!TextUtils.isEmpty(sdkConfig.csjAppId)
                && sdkConfig.csjFeed != null
                && sdkConfig.csjInterstitial != null
                && sdkConfig.csjRewardVideo != null
                && sdkConfig.csjSplash != null
                && sdkConfig.csjBanner != null) {
            tempPlatforms.add(AdController.AdPlatform.csj);
        }
        if (!TextUtils.isEmpty(sdkConfig.gdtAppId)
                && sdkConfig.gdtBanner != null
                && sdkConfig.gdtInterstitial != null
                && sdkConfig.gdtSplash != null
                && sdkConfig.gdtRewardVideo != null
                && sdkConfig.gdtFeed != null) {
            tempPlatforms.add(AdController.AdPlatform.gdt);
        }
        if (!TextUtils.isEmpty(sdkConfig.mtgAppId)
                && sdkConfig.mtgBanner != null
                && sdkConfig.mtgRewardVideo != null
                && sdkConfig.mtgInterstitial != null) {
            tempPlatforms.add(AdController.AdPlatform.mtg);
        }
        if (sdkConfig.ksRewardVideo != null && sdkConfig.ksInterstitial != null) {
            tempPlatforms.add(AdController.AdPlatform.ks);
        }
        enabledPlatforms = tempPlatforms.toArray(new AdController.AdPlatform[tempPlatforms.size()]);
        buildPlatformLists();
        createContainers();
    }
    /**
     * pause广告SDK的view
     */
    public void pauseAdapters() {
        // Removes the views of each adapter that was built. csj, gdt and mtg are reached through
        // BaseAdView and ks through its own class. No selection state here is reset.
        if (csjAdapter != null) {
            ((BaseAdView)csjAdapter).removeViews();
        }
        if (gdtAdapter != null) {
            ((BaseAdView)gdtAdapter).removeViews();
        }
        if (mtgAdapter != null) {
            ((BaseAdView)mtgAdapter).removeViews();
        }
        if (ksAdapter != null) {
            ((KuaishouAdController)ksAdapter).removeViews();
        }
    }

    /**
     * Runs at the end of setupAdapters, after every adapter that will exist has been built; null
     * adapters are skipped.
     */
    private void createContainers() {
        if (csjAdapter != null) {
            ((BaseAdView) csjAdapter).createContainers();
        }
        if (gdtAdapter != null) {
            ((BaseAdView) gdtAdapter).createContainers();
        }
        if (mtgAdapter != null) {
            ((BaseAdView) mtgAdapter).createContainers();
        }
        if (ksAdapter != null) {
            ((KuaishouAdController) ksAdapter).createContainers();
        }

    }

    /**
     * Loads a banner, it does not show one, through the adapter for type at the platform's
     * basePrice. Nothing happens when posType is not the banner code, when the adapter is missing,
     * or when the type is ks or unknown.
     */
    public void showBanner(int type, int posType, Platform platform, AdLoadCallback loadCallback) {
        if (posType == AdController.AdType.banner.getValue()) {
            if (type == AdController.AdPlatform.csj.getValue() && csjAdapter != null) {
                ((CsjAdController) csjAdapter).loadBanner(platform, loadCallback, platform.basePrice);//广告价格
            } else if (type == AdController.AdPlatform.gdt.getValue() && gdtAdapter != null) {
                ((TencentAdController) gdtAdapter).loadBanner(platform, loadCallback, platform.basePrice);
            } else if (type == AdController.AdPlatform.mtg.getValue() && mtgAdapter != null) {
                ((MintegralAdController) mtgAdapter).loadBanner(platform, loadCallback,platform.basePrice);
            }
        }
    }

    /**
     * Dispatches a load by platform value and ad type code: 1 reward video, 2 interstitial, 3
     * splash, 5 feed. A missing adapter or an unrouted pair does nothing and never calls
     * loadCallback. Type 4 goes through showBanner instead, mtg has no feed route, and ks has only
     * 1 and 2. Feed loads use the scaled feedWidth and feedHeight.
     */
    public void requestAd(int type, int adType, Platform platform, AdLoadCallback loadCallback, int basePrice) {
        if (type == AdController.AdPlatform.csj.getValue()) {
            if (csjAdapter == null) {
                return;
            }
            switch (adType) {//穿山甲的信息流用Feed
                case 1:
                    csjAdapter.loadRewardVideo(platform, loadCallback, basePrice);
                    break;
                case 2:
                    csjAdapter.loadInterstitial(platform, loadCallback, basePrice);
                    break;
                case 3:
                    ((CsjAdController) csjAdapter).loadSplash(platform, loadCallback, basePrice);
                    break;
                // The csj feed load takes two more size arguments than the gdt one, and both are
                // passed as 0.
                case 5:
                    ((CsjAdController) csjAdapter).loadFeed(platform,feedWidth,feedHeight, 0, 0, loadCallback, basePrice);
                    break;
            }
        } else if (type == AdController.AdPlatform.gdt.getValue()) {
            if (gdtAdapter == null) {
                return;
            }
            switch (adType) {
                case 1:
                    gdtAdapter.loadRewardVideo(platform, loadCallback, basePrice);
                    break;
                case 2:
                    gdtAdapter.loadInterstitial(platform, loadCallback, basePrice);
                    break;
                case 3:
                    ((TencentAdController) gdtAdapter).loadSplash(platform, loadCallback, basePrice);
                    break;
                case 5:
                    ((TencentAdController) gdtAdapter).loadFeed(platform, feedWidth, feedHeight, loadCallback, basePrice);

                    break;
            }
        } else if (type == AdController.AdPlatform.mtg.getValue()) {
            if (mtgAdapter == null) {
                return;
            }
            switch (adType) {
                case 1:
                    mtgAdapter.loadRewardVideo(platform, loadCallback, basePrice);
                    break;
                case 2:
                    mtgAdapter.loadInterstitial(platform, loadCallback, basePrice);
                    break;
                case 3:
                    ((MintegralAdController) mtgAdapter).loadSplash(loadCallback,platform,basePrice);

                    break;
            }
        } else if (type == AdController.AdPlatform.ks.getValue()) {
            if (ksAdapter == null) {
                return;
            }
            switch (adType) {
                case 1:
                    ksAdapter.loadRewardVideo(platform, loadCallback, basePrice);
                    break;
                case 2:
                    ksAdapter.loadInterstitial(platform, loadCallback, basePrice);
                    break;
            }
        }
    }

    /**
     * Linear search by id. It returns null when plans is null or empty or has no match, and that
     * keeps the position out of posInfoMap.
     */
    private Plan findPlan(int planId) {
        if (plans != null && plans.size() > 0) {
            for (Plan plan : plans) {
                if (plan.id == planId) {
                    return plan;
                }
            }
        }
        return null;
    }
    /**
     * 计算优先级
     */
    private Platform selectPlatform(long placement, int adType) {
        if (posInfoMap.containsKey(placement)) {
            Game.PosInfo posInfo = posInfoMap.get(placement);
            int cachedCount = 0;
            Platform selectedPlatform = null;
            for (List<Platform> platforms : posInfo.hierarchies) {
                // Waterfall: hierarchies, and the sortInt order inside each, are walked in order
                // and the first qualifying platform wins. A platform qualifies only while its
                // adShowCount is 0 and its last show did not fail. Splash needs no cached ad,
                // banner needs a cached ad and a failCount under 3, and the other types need a
                // cached ad. A platform skipped because its last show failed has the flag cleared,
                // so it sits out one selection.
                if (posInfo.planType == 1) {//瀑布流
                    for (Platform platform : platforms) {
                        int priority = getPriority(platform);
                        cachedCount += priority;
                        if (platform.adShowCount == 0){
                            if (selectedPlatform == null && !platform.lastShowFail){
                                if (!platform.lastShowFail){
                                    if (posInfo.posType == AdController.AdType.splash.getValue()) {
                                        selectedPlatform = platform;
                                    } else if (posInfo.posType == AdController.AdType.banner.getValue()) {
                                        if ((priority > 0)) {
                                            if (platform.failCount < 3) {
                                                selectedPlatform = platform;
                                            }
                                        }
                                    } else {
                                        if (priority > 0) {
                                            selectedPlatform = platform;
                                        }
                                    }
                                }
                            }else{
                                if (platform.lastShowFail) {
                                    platform.lastShowFail = false;
                                }
                            }
                        }

                    }

                } else if (posInfo.planType == 2) {//顺序平均
                    // Sequential average. This level is first filtered into loadList, and then one
                    // entry is picked from it. A platform enters loadList only while nothing is
                    // selected yet and its last show did not fail. Splash needs no cached ad,
                    // banner needs one and a failCount under 3, and other types need one.
                    // Platforms left out get lastTime 0.
                    List<Platform> loadList = new ArrayList<>();//后面轮询用的
                    for (Platform platform : platforms) {
                        int priority = getPriority(platform);
                        cachedCount += priority;
                        if (selectedPlatform == null && !platform.lastShowFail) {
                            if (posInfo.posType == AdController.AdType.splash.getValue()) {

                                loadList.add(platform);
                            } else if (posInfo.posType == AdController.AdType.banner.getValue()) {
                                if (priority > 0 && platform.failCount < 3) {
                                    loadList.add(platform);
                                } else {
                                    platform.lastTime = 0;
                                }
                            } else {
                                if (priority > 0) {
                                    loadList.add(platform);
                                } else {
                                    platform.lastTime = 0;
                                }
                            }
                        } else {
                            // Reached for a platform whose last show failed, or for every platform
                            // once an earlier level has made a pick. The fail flag is cleared, so
                            // the platform competes again at the next selection.
                            if (platform.lastShowFail) {
                                platform.lastShowFail = false;
                            }
                            platform.lastTime = 0;
                        }
                    }
                    if (platforms.size() > 0 && loadList.size() > 0) {//这个是顺序平均
                        // Picks the first loadList entry that is not held back. An entry is held
                        // back when basePrice is not 1 and either fewer than repellingTime whole
                        // seconds have passed since lastTime, or its adShowCount is non-zero and
                        // has reached limit. Example: repellingTime 30 and lastTime at uptime
                        // 100000 ms. At 120000 ms, 20 ≤ 30 holds it back; at 140000 ms, 40 > 30
                        // lets it through.
                        for (Platform platform : loadList) {
                            if (selectedPlatform == null){
                                if (   platform.basePrice !=1
                                        && ((int) ((SystemClock.uptimeMillis() - platform.lastTime)  / 1000) <= platform.repellingTime
                                        || ((platform.adShowCount != 0 && (platform.adShowCount >= platform.limit)))
                                )
                        ) {
                                    // Held-back entries, like the entries after the pick, get
                                    // lastTime 0. With lastTime 0 the elapsed time is the whole
                                    // uptime, so at the next selection the repelling check holds
                                    // such an entry back only if the uptime itself is within
                                    // repellingTime seconds.
                                    platform.lastTime = 0;
                                }else{
                                    selectedPlatform = platform;
                                }
                            }else{//未被选中的重置lastTime
                                platform.lastTime = 0;
                            }
                        }
                        //为null时强制选中第一个
                        if (selectedPlatform == null){
                            // A non-empty loadList therefore always yields a pick, even when every
                            // entry is held back; only an empty loadList leaves this level without
                            // one.
                            selectedPlatform = loadList.get(0);
                        }
                    }
                }
            }
            // Reported once per call, after all levels are walked and before the result is
            // returned.
            new EventReport.Builder("ad_cache_number").put("Placement" , getPlacementName(posInfo.posType) + "_" +cachedCount).build().report();
            if (selectedPlatform != null) {//选中某一个平台
                if (posInfo.planType == 1) {//瀑布流
                    LogUtil.log("which platform", "层级:" + selectedPlatform.hierarchy + ",名字:" + selectedPlatform.name + ",顺序:" + selectedPlatform.sortInt+ ",广告ID:" +selectedPlatform.posId + ",广告位名称:" +selectedPlatform.posName);
                } else {//顺序平均
                    LogUtil.log("which platform", "层级:" + selectedPlatform.hierarchy + ",名字:" + selectedPlatform.name + ",展示次数:" + selectedPlatform.adShowCount + ",广告ID:" +selectedPlatform.posId + ",广告位名称:" +selectedPlatform.posName);
                }
                // Cleared on selection. A successful show (banner, feed, splash) or a close
                // (reward video, interstitial) sets it again, which starts the next repelling
                // window.
                selectedPlatform.lastTime = 0;
                return selectedPlatform;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 找出2组平台类型的交集
     */
    private AdController.AdPlatform[] intersectPlatforms(AdController.AdPlatform[] platforms, AdController.AdPlatform[] enabledPlatforms) {
        List<AdController.AdPlatform> supportedPlatforms = new LinkedList<>();
        List<AdController.AdPlatform> intersectedPlatforms = new LinkedList<>();
        for (AdController.AdPlatform platform : platforms) {
            if (!supportedPlatforms.contains(platform)) {
                supportedPlatforms.add(platform);
            }
        }
        for (AdController.AdPlatform platform : enabledPlatforms) {
            if (supportedPlatforms.contains(platform)) {
                intersectedPlatforms.add(platform);
            }
        }
        return intersectedPlatforms.toArray(new AdController.AdPlatform[intersectedPlatforms.size()]);
    }

    /**
     * 请求备选优先级
     */
    private Platform nextDefaultPlatform(int type) {
        AdController.AdPlatform[] platforms;
        if (adPlatformsByPos != null && adPlatformsByPos.containsKey(type)) {
            platforms = adPlatformsByPos.get(type);
        } else {
            // Used when adPlatformsByPos has no entry for the type. platformListByPos is filled
            // alongside it, so it has no entry either, and this call moves the index but returns
            // null.
            platforms = new AdController.AdPlatform[]{AdController.AdPlatform.csj, AdController.AdPlatform.gdt, AdController.AdPlatform.mtg};
            if (type == AdController.AdType.splash.getValue()) {
                platforms = new AdController.AdPlatform[]{AdController.AdPlatform.csj, AdController.AdPlatform.gdt};
            } else if (type == AdController.AdType.feed.getValue()) {
                platforms = new AdController.AdPlatform[]{AdController.AdPlatform.csj, AdController.AdPlatform.gdt};
            }

            if (type == AdController.AdType.rewardVideo.getValue() || type == AdController.AdType.interstitial.getValue()) {
                platforms = new AdController.AdPlatform[]{AdController.AdPlatform.csj, AdController.AdPlatform.gdt, AdController.AdPlatform.mtg, AdController.AdPlatform.ks};
            }
            if (enabledPlatforms != null && enabledPlatforms.length > 0) {
                platforms = intersectPlatforms(platforms, enabledPlatforms);//取交集
            }
        }
        int current = 0;
        if (platformIndexByPos.containsKey(type)) {
            if ((platformIndexByPos.get(type) + 1) < platforms.length) {
                current = platformIndexByPos.get(type) + 1;
            }
        }
        platformIndexByPos.put(type, current);
        if (platformListByPos != null && platformListByPos.containsKey(type) && current < platformListByPos.get(type).size()) {
            try {
                LogUtil.log(TAG, "默认.." + ",广告类型:" + getPlacementName(type) + ",广告位名称:" + platformListByPos.get(type).get(current).posName);
            } catch(Exception e) {
                e.printStackTrace();
            }
            return platformListByPos.get(type).get(current);
        } else {
            return null;
        }
    }

    /**
     * 优先级
     */
    public int getPriority(Platform platform) {
        if (platform.type == AdController.AdPlatform.csj.getValue() && csjAdapter != null) {
            return csjAdapter.getQueueSize(platform.posId);
        } else if (platform.type == AdController.AdPlatform.gdt.getValue() && gdtAdapter != null) {
            return gdtAdapter.getQueueSize(platform.posId);
        } else if (platform.type == AdController.AdPlatform.mtg.getValue() && mtgAdapter != null) {
            return mtgAdapter.getQueueSize(platform.posId);
        } else if (platform.type == AdController.AdPlatform.ks.getValue() && ksAdapter != null) {
            return ksAdapter.getQueueSize(platform.posId);
        } else {
            return 0;
        }
    }

    /**
     * Starts at most one banner request per placement: a second call while its timeout is pending
     * returns at once. The timeout runs after LONG_TIMEOUT on the handler thread, frees the
     * placement and shows no toast; a successful show or hideBanner removes it earlier.
     */
    public void requestBanner(final long placement) {
        if (pendingTasks.containsKey(placement)) {
            return;
        }
        new EventReport.Builder("ad_request_all").put("AdType", "banner").build().report();

        final AdTimeoutTask timeout = new AdTimeoutTask(getPlacementName(AdController.AdType.banner.getValue())) {
            @Override
            public void onTimeout() {
                super.onTimeout();
                pendingTasks.remove(placement);
            }

            @Override
            protected boolean shouldShowToast() {
                return false;
            }
        };
        pendingTasks.put(placement, timeout);
        handler.postDelayed(timeout, LONG_TIMEOUT);
        // startTime is taken after the timeout is posted. It is passed to the ad_cache_check
        // duration and to the show timer.
        checkBannerCache(placement, SystemClock.uptimeMillis(), timeout);
    }

    /**
     * Also re-entered from showBannerAd after an mtg or gdt show fails, with the same timeout, so
     * retries stop once it has run. A selected platform is shown on the current thread. Otherwise
     * the position's loader, or a temporary one with no PosInfo for an unknown placement, loads
     * its first platform, and the show is posted to the main handler only if the timeout has not
     * run.
     */
    private void checkBannerCache(final long placement, final long startTime, final AdTimeoutTask timeout) {
        if (timeout.hasRun) {
            return;
        }
        final Platform platform = selectPlatform(placement, AdController.AdType.banner.getValue());
        long delta = SystemClock.uptimeMillis() - startTime;
        new EventReport.Builder("ad_cache_check").put("Placement", getPlacementName(AdController.AdType.banner.getValue())).setDuration(delta).build().report();
        if (platform == null) {//没找到合适的广告
            WaterfallLoader cache;
            if (adCaches != null && adCaches.containsKey(placement)) {
                cache = adCaches.get(placement);
            } else {
                cache = new WaterfallLoader(AdController.AdType.banner.getValue(), null);
            }
            cache.loadFirstPlatform(new WaterfallLoader.LoadListener() {
                @Override
                public void onLoaded(final Platform platform) {
                    if (!timeout.hasRun) {
                        UnionSdkUtils.getInstance().getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                showBannerAd(platform, timeout, startTime, placement);
                            }
                        });
                    }
                }
            });
        } else {
            showBannerAd(platform, timeout, startTime, placement);
        }
    }

    /**
     * currentBanner is set before anything is shown, so hideBanner and bannerCallback act on this
     * platform. The csj, gdt and mtg banners are all hidden first, so the new banner replaces the
     * old one. Nothing is shown once the timeout has run.
     */
    private void showBannerAd(final Platform platform, final AdTimeoutTask timeout, long startTime, final long placement) {
        currentBanner = platform;//保存下现在播放的banner广告对象
        AdShowTimer timer = new AdShowTimer(getPlacementName(AdController.AdType.banner.getValue()), startTime) {
            @Override
            public void onAdShow(String adm, String pid) {
                super.onAdShow(adm, pid);
                platform.adShowCount++;
                platform.lastTime = SystemClock.uptimeMillis();
                platform.failCount = 0;
                handler.removeCallbacks(timeout);
                pendingTasks.remove(placement);
            }

            @Override
            public void onAdShowFail(String adm, String pid) {
                platform.lastShowFail = true;
                platform.failCount++;
                if (platform.type == AdController.AdPlatform.mtg.getValue() || platform.type == AdController.AdPlatform.gdt.getValue()) {
                    //查找下一个广告
                    checkBannerCache(placement, SystemClock.uptimeMillis(), timeout);
                }
            }

            @Override
            public void onAdClose(String adm, String pid) {
            }
        };
        if (csjAdapter != null) {
            csjAdapter.hideBanner();
        }
        if (gdtAdapter != null) {
            gdtAdapter.hideBanner();
        }
        if (mtgAdapter != null) {
            mtgAdapter.hideBanner();
        }
        if (!timeout.hasRun) {
            timer.start();
            if (platform.type == AdController.AdPlatform.csj.getValue() && csjAdapter != null) {
                csjAdapter.showBanner(timer, platform.posId,platform.posName);
            } else if (platform.type == AdController.AdPlatform.gdt.getValue() && gdtAdapter != null) {
                gdtAdapter.showBanner(timer, platform.posId,platform.posName);
            } else if (platform.type == AdController.AdPlatform.mtg.getValue() && mtgAdapter != null) {
                mtgAdapter.showBanner(timer, platform.posId,platform.posName);
            }
        }
    }

    /**
     * Same guard and flow as requestBanner with LONG_TIMEOUT; a timeout here also posts
     * SPLASH_FAILED.
     */
    public void requestSplash(final long placement) {
        if (pendingTasks.containsKey(placement)) {
            return;
        }
        new EventReport.Builder("ad_request_all").put("AdType", "开屏").build().report();
        final AdTimeoutTask timeout = new AdTimeoutTask(getPlacementName(AdController.AdType.splash.getValue())) {
            @Override
            public void onTimeout() {
                super.onTimeout();
                pendingTasks.remove(placement);
                Utils.sendEvent(AdPlayEvent.SPLASH_FAILED);
            }

            @Override
            protected boolean shouldShowToast() {
                return false;
            }
        };
        pendingTasks.put(placement, timeout);

        handler.postDelayed(timeout, LONG_TIMEOUT);
        checkSplashCache(placement, SystemClock.uptimeMillis(), timeout);
    }



    /**
     * When re-entered after the timeout has run, it only reports ad_fail, and the suffix is always
     * _1 on that path because hasRun is true. Otherwise selection and the fallback load work as in
     * checkBannerCache.
     */
    private void checkSplashCache(final long placement, final long startTime, final AdTimeoutTask timeout) {
        if (timeout.hasRun) {
            new EventReport.Builder("ad_fail").put("Placement", getPlacementName(AdController.AdType.splash.getValue()) + (timeout.hasRun ? "_1" : "_0")).build().report();
            return;
        }
        final Platform platform = selectPlatform(placement, AdController.AdType.splash.getValue());
        long delta = SystemClock.uptimeMillis() - startTime;
        new EventReport.Builder("ad_cache_check").put("Placement", getPlacementName(AdController.AdType.splash.getValue())).setDuration(delta).build().report();
        if (platform == null) {
            WaterfallLoader cache;
            if (adCaches != null && adCaches.containsKey(placement)) {
                cache = adCaches.get(placement);
            } else {
                cache = new WaterfallLoader(AdController.AdType.splash.getValue(), null);
            }
            cache.loadFirstPlatform(new WaterfallLoader.LoadListener() {
                @Override
                public void onLoaded(final Platform platform) {
                    if (!timeout.hasRun) {
                        UnionSdkUtils.getInstance().getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                showSplashAd(platform, timeout, startTime, placement);
                            }
                        });
                    }
                }
            });
        } else {
            showSplashAd(platform, timeout, startTime, placement);
        }
    }

    private void showSplashAd(final Platform platform, final AdTimeoutTask timeout, long startTime, final long placement) {
        final AdShowTimer timer = new AdShowTimer(getPlacementName(AdController.AdType.splash.getValue()), startTime) {
            @Override
            public void onAdShow(String adm, String pid) {
                super.onAdShow(adm, pid);
                // Removing the callback here keeps the timeout from posting SPLASH_FAILED after a
                // successful show.
                handler.removeCallbacks(timeout);
                pendingTasks.remove(placement);
                platform.adShowCount++;
                platform.lastTime = SystemClock.uptimeMillis();
            }

            @Override
            public void onAdShowFail(String adm, String pid) {
                super.onAdShowFail(adm, pid);
                platform.lastShowFail = true;
                if (!platform.defaultStrategy) {

                    if (posInfoMap != null && posInfoMap.containsKey(placement)) {
                        posInfoMap.get(placement).failCount++;
                        if (posInfoMap.get(placement).failCount < 5) {
                            checkSplashCache(placement, SystemClock.uptimeMillis(), timeout);
                        } else {
                            Utils.sendEvent(AdPlayEvent.SPLASH_FAILED);
                            handler.removeCallbacks(timeout);
                            pendingTasks.remove(placement);
                            new EventReport.Builder("ad_fail").put("Placement", getPlacementName(AdController.AdType.splash.getValue()) + (timeout.hasRun ? "_1" : "_0")).build().report();
                        }
                    }

                } else {
                    Utils.sendEvent(AdPlayEvent.SPLASH_FAILED);
                    handler.removeCallbacks(timeout);
                    pendingTasks.remove(placement);
                    new EventReport.Builder("ad_fail").put("Placement", getPlacementName(AdController.AdType.splash.getValue()) + (timeout.hasRun ? "_1" : "_0")).build().report();
                }
            }

            @Override
            public void onAdClose(String adm, String pid) {
            }
        };
        // Shows a queued splash at once; else requests a fresh splash load and shows it from
        // onLoaded, unless the timeout has fired by then. A failed load is ignored here, leaving
        // the timeout to end the request.
        if (getPriority(platform) > 0) {
            if (!timeout.hasRun) {
                showPlatform(timer, platform);
            }
        } else {
            final AdLoadCallback loadCallback = new AdLoadCallback() {
                @Override
                public void onLoadSuccess(Platform platform, boolean canShow) {
                    if (!timeout.hasRun) {
                        showPlatform(timer, platform);
                    }

                }

                @Override
                public void reload() {

                }

                @Override
                public void onLoadFailed(Platform platform) {
                }
            };
            requestAd(platform.type, AdController.AdType.splash.getValue(), platform, loadCallback, platform.basePrice);
        }

    }

    /**
     * Starts the timer right before handing it to the adapter's showSplash. ks has no splash route
     * here, so a ks platform shows nothing and the timeout ends the request.
     */
    private void showPlatform(AdShowTimer timer, Platform platform) {
        timer.start();
        if (platform.type == AdController.AdPlatform.csj.getValue() && csjAdapter != null) {
            csjAdapter.showSplash(timer, platform.posId,platform.posName);
        } else if (platform.type == AdController.AdPlatform.gdt.getValue() && gdtAdapter != null) {
            gdtAdapter.showSplash(timer, platform.posId,platform.posName);
        } else if (platform.type == AdController.AdPlatform.mtg.getValue() && mtgAdapter != null) {
            mtgAdapter.showSplash(timer, platform.posId,platform.posName);
        }
    }

    /**
     * Uses SHORT_TIMEOUT; a timeout resets PlayTimer and posts REWARD_VIDEO_FAILED. PlayTimer is
     * unpaused first, and the position's failCount is zeroed, so each request gets up to five show
     * attempts.
     */
    public void requestRewardVideo(final long placement) {
        if (pendingTasks.containsKey(placement)) {
            return;
        }
        PlayTimer.getInstance().setPaused(false);
        new EventReport.Builder("ad_request_all").put("AdType", "激励视频").build().report();

        final AdTimeoutTask timeout = new AdTimeoutTask(getPlacementName(AdController.AdType.rewardVideo.getValue())) {
            @Override
            public void onTimeout() {
                super.onTimeout();
                pendingTasks.remove(placement);
                PlayTimer.getInstance().reset();
                Utils.sendEvent(AdPlayEvent.REWARD_VIDEO_FAILED);
            }
        };
        pendingTasks.put(placement, timeout);
        handler.postDelayed(timeout, SHORT_TIMEOUT);

        if (posInfoMap != null && posInfoMap.containsKey(placement)) {
            posInfoMap.get(placement).failCount = 0;
        }

        checkRewardCache(placement, SystemClock.uptimeMillis(), timeout);
    }

    /**
     * Works like checkSplashCache, except that the fallback load posts the show without checking
     * the timeout; showRewardVideo makes that check itself.
     */
    private void checkRewardCache(final long placement, final long startTime, final AdTimeoutTask timeout) {
        if (timeout.hasRun) {
            new EventReport.Builder("ad_fail").put("Placement", getPlacementName(AdController.AdType.rewardVideo.getValue()) + (timeout.hasRun ? "_1" : "_0")).build().report();
            return;
        }
        final Platform platform = selectPlatform(placement, AdController.AdType.rewardVideo.getValue());
        long delta = SystemClock.uptimeMillis() - startTime;
        new EventReport.Builder("ad_cache_check").put("Placement", getPlacementName(AdController.AdType.rewardVideo.getValue())).setDuration(delta).build().report();
        if (platform == null) {
            WaterfallLoader cache;
            if (adCaches != null && adCaches.containsKey(placement)) {
                cache = adCaches.get(placement);
            } else {
                cache = new WaterfallLoader(AdController.AdType.rewardVideo.getValue(), null);
            }
            cache.loadFirstPlatform(new WaterfallLoader.LoadListener() {
                @Override
                public void onLoaded(final Platform platform) {
                    UnionSdkUtils.getInstance().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            showRewardVideo(platform, timeout, startTime, placement);
                        }
                    });
                }
            });
        } else {
            showRewardVideo(platform, timeout, startTime, placement);
        }
    }

    /**
     * setCancelled(true) is set on the timeout just before the show and set back to false by both
     * onAdShow and onAdShowFail.
     */
    private void showRewardVideo(final Platform platform, final AdTimeoutTask timeout, long startTime, final long placement) {
        final AdShowTimer timer = new AdShowTimer(getPlacementName(AdController.AdType.rewardVideo.getValue()), startTime) {
            @Override
            public void onAdShow(String adm, String pid) {
                // Ends the request and asks the position's loader for the next ad, to replace the
                // one just used. lastTime is left for onAdClose to set.
                super.onAdShow(adm, pid);
                timeout.setCancelled(false);
                PlayTimer.getInstance().reset();
                handler.removeCallbacks(timeout);
                pendingTasks.remove(placement);

                platform.adShowCount++;
                if (adCaches.containsKey(placement) && adCaches.get(placement) != null) {
                    adCaches.get(placement).loadNext();
                }
            }

            @Override
            public void onAdShowFail(String adm, String pid) {
                super.onAdShowFail(adm, pid);
                timeout.setCancelled(false);
                platform.lastShowFail = true;

                if (!platform.defaultStrategy) {
                    if (posInfoMap != null && posInfoMap.containsKey(placement)) {
                        posInfoMap.get(placement).failCount++;

                        if (posInfoMap.get(placement).failCount < 5) {
                            checkRewardCache(placement, SystemClock.uptimeMillis(), timeout);
                        } else {
                            PlayTimer.getInstance().reset();
                            Utils.sendEvent(AdPlayEvent.REWARD_VIDEO_FAILED);
                            handler.removeCallbacks(timeout);
                            pendingTasks.remove(placement);
                            new EventReport.Builder("ad_fail").put("Placement", getPlacementName(AdController.AdType.rewardVideo.getValue()) + (timeout.hasRun ? "_1" : "_0")).build().report();
                        }
                    }

                } else {
                    PlayTimer.getInstance().reset();
                    Utils.sendEvent(AdPlayEvent.REWARD_VIDEO_FAILED);
                    handler.removeCallbacks(timeout);
                    pendingTasks.remove(placement);
                    new EventReport.Builder("ad_fail").put("Placement", getPlacementName(AdController.AdType.rewardVideo.getValue()) + (timeout.hasRun ? "_1" : "_0")).build().report();
                }
            }

            @Override
            public void onAdClose(String adm, String pid) {
                // Only the close sets lastTime here, so the repelling window runs from the end of
                // the reward video.
                platform.lastTime = SystemClock.uptimeMillis();
            }
        };
        // Nothing is shown once the timeout has run. ks is routed here, unlike for splash and
        // banner.
        if (!timeout.hasRun) {
            timeout.setCancelled(true);
            timer.start();
            if (platform.type == AdController.AdPlatform.csj.getValue() && csjAdapter != null) {
                csjAdapter.showRewardVideo(timer, platform.posId,platform.posName);
            } else if (platform.type == AdController.AdPlatform.gdt.getValue() && gdtAdapter != null) {
                gdtAdapter.showRewardVideo(timer, platform.posId,platform.posName);
            } else if (platform.type == AdController.AdPlatform.mtg.getValue() && mtgAdapter != null) {
                mtgAdapter.showRewardVideo(timer, platform.posId,platform.posName);
            } else if (platform.type == AdController.AdPlatform.ks.getValue() && ksAdapter != null) {
                ksAdapter.showRewardVideo(timer, platform.posId,platform.posName);
            }
        }

    }

    /**
     * Mirrors requestRewardVideo, with INTERSTITIAL_FAILED as the failure event and the same
     * failCount reset per request.
     */
    public void requestInterstitial(final long placement) {
        if (pendingTasks.containsKey(placement)) {
            return;
        }
        PlayTimer.getInstance().setPaused(false);
        new EventReport.Builder("ad_request_all").put("AdType", "全屏视频").build().report();

        final AdTimeoutTask timeout = new AdTimeoutTask(getPlacementName(AdController.AdType.interstitial.getValue())) {
            @Override
            public void onTimeout() {
                super.onTimeout();
                pendingTasks.remove(placement);
                PlayTimer.getInstance().reset();
                Utils.sendEvent(AdPlayEvent.INTERSTITIAL_FAILED);
            }
        };
        pendingTasks.put(placement, timeout);
        handler.postDelayed(timeout, SHORT_TIMEOUT);

        if (posInfoMap != null && posInfoMap.containsKey(placement)) {
            posInfoMap.get(placement).failCount = 0;
        }

        checkInterstitialCache(placement, SystemClock.uptimeMillis(), timeout);
    }

    /**
     * Mirrors checkRewardCache. It is re-entered from onAdShowFail with the same timeout and a
     * fresh startTime.
     */
    private void checkInterstitialCache(final long placement, final long startTime, final AdTimeoutTask timeout) {
        if (timeout.hasRun) {
            new EventReport.Builder("ad_fail").put("Placement", getPlacementName(AdController.AdType.interstitial.getValue()) + (timeout.hasRun ? "_1" : "_0")).build().report();
            return;
        }
        final Platform platform = selectPlatform(placement, AdController.AdType.interstitial.getValue());
        long delta = SystemClock.uptimeMillis() - startTime;
        new EventReport.Builder("ad_cache_check").put("Placement", getPlacementName(AdController.AdType.interstitial.getValue())).setDuration(delta).build().report();
        if (platform == null) {
            WaterfallLoader cache;
            if (adCaches != null && adCaches.containsKey(placement)) {
                cache = adCaches.get(placement);
            } else {
                cache = new WaterfallLoader(AdController.AdType.interstitial.getValue(), null);
            }
            cache.loadFirstPlatform(new WaterfallLoader.LoadListener() {
                @Override
                public void onLoaded(final Platform platform) {
                    UnionSdkUtils.getInstance().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            showInterstitial(platform, timeout, startTime, placement);
                        }
                    });
                }
            });
        } else {
            showInterstitial(platform, timeout, startTime, placement);
        }
    }

    /**
     * Mirrors showRewardVideo: the same counters, the loadNext refill after a show, the retry
     * limit of 5, and the cancelled flag set around the show.
     */
    private void showInterstitial(final Platform platform, final AdTimeoutTask timeout, long startTime, final long placement) {
        final AdShowTimer timer = new AdShowTimer(getPlacementName(AdController.AdType.interstitial.getValue()), startTime) {
            @Override
            public void onAdShow(String adm, String pid) {
                super.onAdShow(adm, pid);
                timeout.setCancelled(false);
                PlayTimer.getInstance().reset();
                handler.removeCallbacks(timeout);
                pendingTasks.remove(placement);

                platform.adShowCount++;
                if (adCaches.containsKey(placement) && adCaches.get(placement) != null) {
                    adCaches.get(placement).loadNext();
                }
            }

            @Override
            public void onAdShowFail(String adm, String pid) {
                super.onAdShowFail(adm, pid);
                timeout.setCancelled(false);
                platform.lastShowFail = true;

                if (!platform.defaultStrategy) {

                    if (posInfoMap != null && posInfoMap.containsKey(placement)) {
                        posInfoMap.get(placement).failCount++;
                        if (posInfoMap.get(placement).failCount < 5) {
                            checkInterstitialCache(placement, SystemClock.uptimeMillis(), timeout);
                        } else {
                            PlayTimer.getInstance().reset();
                            Utils.sendEvent(AdPlayEvent.INTERSTITIAL_FAILED);
                            handler.removeCallbacks(timeout);
                            pendingTasks.remove(placement);
                            new EventReport.Builder("ad_fail").put("Placement", getPlacementName(AdController.AdType.interstitial.getValue()) + (timeout.hasRun ? "_1" : "_0")).build().report();
                        }
                    }


                } else {
                    PlayTimer.getInstance().reset();
                    Utils.sendEvent(AdPlayEvent.INTERSTITIAL_FAILED);
                    handler.removeCallbacks(timeout);
                    pendingTasks.remove(placement);
                    new EventReport.Builder("ad_fail").put("Placement", getPlacementName(AdController.AdType.interstitial.getValue()) + (timeout.hasRun ? "_1" : "_0")).build().report();
                }
            }

            @Override
            public void onAdClose(String adm, String pid) {
                // Only the close starts the repelling window for an interstitial.
                platform.lastTime = SystemClock.uptimeMillis();
            }
        };
        if (!timeout.hasRun) {
            timer.start();
            timeout.setCancelled(true);
            if (platform.type == AdController.AdPlatform.csj.getValue() && csjAdapter != null) {
                csjAdapter.showInterstitial(timer, platform.posId,platform.posName);
            } else if (platform.type == AdController.AdPlatform.gdt.getValue() && gdtAdapter != null) {
                gdtAdapter.showInterstitial(timer, platform.posId,platform.posName);
            } else if (platform.type == AdController.AdPlatform.mtg.getValue() && mtgAdapter != null) {
                mtgAdapter.showInterstitial(timer, platform.posId,platform.posName);
            } else if (platform.type == AdController.AdPlatform.ks.getValue() && ksAdapter != null) {
                ksAdapter.showInterstitial(timer, platform.posId,platform.posName);
            }
        }
    }

    /**
     * Requests a feed with width and height 0, which go unchanged to the adapter's loadFeed.
     */
    public void requestInfoFlowDefault(long placement) {
        requestInfoFlow(placement, 0, 0);
    }

    /**
     * One request per placement, with SHORT_TIMEOUT and no toast; a timeout posts FEED_FAILED.
     * width and height go unchanged to the adapter's feed call and are separate from the scaled
     * feedWidth and feedHeight that requestAd uses.
     */
    public void requestInfoFlow(final long placement, final int width, final int height) {
        if (pendingTasks.containsKey(placement)) {
            return;
        }
        new EventReport.Builder("ad_request_all").put("AdType", "信息流").build().report();

        final AdTimeoutTask timeout = new AdTimeoutTask(getPlacementName(AdController.AdType.feed.getValue())) {
            @Override
            public void onTimeout() {
                super.onTimeout();
                pendingTasks.remove(placement);
                Utils.sendEvent(AdPlayEvent.FEED_FAILED);
            }

            @Override
            protected boolean shouldShowToast() {
                return false;
            }
        };
        pendingTasks.put(placement, timeout);
        handler.postDelayed(timeout, SHORT_TIMEOUT);
        checkInfoFlowCache(placement, width, height, SystemClock.uptimeMillis(), timeout);
    }

    /**
     * Has no hasRun check of its own and is never re-entered after a failure; showInfoFlow skips
     * the show once the timeout has run.
     */
    private void checkInfoFlowCache(final long placement, final int width, final int height, final long startTime, final AdTimeoutTask timeout) {

        final Platform platform = selectPlatform(placement, AdController.AdType.feed.getValue());
        long delta = SystemClock.uptimeMillis() - startTime;
        new EventReport.Builder("ad_cache_check").put("Placement", getPlacementName(AdController.AdType.feed.getValue())).setDuration(delta).build().report();
        if (platform == null) {
            WaterfallLoader cache;
            if (adCaches != null && adCaches.containsKey(placement)) {
                cache = adCaches.get(placement);
            } else {
                cache = new WaterfallLoader(AdController.AdType.feed.getValue(), null);
            }
            cache.loadFirstPlatform(new WaterfallLoader.LoadListener() {
                @Override
                public void onLoaded(final Platform platform) {
                    UnionSdkUtils.getInstance().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            showInfoFlow(platform, width, height, timeout, startTime, placement);
                        }
                    });
                }
            });
        } else {
            showInfoFlow(platform, width, height, timeout, startTime, placement);
        }
    }

    /**
     * currentFeed is set first, so hideFeed acts on this platform. Floating views of csj and gdt
     * are hidden before the new feed, and only those two platforms can show one. A show failure
     * only flags the platform and does not retry, so the timeout ends the request.
     */
    private void showInfoFlow(final Platform platform, final int width, final int height, final AdTimeoutTask timeout, long startTime, final long placement) {
        currentFeed = platform;
        final AdShowTimer timer = new AdShowTimer(getPlacementName(AdController.AdType.feed.getValue()), startTime) {
            @Override
            public void onAdShow(String adm, String pid) {
                super.onAdShow(adm, pid);
                platform.adShowCount++;
                // hideFeed measures the feed's visible time from this stamp.
                platform.lastTime = SystemClock.uptimeMillis();
                handler.removeCallbacks(timeout);
                pendingTasks.remove(placement);
            }

            @Override
            public void onAdShowFail(String adm, String pid) {
                platform.lastShowFail = true;
            }

            @Override
            public void onAdClose(String adm, String pid) {
            }
        };
        if (csjAdapter != null) {
            csjAdapter.hideFloat();
        }
        if(gdtAdapter != null){
            gdtAdapter.hideFloat();
        }

        if (!timeout.hasRun) {
            timer.start();
            if (platform.type == AdController.AdPlatform.csj.getValue() && csjAdapter != null) {
                csjAdapter.loadFeed(timer, platform.posId, width, height,platform.posName);
            } else if (platform.type == AdController.AdPlatform.gdt.getValue() && gdtAdapter != null) {
                gdtAdapter.loadFeed(timer,  platform.posId, width, height,platform.posName);
            }
        }

    }


    public void hideBanner(long placement) {
        // Decides whether the banner's slot counts as used up. With the default strategy, or when
        // the banner was not shown since selection (lastTime 0), destroyView stays true.
        // Otherwise visible time adds up across hides, and destroyView is true only once the
        // total reaches impression_time_limit seconds. Example: with limit 30, a banner shown
        // 12 s and then 20 s totals 32000 ms, and 32 ≥ 30. destroyView goes to the adapter's
        // closeBanner. When it is true the total is reset and the position's loader preloads the
        // next ad.
        if (currentBanner != null) {
            boolean destroyView = true;
            if (!currentBanner.defaultStrategy) {
                if (currentBanner.lastTime > 0) {
                    long delta = SystemClock.uptimeMillis() - currentBanner.lastTime;
                    new EventReport.Builder("ad_banner_show").put("ID", currentBanner.posName).setDuration(delta).build().report();
                    currentBanner.countAdShowTime += delta <= 0 ? 0 : delta;
                    if ((currentBanner.countAdShowTime / 1000) >= currentBanner.impression_time_limit) {
                        destroyView = true;
                    } else {
                        destroyView = false;
                    }
                }
            }

            if (currentBanner.type == AdController.AdPlatform.csj.getValue()) {
                csjAdapter.closeBanner(currentBanner.posId, currentBanner.posName, destroyView);
            } else if (currentBanner.type == AdController.AdPlatform.gdt.getValue()) {
                gdtAdapter.closeBanner(currentBanner.posId, currentBanner.posName, destroyView);
            } else if (currentBanner.type == AdController.AdPlatform.mtg.getValue()) {
                mtgAdapter.closeBanner(currentBanner.posId, currentBanner.posName, destroyView);
            }
            if (destroyView) {
                bannerCallback.resetShowTime(false);
            }
            if (destroyView) {
                if (adCaches.containsKey(placement) && adCaches.get(placement) != null) {
                    adCaches.get(placement).loadNext();
                }
            }
            // Cleared even when destroyView is false. The time so far stays on the Platform object for
            // its next appearance.
            currentBanner = null;
        }
        // Cancels a pending banner request for the placement. Its timeout is removed, so onTimeout
        // never runs, and requestBanner can start again.
        if (pendingTasks.containsKey(placement)) {
            AdTimeoutTask task = pendingTasks.get(placement);
            if (handler != null) {
                handler.removeCallbacks(task);
            }
            pendingTasks.remove(placement);
        }
    }

    /**
     * Same accounting as hideBanner, applied to the current feed and reported under the same
     * ad_banner_show event with the feed's posName. Here resetShowTime runs before the adapter's
     * hideFeed, and only csj and gdt feeds are hidden.
     */
    public void hideFeed(long placement) {
        if (currentFeed != null) {
            boolean destroyView = true;
            if (!currentFeed.defaultStrategy) {//是否默认播放策略
                if (currentFeed.lastTime > 0) {
                    long delta = SystemClock.uptimeMillis() - currentFeed.lastTime;
                    new EventReport.Builder("ad_banner_show").put("ID", currentFeed.posName).setDuration(delta).build().report();
                    currentFeed.countAdShowTime += delta <= 0 ? 0 : delta;
                    // Integer division drops partial seconds. Example: limit 20, with 15000 ms so
                    // far and 4999 ms more, gives 19999 ms, read as 19, and 19 < 20, so the view
                    // is kept and the time carries over.
                    if ((currentFeed.countAdShowTime / 1000) >= currentFeed.impression_time_limit) {
                        destroyView = true;
                    } else {
                        destroyView = false;
                    }
                }
            }
            if (destroyView) {
                bannerCallback.resetShowTime(true);
            }
            if (currentFeed.type == AdController.AdPlatform.csj.getValue() && csjAdapter != null) {
                csjAdapter.hideFeed(currentFeed.posId, currentFeed.posName, destroyView);
            } else if (currentFeed.type == AdController.AdPlatform.gdt.getValue() && gdtAdapter != null) {
                gdtAdapter.hideFeed(currentFeed.posId, currentFeed.posName, destroyView);
            }

            if (destroyView) {
                if (adCaches.containsKey(placement) && adCaches.get(placement) != null) {
                    adCaches.get(placement).loadNext();
                }
            }
            currentFeed = null;
        }
        // Same cleanup as in hideBanner: the pending feed timeout is removed, so FEED_FAILED is
        // not posted, and the placement can be requested again.
        if (pendingTasks.containsKey(placement)) {
            AdTimeoutTask task = pendingTasks.get(placement);
            if (handler != null) {
                handler.removeCallbacks(task);
            }
            pendingTasks.remove(placement);
        }
    }

    /**
     * Maps ad type codes 1 to 5 to the labels used in logs and EventReport fields. Any other code
     * gives an empty string, which then appears as is in those reports.
     */
    public String getPlacementName(int placement) {
        String placementName = "";
        switch (placement) {
            case 1:
                placementName = "激励视频";
                break;
            case 2:
                placementName = "全屏视频";
                break;
            case 3:
                placementName = "开屏";
                break;
            case 4:
                placementName = "Banner";
                break;
            case 5:
                placementName = "信息流";
                break;
        }
        return placementName;
    }

    /**
     * A plain Handler on the given looper. init gives it the HandlerThread's looper, so timeout
     * tasks, and the pendingTasks edits in their onTimeout, run on that thread rather than on the
     * thread that made the request.
     */
    class AdHandler extends Handler {
        public AdHandler(Looper looper) {
            super(looper);
        }
    }
}
