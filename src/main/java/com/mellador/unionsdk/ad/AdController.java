/*
 * Picks which ad network serves each banner, splash, interstitial or reward-video request and
 * forwards the call to that network's loader. init() builds one shared instance whose constructor
 * starts a worker thread that fetches the game config and plan list, caching each in Prefs and
 * falling back to the cache. The parsed result comes back on the main thread through
 * configCallback, which builds the loaders and the per-type rotation state used by pickPlatform
 * and pickFallbackPlatform. When the game's multiPos is 1, setup and the delayed show methods go
 * to AdManager instead. Until the config has been applied the loaders are null, so show calls only
 * advance the fallback alternation.
 */
package com.mellador.unionsdk.ad;

import android.content.Context;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mellador.unionsdk.UnionSdkUtils;
import com.mellador.unionsdk.interfaces.AdLoader;
import com.mellador.unionsdk.model.Game;
import com.mellador.unionsdk.model.Plan;
import com.mellador.unionsdk.model.Platform;
import com.mellador.unionsdk.utils.AdPlayEvent;
import com.mellador.unionsdk.utils.LogUtil;
import com.mellador.unionsdk.utils.NetCache;
import com.mellador.unionsdk.utils.Prefs;
import com.mellador.unionsdk.utils.Utils;
import com.mellador.unionsdk.utils.WorkHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 广告
 */
public class AdController {

    private static String TAG = AdController.class.getName();
    /**
     * Set once by init and cleared by release, so getInstance returns null before the first init
     * and after release.
     */
    private static AdController instance;
    /**
     * Null until configCallback has parsed the config; the delayed methods read it to decide
     * whether to route to AdManager.
     */
    private Game game;
    private List<Plan> plans;
    /**
     * First plan whose id equals game.planId; it stays null when none matches, and pickPlatform
     * then only alternates csj and gdt.
     */
    private Plan currentPlan;
    /**
     * Each loader stays null unless the builder gave its app id and multiPos is 0; every
     * forwarding call checks for null.
     */
    private AdLoader csjAd;
    private AdLoader gdtAd;
    /**
     * Taken from the builder's app id; it names the game config file that loadConfig fetches.
     */
    private String configKey;
    private Context context;
    private UnionSdkUtils.Builder sdkConfig;
    private WorkHandler workHandler;

    public static void init(Context ctx, UnionSdkUtils.Builder config) {
        // Later calls are ignored while an instance exists, so a new config only takes effect
        // after release().
        if (instance == null) {
            instance = new AdController(ctx, config.getAppId(), config);
        }
    }

    public static AdController getInstance() {
        return instance;
    }

    /**
     * Drops the static reference so the next init() builds a new controller, and takes the loaders'
     * containers out of the content view. Loaders are not destroyed here; destroy() does that.
     */
    public void release() {
        // A loader that is not a BaseAdView would make this cast throw ClassCastException.
        if (csjAd != null) {
            ((BaseAdView) csjAd).removeViews();
        }
        if (gdtAd != null) {
            ((BaseAdView) gdtAd).removeViews();
        }
        instance = null;
    }

    private String getGameConfigUrl() {
        String dir = "union_sdk/pro";
        // The file name is configKey plus .json, so each app id has its own game config.
        String fileName = configKey + ".json";
        return "http://ad-config.example/" + dir + "/game/" + fileName;
    }

    private String getPlansUrl() {
        String dir = "union_sdk/pro";
        // Unlike the game config, the plan list is a single file shared by every game.
        String fileName = "union_ad_plans.json";
        return "http://ad-config.example/" + dir + "/" + fileName;
    }

    /**
     * Runs on the worker thread because both fetches hand back the body directly; each non-empty
     * response is cached in Prefs before the choice below.
     */
    private void loadConfig(final ConfigCallback callback) {
        final String gameConfigUrl = getGameConfigUrl();
        // A null or empty result counts as a failed fetch, since the checks use TextUtils.isEmpty.
        final String configInfo = NetCache.getInstance().fetch(gameConfigUrl);
        if (!TextUtils.isEmpty(configInfo)) {
            Prefs.putString("CONFIG_CACHE", configInfo);
        }
        final String plansUrl = getPlansUrl();
        final String plansInfo = NetCache.getInstance().fetch(plansUrl);
        if (!TextUtils.isEmpty(plansInfo)) {
            Prefs.putString("PLANS_CACHE", plansInfo);
        }
        // Fresh data is used only when both fetches returned something; otherwise both cached
        // strings are needed. If only the game config arrives, it has just been cached, so the
        // fallback delivers it with the previously cached plans. With neither both fresh strings
        // nor both caches the callback never runs: no loaders are built and INIT_FINISHED is not
        // sent.
        if (!TextUtils.isEmpty(configInfo) && !TextUtils.isEmpty(plansInfo)) {
            // Posting to the main handler makes configCallback, and so loader construction, run on
            // the main thread.
            UnionSdkUtils.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onConfigLoaded(configInfo, plansInfo);
                }
            });
        } else if (!TextUtils.isEmpty(Prefs.getString("CONFIG_CACHE", "")) && !TextUtils.isEmpty(Prefs.getString("PLANS_CACHE", ""))) {
            UnionSdkUtils.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onConfigLoaded(Prefs.getString("CONFIG_CACHE", ""), Prefs.getString("PLANS_CACHE", ""));
                }
            });
        }
    }

    private ConfigCallback configCallback = new ConfigCallback() {
        @Override
        public void onConfigLoaded(String configInfo, String plansInfo) {
            // Any parse or setup exception is printed and stops the rest, including the
            // INIT_FINISHED event.
            try {
                Gson gson = new Gson();
                if (TextUtils.isEmpty(configInfo) && !TextUtils.isEmpty(plansInfo)) {
                    return;
                }
                game = gson.fromJson(configInfo, Game.class);
                plans = new ArrayList<>();
                // The plans payload must be a JSON array; an object or primitive makes
                // getAsJsonArray throw, which ends setup in the catch.
                JsonArray jsonArray = new JsonParser().parse(plansInfo).getAsJsonArray();
                for (JsonElement entry : jsonArray) {
                    Plan obj = gson.fromJson(entry, Plan.class);
                    plans.add(obj);
                }
                // If game is null or the plan list is empty, no loaders are built but the
                // completion log and INIT_FINISHED still run; the same holds for a multiPos other
                // than 0 or 1.
                if (game != null && plans != null && plans.size() > 0) {
                    if (game.multiPos == 0) {
                        // Loaders are built only for networks whose app id the builder supplied,
                        // and both get impressionListener so their impressions restart the plan
                        // type 2 interval.
                        if (!TextUtils.isEmpty(sdkConfig.gdtAppId)) {
                            gdtAd = new AdControllerBase(context
                                    , sdkConfig.gdtAppId
                                    , sdkConfig.gdtBanner
                                    , sdkConfig.gdtSplash
                                    , sdkConfig.gdtInterstitial
                                    , sdkConfig.gdtRewardVideo
                                    , impressionListener);
                        }
                        if (!TextUtils.isEmpty(sdkConfig.csjAppId)) {
                            csjAd = new CsjAdController(context
                                    , sdkConfig.csjAppId
                                    , sdkConfig.csjAppName
                                    , sdkConfig.csjBanner
                                    , sdkConfig.csjSplash
                                    , sdkConfig.csjInterstitial
                                    , sdkConfig.csjRewardVideo
                                    , sdkConfig.csjFeed
                                    , impressionListener);
                        }
                        // Only the first plan with a matching id is used; later entries with the
                        // same id are ignored.
                        for (Plan plan : plans) {
                            if (plan.id == game.planId) {
                                currentPlan = plan;
                                break;
                            }
                        }
                        // Each platform's sort is a comma-separated list of 1-based slots. Each
                        // slot inserts that platform at slot-1, and platforms are processed in
                        // plan order. Example: gdt "1,2" then csj "3" gives [gdt, gdt, csj]. gdt
                        // "1,2" then csj "1" gives [csj, gdt, gdt], because insertion shifts later
                        // entries. A slot beyond the current size goes to the end for now, so
                        // csj "2" then gdt "1" gives [gdt, csj]. A non-numeric slot throws
                        // NumberFormatException, which ends initialisation in the catch below.
                        if (currentPlan != null && currentPlan.planType == 1) {
                            LinkedList<AdPlatform> orders = new LinkedList<>();
                            for (Platform platform : currentPlan.platforms) {
                                if (platform.type == AdPlatform.gdt.getValue()) {
                                    String[] split = platform.sort.split(",");
                                    if (split.length > 0) {
                                        for (int i = 0; i < split.length; i++) {
                                            orders.add(Math.min(Integer.parseInt(split[i]) - 1, orders.size()), AdPlatform.gdt);
                                        }
                                    }
                                } else if (platform.type == AdPlatform.csj.getValue()) {
                                    String[] split = platform.sort.split(",");
                                    if (split.length > 0) {
                                        for (int i = 0; i < split.length; i++) {
                                            orders.add(Math.min(Integer.parseInt(split[i]) - 1, orders.size()), AdPlatform.csj);
                                        }
                                    }
                                }
                            }
                            // Each ad type gets its own copy because pickPlatform removes entries
                            // as it serves them; one shared list would let banner picks use up the
                            // splash order.
                            platformQueues.put(AdType.banner, new LinkedList<>(orders));
                            platformQueues.put(AdType.splash, new LinkedList<>(orders));
                            platformQueues.put(AdType.interstitial, new LinkedList<>(orders));
                            platformQueues.put(AdType.rewardVideo, new LinkedList<>(orders));
                            platformQueues.put(AdType.feed, new LinkedList<>(orders));
                        }
                    } else if (game.multiPos == 1) {
                        // With multiPos 1 AdManager gets the game and plans and no loaders are
                        // built here; the return also skips the log and INIT_FINISHED below.
                        AdManager.getInstance().init(context, game, plans);
                        return;
                    }
                }
                LogUtil.log(TAG, "初始化完成");
                Utils.sendEvent(AdPlayEvent.INIT_FINISHED);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private AdController(Context ctx, String configKey, UnionSdkUtils.Builder config) {
        // Adapters are set up before any config is known, so this runs even when configKey is
        // empty.
        AdManager.getInstance().setupAdapters(ctx, config);

        if (workHandler == null) {
            // A dedicated thread keeps the config fetch off the caller's thread.
            HandlerThread thread = new HandlerThread("AdvUtils");
            thread.start();
            workHandler = new WorkHandler(thread.getLooper());
        }
        // With an empty configKey nothing is fetched and context and sdkConfig stay null, so
        // configCallback never runs and no loaders exist.
        if (!TextUtils.isEmpty(configKey)) {
            this.configKey = configKey;
            this.context = ctx;
            this.sdkConfig = config;
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Exceptions from loading are swallowed, leaving the controller without
                    // config.
                    try {
                        loadConfig(configCallback);
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }

    /**
     * Read only when there is no current plan; it drives the csj/gdt alternation in
     * pickFallbackPlatform and is shared by all ad types.
     */
    private AdPlatform lastPlatform;

    /**
     * Chooses the network for one request of the given type and updates that type's state, so
     * every call counts as a pick. Plan type 1 serves the precomputed queue and then rotates; plan
     * type 2 is traced below; any other plan type, or no plan, goes to pickFallbackPlatform. The
     * result is never null.
     */
    private AdPlatform pickPlatform(AdType type) {
        if (currentPlan != null) {
            // 方案1：按配置的顺序依次取平台
            if (currentPlan.planType == 1) {
                // An exhausted queue is not refilled, so from then on this type uses the plan's
                // round-robin in pickFallbackPlatform.
                if (platformQueues.get(type).size() == 0) {
                    return pickFallbackPlatform(type);
                }
                AdPlatform ret = platformQueues.get(type).getFirst();
                platformQueues.get(type).removeFirst();
                return ret;
            } else if (currentPlan.planType == 2) {
                // 方案2：按间隔时间和次数上限轮换平台
                if (platformHistory.containsKey(type)) {
                    LinkedList<Platform> history = platformHistory.get(type);
                    int index = platformIndex.get(type);

                    // The interval that applies is the last picked platform's repellingTime,
                    // measured in seconds from the last pick or the last reported impression of
                    // this type.
                    Platform last = history.getLast();
                    long lastTime = lastShowTimes.containsKey(type) ? lastShowTimes.get(type) : 0L;
                    long now = System.currentTimeMillis() / 1000;
                    long dt = now - lastTime;
                    // Still inside that interval: look for another entry, starting after the
                    // current index and wrapping, whose type has been picked fewer than limit
                    // times. Example with gdt (limit 2, repellingTime 30) and csj (limit 1,
                    // repellingTime 10): call 1 takes gdt; call 2 at 5 s is inside 30, so csj at
                    // index 1 with 0 uses is taken; call 3 at 20 s is past csj's 10, so the scan
                    // from 0 further down takes gdt again.
                    if (dt < last.repellingTime) {
                        int i = index + 1;
                        if (i >= currentPlan.platforms.size()) {
                            i = 0;
                        }
                        while (i != index) {
                            Platform current = currentPlan.platforms.get(i);
                            int count = countPlatform(current, history);
                            if (count < current.limit) {

                                AdPlatform plat = current.type == AdPlatform.gdt.getValue() ? AdPlatform.gdt : AdPlatform.csj;
                                history.add(current);
                                platformHistory.put(type, history);
                                platformIndex.put(type, i);
                                lastShowTimes.put(type, System.currentTimeMillis() / 1000);

                                return plat;
                            }
                            i++;
                            if (i >= currentPlan.platforms.size()) {
                                i = 0;
                            }
                        }
                        // The current entry is tried last, so it repeats only when no other has
                        // quota left. In the example a fourth call within 30 s finds csj at 1 of 1
                        // and gdt at 2 of 2, so nothing is returned here and the request goes to
                        // pickFallbackPlatform.
                        if (i == index) {
                            Platform current = currentPlan.platforms.get(i);
                            int count = countPlatform(current, history);
                            if (count < current.limit) {

                                AdPlatform plat = current.type == AdPlatform.gdt.getValue() ? AdPlatform.gdt : AdPlatform.csj;

                                history.add(current);
                                platformHistory.put(type, history);
                                platformIndex.put(type, i);
                                lastShowTimes.put(type, System.currentTimeMillis() / 1000);

                                return plat;
                            }
                        }
                    } else {
                        // Interval passed: the first entry in plan order with quota left wins,
                        // whatever the current index.
                        for (int i = 0; i < currentPlan.platforms.size(); i++) {
                            Platform current = currentPlan.platforms.get(i);
                            int count = countPlatform(current, history);
                            if (count < current.limit) {

                                AdPlatform plat = current.type == AdPlatform.gdt.getValue() ? AdPlatform.gdt : AdPlatform.csj;

                                history.add(current);
                                platformHistory.put(type, history);
                                platformIndex.put(type, i);
                                lastShowTimes.put(type, System.currentTimeMillis() / 1000);

                                return plat;
                            }
                        }
                    }
                } else {
                    // The first request of a type takes the first plan entry without checking its
                    // limit; an empty platform list makes get(0) throw.
                    Platform first = currentPlan.platforms.get(0);
                    AdPlatform firstPlat = currentPlan.platforms.get(0).type == AdPlatform.gdt.getValue() ? AdPlatform.gdt : AdPlatform.csj;
                    LinkedList<Platform> history = new LinkedList<>();
                    history.addLast(first);
                    platformHistory.put(type, history);
                    lastShowTimes.put(type, System.currentTimeMillis() / 1000);
                    platformIndex.put(type, 0);
                    return firstPlat;
                }
            }
        }
        return pickFallbackPlatform(type);
    }

    /**
     * Counts by type, not by entry, so two plan entries of the same network share one quota.
     * Nothing in this class clears platformHistory, so once every type reaches its limit each
     * later request of that ad type goes to pickFallbackPlatform.
     */
    private int countPlatform(Platform platform, List<Platform> history) {
        int ret = 0;
        for (Platform pf : history) {
            if (pf.type == platform.type) {
                ret++;
            }
        }
        return ret;
    }

    /**
     * Without a plan, alternates csj, gdt, csj and so on, starting with csj. With a plan, steps
     * round-robin through the plan's entries per ad type from index 0, ignoring limits: entries
     * [gdt, csj, csj] give gdt, csj, csj, gdt. This position is kept apart from platformIndex, so
     * it does not move the plan type 2 rotation.
     */
    private AdPlatform pickFallbackPlatform(AdType type) {
        if (currentPlan == null) {
            if (lastPlatform == null || lastPlatform != AdPlatform.csj) {
                lastPlatform = AdPlatform.csj;
            } else {
                lastPlatform = AdPlatform.gdt;
            }
            return lastPlatform;
        }

        if (rotationIndex.containsKey(type)) {
            int idx = rotationIndex.get(type) + 1;
            if (idx >= currentPlan.platforms.size()) {
                idx = 0;
            }
            AdPlatform ret = currentPlan.platforms.get(idx).type == AdPlatform.gdt.getValue() ? AdPlatform.gdt : AdPlatform.csj;
            rotationIndex.put(type, idx);
            return ret;
        }
        AdPlatform ret = currentPlan.platforms.get(0).type == AdPlatform.gdt.getValue() ? AdPlatform.gdt : AdPlatform.csj;
        rotationIndex.put(type, 0);
        return ret;
    }

    /**
     * Given to both loaders; updating lastShowTimes here lets the plan type 2 interval also
     * restart from impression events, not only from picks.
     */
    private ImpressionListener impressionListener = new ImpressionListener() {
        @Override
        public void onImpression(AdType type) {
            lastShowTimes.put(type, System.currentTimeMillis() / 1000);
        }
    };

    /**
     * Every plan type 2 pick for each ad type, in order; counts against limit are taken from it.
     */
    private HashMap<AdType, LinkedList<Platform>> platformHistory = new HashMap<>();
    /**
     * Plan entry index of the last plan type 2 pick per ad type.
     */
    private HashMap<AdType, Integer> platformIndex = new HashMap<>();
    /**
     * Time of the last pick or impression per ad type, in seconds since the epoch.
     */
    private HashMap<AdType, Long> lastShowTimes = new HashMap<>();
    /**
     * Remaining plan type 1 order per ad type, built once in configCallback.
     */
    private HashMap<AdType, LinkedList<AdPlatform>> platformQueues = new HashMap<>();
    /**
     * Position of the fallback round-robin per ad type.
     */
    private HashMap<AdType, Integer> rotationIndex = new HashMap<>();

    private void recordShow(AdType type, AdPlatform platform) {
    }

    /**
     * 页底轮播
     */
    public void showBanner() {
        // Without a loader for the picked platform, built in configCallback, nothing shows.
        AdPlatform show = pickPlatform(AdType.banner);
        LogUtil.log(TAG, "banner show, platform：" + show.name());
        recordShow(AdType.banner, show);
        if (show == AdPlatform.csj) {
            if (csjAd != null) {
                csjAd.showBanner(null);
            }
        } else if (gdtAd != null) {
            gdtAd.showBanner(null);
        }
    }

    /**
     * 开屏广告
     */
    public void showSplash() {
        // The no-argument show methods skip the multiPos check of their delayed versions, so with
        // multiPos 1 they still pick through this class's state, and with no loaders in that mode
        // nothing is shown.
        AdPlatform show = pickPlatform(AdType.splash);
        LogUtil.log(TAG, "splash show, platform：" + show.name());
        recordShow(AdType.splash, show);
        if (show == AdPlatform.csj) {
            if (csjAd != null) {
                csjAd.showSplash(null);
            }
        } else if (gdtAd != null) {
            gdtAd.showSplash(null);
        }
    }

    /**
     * 激励视频
     */
    public void showRewardVideo() {
        AdPlatform show = pickPlatform(AdType.rewardVideo);
        LogUtil.log(TAG, "rewardVideo show, platform：" + show.name());
        recordShow(AdType.rewardVideo, show);
        if (show == AdPlatform.csj) {
            if (csjAd != null) {
                csjAd.showRewardVideo(null);
            }
        } else if (gdtAd != null) {
            gdtAd.showRewardVideo(null);
        }
    }

    /**
     * 插屏
     */
    public void showInterstitial() {
        AdPlatform show = pickPlatform(AdType.interstitial);
        LogUtil.log(TAG, "interstitial show, platform：" + show.name());
        recordShow(AdType.interstitial, show);
        if (show == AdPlatform.csj) {
            if (csjAd != null) {
                csjAd.showInterstitial(null);
            }
        } else if (gdtAd != null) {
            gdtAd.showInterstitial(null);
        }
    }

    /**
     * 释放
     */
    public void destroy() {
        if (csjAd != null) {
            csjAd.destroy();
        }
        if (gdtAd != null) {
            gdtAd.destroy();
        }
    }

    /**
     * 刷新广告
     */
    public void refreshBanner() {
        // Only the csj loader is asked to reload; gdtAd is not touched.
        if (csjAd != null) {
            csjAd.loadBanner(null, 0, 0);
        }
    }

    /**
     * 设置广告大小
     *
     * @param width 宽
     * @param height 高
     */
    public void setBannerSize(int width, int height) {
        if (csjAd != null) {
            csjAd.loadBanner(null, width, height);
        }
    }

    /**
     * 暂停广告
     */
    public void pauseBanner() {
        if (csjAd != null) {
            csjAd.hideSplash();
        }
    }

    /**
     * 页底轮播
     *
     * @param delay 延迟
     */
    public void showBanner(long delay) {
        // The delay is used only on the AdManager path; the local path below ignores it and
        // behaves like showBanner().
        if (game != null && game.multiPos == 1) {
            AdManager.getInstance().requestBanner(delay);
            return;
        }

        AdPlatform show = pickPlatform(AdType.banner);
        LogUtil.log(TAG, "banner show, platform：" + show.name());
        recordShow(AdType.banner, show);
        if (show == AdPlatform.csj) {
            if (csjAd != null) {
                csjAd.showBanner(null);
            }
        } else if (gdtAd != null) {
            gdtAd.showBanner(null);
        }
    }

    /**
     * 开屏广告
     *
     * @param delay 延迟
     */
    public void showSplash(long delay) {
        if (game != null && game.multiPos == 1) {
            AdManager.getInstance().requestSplash(delay);
            return;
        }

        AdPlatform show = pickPlatform(AdType.splash);
        LogUtil.log(TAG, "splash show, platform：" + show.name());
        recordShow(AdType.splash, show);
        if (show == AdPlatform.csj) {
            if (csjAd != null) {
                csjAd.showSplash(null);
            }
        } else if (gdtAd != null) {
            gdtAd.showSplash(null);
        }
    }

    /**
     * 激励视频
     *
     * @param delay 延迟
     */
    public void showRewardVideo(long delay) {
        if (game != null && game.multiPos == 1) {
            AdManager.getInstance().requestRewardVideo(delay);
            return;
        }

        AdPlatform show = pickPlatform(AdType.rewardVideo);
        LogUtil.log(TAG, "rewardVideo show, platform：" + show.name());
        recordShow(AdType.rewardVideo, show);
        if (show == AdPlatform.csj) {
            if (csjAd != null) {
                csjAd.showRewardVideo(null);
            }
        } else if (gdtAd != null) {
            gdtAd.showRewardVideo(null);
        }
    }

    /**
     * 插屏
     *
     * @param delay 延迟
     */
    public void showInterstitial(long delay) {
        if (game != null && game.multiPos == 1) {
            AdManager.getInstance().requestInterstitial(delay);
            return;
        }

        AdPlatform show = pickPlatform(AdType.interstitial);
        LogUtil.log(TAG, "interstitial show, platform：" + show.name());
        recordShow(AdType.interstitial, show);
        if (show == AdPlatform.csj) {
            if (csjAd != null) {
                csjAd.showInterstitial(null);
            }
        } else if (gdtAd != null) {
            gdtAd.showInterstitial(null);
        }
    }

    /**
     * 释放
     *
     * @param delay 延迟
     */
    public void destroy(long delay) {
        // With multiPos 1 this hides the banner through AdManager rather than destroying loaders,
        // which are not built in that mode.
        if (game != null && game.multiPos == 1) {
            AdManager.getInstance().hideBanner(delay);
            return;
        }

        if (csjAd != null) {
            csjAd.destroy();
        }
        if (gdtAd != null) {
            gdtAd.destroy();
        }
    }

    /**
     * 刷新广告
     *
     * @param delay 延迟
     */
    public void refreshBanner(long delay) {
        // With multiPos 1 a banner refresh becomes a default info-flow request.
        if (game != null && game.multiPos == 1) {
            AdManager.getInstance().requestInfoFlowDefault(delay);
            return;
        }

        if (csjAd != null) {
            csjAd.loadBanner(null, 0, 0);
        }
    }

    /**
     * 设置广告大小
     *
     * @param delay 延迟
     * @param width 宽
     * @param height 高
     */
    public void setBannerSize(long delay, int width, int height) {
        if (game != null && game.multiPos == 1) {
            AdManager.getInstance().requestInfoFlow(delay, width, height);
            return;
        }

        if (csjAd != null) {
            csjAd.loadBanner(null, width, height);
        }
    }

    /**
     * 暂停广告
     *
     * @param delay 延迟
     */
    public void pauseBanner(long delay) {
        if (game != null && game.multiPos == 1) {
            AdManager.getInstance().hideFeed(delay);
            return;
        }

        if (csjAd != null) {
            csjAd.hideSplash();
        }
    }

    public static ConfigListener configListener;

    /**
     * 展示回调
     */
    public interface ImpressionListener {

        /**
         * @param type 广告类型
         */
        void onImpression(AdType type);
    }

    /**
     * 配置回调
     */
    public interface ConfigListener {

        /**
         * 游戏配置回调
         *
         * @param info 数据
         */
        void onGameLoaded(Game info);
    }

    /**
     * 配置监听
     *
     * @param listener 监听
     */
    public static void setConfigListener(ConfigListener listener) {
        // The field is static, so the listener outlives release() and stays set for the next
        // instance.
        AdController.configListener = listener;
    }

    /**
     * 广告类型
     */
    public enum AdType {
        /**
         * The enum itself keys every map in AdController; these numbers are kept alongside but not
         * used for picking.
         */
        banner(4),
        splash(3),
        interstitial(2),
        rewardVideo(1),
        feed(5);

        private final int value;

        AdType(int i) {
            this.value = i;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * 广告平台
     */
    public enum AdPlatform {
        /**
         * On the plan type 1 path Platform.type is compared with each of these values. Plan type 2
         * and the fallback map gdt's value to gdt and everything else to csj.
         */
        gdt(1),
        csj(2),
        /**
         * Plan entries with types 3 or 4 get no slot when plan type 1 queues are built, since only
         * gdt and csj are matched there.
         */
        mtg(3),
        ks(4);

        private final int value;

        AdPlatform(int i) {
            this.value = i;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * 数据回调
     */
    private interface ConfigCallback {

        /**
         * 配置加载
         *
         * @param configInfo 游戏配置
         * @param plansInfo 方案
         */
        void onConfigLoaded(String configInfo, String plansInfo);
    }
}
