/*
 * Requests ads for one placement tier by tier. Each tier's sources are filtered and posted as a
 * batch to a private HandlerThread, then requested through AdManager with this object as the
 * callback. Load callbacks record a result per posId. Once every source of a batch has answered,
 * an all-failed open batch moves on through loadNext; otherwise a retry runs two seconds later. A
 * batch timer also moves on if nothing succeeds in time, and retries restart from the first tier
 * until a coverage check over all tiers passes or the round limit is reached. A single-source
 * mode, started by loadFirstPlatform, walks AdManager's platform list one entry at a time and
 * reports the first default-strategy fill to a listener.
 */
package com.mellador.unionsdk.ad;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.mellador.unionsdk.interfaces.AdLoadCallback;
import com.mellador.unionsdk.model.Game;
import com.mellador.unionsdk.model.Platform;
import com.mellador.unionsdk.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 瀑布流加载器
 */

public class WaterfallLoader implements AdLoadCallback {
    /**
     * The what value of a load request; LoadHandler ignores messages with any other value.
     */
    private static final int MSG_LOAD = 10001;
    /**
     * Bound to the thread started in the constructor, so batch requests and the timeout callbacks
     * run there.
     */
    private LoadHandler loadHandler;
    private String tag = this.getClass().getName();
    /**
     * Result per posId for the current batch: true for a counted success, false for a failure, a
     * cached floorless fill, or a banner fill from a platform other than csj. Its size is compared
     * with posIds to tell when the batch has fully answered.
     */
    private HashMap<String, Boolean> posResults = new HashMap<>();
    private List<String> posIds = new ArrayList<>();//该层级所有广告源id
    private int adType;
    private List<List<Platform>> hierarchies;
    /**
     * Delay in milliseconds after a batch starts before timeoutRunnable moves on if no source has
     * succeeded.
     */
    private int timeoutMs = 2000;

    /**
     * True while the current batch waits for a counted success; a success clears it, which stops
     * the timeout from advancing and makes allFailed return false.
     */
    private boolean roundOpen = true;
    private boolean exhausted = false;//当前轮次广告源已轮询完毕，仍然没有广告填充

    /**
     * Incremented by the constructor and by each loadNextHierarchy pass; retryRound stops once it
     * reaches maxRounds.
     */
    private int roundCount = 0;
    /**
     * Total priority, floored plus floorless, that checkCoverage needs; lowered to 1 for banner
     * and feed placements.
     */
    private int requiredLoaded = 2;
    /**
     * Minimum priority from floored sources (basePrice 1 or 2) that checkCoverage needs.
     */
    private int minReady = 1;
    /**
     * Index of the next tier loadNext will request; 0 means no tier has been requested in this
     * pass, which sends loadNext to retryRound.
     */
    private int hierarchyIndex;
    private Game.PosInfo posInfo;
    /**
     * Round limit for retryRound; reload lowers it to 2. Example after reload: roundCount starts
     * at 0, the first scan makes it 1, a retry makes it 2, and the next retryRound returns.
     */
    private int maxRounds = 4;
    /**
     * Posted by loadPlatforms for each batch; if nothing has succeeded by then, it moves on
     * through loadNext without waiting for the remaining callbacks.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (roundOpen) {
                loadNext();
            }
        }
    };
    /**
     * Position in AdManager's platform list for single-source mode; any value above 0 makes
     * loadNext continue that list instead of the tiers.
     */
    private int singleIndex;
    private int readyCount = 0;
    /**
     * Totals copied from the last checkCoverage run. backupCount is also read by both tier
     * filters: floorless sources (basePrice 0) are only requested while it is below 2.
     */
    private int backupCount = 0;
    /**
     * Set by loadFirstPlatform and only notified for default-strategy sources.
     */
    private LoadListener listener;

    /**
     * Starts one HandlerThread per loader and, unless the placement is a splash, posts the first
     * tier at once, leaving roundCount at 1 and hierarchyIndex at 1. A null posInfo leaves
     * hierarchies unset and nothing is requested here.
     */
    public WaterfallLoader(int adType, Game.PosInfo posInfo) {
        this.adType = adType;
        HandlerThread thread = new HandlerThread(WaterfallLoader.this.getClass().getName() + hashCode());
        thread.start();
        this.loadHandler = new LoadHandler(thread.getLooper());
        if (posInfo != null) {
            this.hierarchies = posInfo.hierarchies;
            this.posInfo = posInfo;

            if (posInfo.posType == AdController.AdType.banner.getValue() ||
                    posInfo.posType == AdController.AdType.feed.getValue()) {
                this.requiredLoaded = 1;
            }

            // Splash placements are not loaded here, and reload also returns early for them.
            if (posInfo.posType != AdController.AdType.splash.getValue()
                    && hierarchies != null && hierarchies.size() > 0) {
                roundCount++;
                hierarchyIndex = 0;
                List<Platform> platforms = hierarchies.get(hierarchyIndex);
                Message msg = loadHandler.obtainMessage();
                msg.what = MSG_LOAD;
                msg.obj = platforms;
                loadHandler.sendMessage(msg);
                hierarchyIndex++;
            }
        }
    }

    /**
     * Runs on the handler thread. An empty list does nothing, so the previous timeout and batch
     * state stay as they were. Otherwise it reopens the round, restarts the timeout and replaces
     * the batch bookkeeping before issuing the requests.
     */
    private void loadPlatforms(List<Platform> platforms) {
        if (platforms.size() > 0) {
            roundOpen = true;
            loadHandler.removeCallbacks(timeoutRunnable);
            loadHandler.postDelayed(timeoutRunnable, timeoutMs);
            posIds.clear();
            posResults.clear();
            //广告位id全部添加到集合中
            for (Platform platinfo : platforms) {
                addPosId(platinfo.posId);
            }
            // Requests start only after every id is in posIds, so an early callback already finds
            // its id and the completion check uses the full batch size.
            for (Platform platinfo : platforms) {
                // Banner sources are shown directly through showBanner; every other type is
                // requested with the source's basePrice.
                if (adType == AdController.AdType.banner.getValue()) {
                    AdManager.getInstance().showBanner(platinfo.type, adType, platinfo, this);
                } else {
                    AdManager.getInstance().requestAd(platinfo.type, adType, platinfo, this, platinfo.basePrice);
                }
            }
        }
    }

    /**
     * Unpacks MSG_LOAD messages into loadPlatforms; exceptions are printed, so the handler keeps
     * processing later messages.
     */
    class LoadHandler extends Handler {
        public LoadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_LOAD) {
                if (msg.obj != null && msg.obj instanceof List) {
                    try {
                        loadPlatforms((List<Platform>) msg.obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }


    }

    /**
     * Moves to the next batch. It is called from the timeout runnable, the load callbacks and
     * itself, and is synchronized on this loader. It clears the batch results first, returns once
     * exhausted is set, continues single-source mode while singleIndex is above 0, and otherwise
     * loads the next tier or starts a new round.
     */
    synchronized void loadNext() {
        try {
            posResults.clear();
            posIds.clear();
            if (exhausted) {//保证每轮次广告源不重复拉取
                return;
            }
            // Single-source mode requests the next platform alone. At the end of the list it sets
            // exhausted and resets both indices, so later calls return early until reload or
            // retryRound clears exhausted.
            if (singleIndex > 0) {
                List<Platform> platforms = AdManager.getInstance().getPlatforms(adType);
                if (singleIndex < platforms.size()) {
                    List<Platform> list = new ArrayList<>();
                    list.add(platforms.get(singleIndex));
                    Message msg = loadHandler.obtainMessage();
                    msg.what = MSG_LOAD;
                    msg.obj = list;
                    loadHandler.sendMessage(msg);
                    singleIndex++;
                } else {
                    exhausted = true;
                    hierarchyIndex = 0;
                    singleIndex = 0;
                }
                return;
            }
            // Tier filter: floored sources (basePrice 1 or 2) are always kept. Floorless ones are
            // kept only while backupCount is below 2: planType 1 needs adShowCount at most 0, and
            // planType 2 needs adShowCount of 0 or below limit. On banner placements, gdt and mtg
            // sources also need failCount at most 5.
            if (hierarchyIndex > 0 && hierarchyIndex < hierarchies.size()) {
                exhausted = false;
                List<Platform> platforms = hierarchies.get(hierarchyIndex);
                List<Platform> list = new ArrayList<>();
                for (Platform platform : platforms) {
                    //添加所有的底价广告源
                    if (platform.basePrice == 1 ||
                            platform.basePrice == 2) {
                        list.add(platform);
                        continue;
                    }
                    //添加非底价广告源
                    if (platform.basePrice == 0 && backupCount < 2) {
                        if (posInfo.planType == 1) {
                            if (platform.adShowCount <= 0) {
                                list.add(platform);
                            }
                        } else if (posInfo.planType == 2) {
                            if ((platform.adShowCount == 0) || (platform.adShowCount < platform.limit)) {
                                if (posInfo.posType == AdController.AdType.banner.getValue()) {
                                    if (platform.type == AdController.AdPlatform.gdt.getValue()
                                            || platform.type == AdController.AdPlatform.mtg.getValue()) {
                                        if (platform.failCount <= 5) {
                                            list.add(platform);
                                        }
                                    } else {
                                        list.add(platform);
                                    }
                                } else {
                                    list.add(platform);
                                }
                            }
                        }
                    }
                }
                // A tier left empty by the filter is skipped by recursing with the index advanced;
                // the recursion ends past the last tier, which falls through to retryRound.
                if (list.size() > 0) {
                    Message msg = loadHandler.obtainMessage();
                    msg.what = MSG_LOAD;
                    msg.obj = list;
                    loadHandler.sendMessage(msg);
                    hierarchyIndex++;
                } else {
                    hierarchyIndex++;
                    loadNext();
                }
            } else {
                // Past the last tier, or with no tier requested yet: reset both indices and start
                // a new round.
                hierarchyIndex = 0;
                singleIndex = 0;
                retryRound();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void addPosId(String posId) {
        posIds.add(posId);
    }

    /**
     * True only while the round is open and every id in posIds has a result of false. If both
     * collections are empty, the sizes match and it returns true.
     */
    private boolean allFailed() {
        if (!roundOpen) {
            return false;
        }
        if (posIds.size() == posResults.size()) {
            int failCount = 0;
            Iterator<Map.Entry<String, Boolean>> iterator = posResults.entrySet().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getValue() == false) {
                    failCount++;
                }
            }
            return failCount == posResults.size();
        }
        return false;
    }

    //重新开始瀑布流加载
    @Override
    public void reload() {
        // Starts a fresh cycle of at most two rounds with single-source mode cleared. Nothing is
        // requested when checkCoverage already reports enough priority across all tiers, for
        // splash placements, or without tiers.
        if (posInfo != null && hierarchies != null) {
            if (posInfo.posType == AdController.AdType.splash.getValue()) {
                return;
            }
            roundCount = 0;
            maxRounds = 2;
            singleIndex = 0;
            exhausted = false;
            if (checkCoverage()) {
                return;
            }
            loadNextHierarchy();
        }
    }

    /**
     * Linear search by equals, so posId must be non-null. The callbacks use it to ignore sources
     * outside the current batch.
     */
    private boolean hasPosId(String posId) {
        Iterator<String> iterator = posIds.iterator();
        while (iterator.hasNext()) {
            if (posId.equals(iterator.next())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the tiers from the first with the same filter as loadNext, except that planType 2 here
     * only checks adShowCount below limit. It posts the first tier that yields any source. Each
     * call increments roundCount, which bounds the back-and-forth with retryRound when no tier
     * yields anything.
     */
    private void loadNextHierarchy() {
        try {
            roundCount++;
            List<Platform> list = new ArrayList<>();
            for (List<Platform> platforms : hierarchies) {
                for (Platform platform : platforms) {
                    //添加所用底价广告源
                    if (platform.basePrice == 1 ||
                            platform.basePrice == 2) {
                        list.add(platform);
                        continue;
                    }
                    //添加非底价广告源
                    if (platform.basePrice == 0 && backupCount < 2) {
                        if (posInfo.planType == 1) {
                            if (platform.adShowCount <= 0) {//未填充
                                list.add(platform);
                            }
                        } else if (posInfo.planType == 2) {
                            if (platform.adShowCount < platform.limit) {
                                if (posInfo.posType == AdController.AdType.banner.getValue()) {
                                    if (platform.type == AdController.AdPlatform.gdt.getValue() ||
                                            platform.type == AdController.AdPlatform.mtg.getValue()) {
                                        if (platform.failCount <= 5) {
                                            list.add(platform);
                                        }
                                    } else {
                                        list.add(platform);
                                    }
                                } else {
                                    list.add(platform);
                                }
                            }
                        }
                    }
                }
                if (list.size() > 0) {
                    Message msg = loadHandler.obtainMessage();
                    msg.what = MSG_LOAD;
                    msg.obj = list;
                    loadHandler.sendMessage(msg);
                    // indexOf finds the posted tier by list equality, so hierarchyIndex points at
                    // the tier after it for loadNext.
                    hierarchyIndex = posInfo.hierarchies.indexOf(platforms) + 1;
                    return;
                }
            }
            retryRound();//轮询完本轮没有广告源可以加载时需要重试
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears the batch and its timeout, then stops when roundCount has reached maxRounds or
     * coverage is met. Otherwise it leaves single-source mode and scans the tiers again from the
     * first.
     */
    private void retryRound() {//重试
        posResults.clear();
        posIds.clear();
        loadHandler.removeCallbacks(timeoutRunnable);
        if (roundCount >= maxRounds) {//限制最大轮次
            return;
        }
        if (checkCoverage()) {
            return;
        }
        singleIndex = 0;
        exhausted = false;
        loadNextHierarchy();
    }

    /**
     * Sums AdManager priorities once per distinct posId across all tiers: floored sources add to
     * ready and the rest to backup, and on banner placements only csj sources count. Example with
     * requiredLoaded 2: ready 1 and backup 1 gives true, while ready 0 and backup 3 gives false
     * because minReady is 1.
     */
    private boolean checkCoverage() {
        List<String> posList = new ArrayList<>();
        int ready = 0;
        // This local shadows the field until it is copied at the end.
        int backupCount = 0;
        if (posInfo != null) {
            for (List<Platform> platforms : hierarchies) {
                for (Platform platform : platforms) {
                    boolean hasPos = false;
                    for (String id : posList) {
                        if (id.equals(platform.posId)) {
                            hasPos = true;
                        }
                    }
                    if (hasPos) {
                        continue;
                    }
                    posList.add(platform.posId);
                    if (posInfo.posType == AdController.AdType.banner.getValue()) {
                        if (platform.type == AdController.AdPlatform.csj.getValue()) {
                            if (platform.basePrice == 1 ||
                                    platform.basePrice == 2) {
                                ready += AdManager.getInstance().getPriority(platform);
                            } else {//备胎
                                backupCount += AdManager.getInstance().getPriority(platform);
                            }
                        }
                    } else {
                        if (platform.basePrice == 1 ||
                                platform.basePrice == 2) {
                            ready += AdManager.getInstance().getPriority(platform);
                        } else {//备胎
                            backupCount += AdManager.getInstance().getPriority(platform);
                        }
                    }
                }
            }
        }
        this.readyCount=ready;
        this.backupCount=backupCount;
        return ready >= minReady && (ready + backupCount) >= requiredLoaded;
    }

    /**
     * Logs the failure. A default-strategy source in the current batch moves single-source mode on
     * through loadNext. Other sources are recorded as failed. Once every source of the batch has
     * answered, an all-failed open round moves on at once; otherwise the timeout is cancelled and
     * retryRound runs two seconds later.
     */
    @Override
    public void onLoadFailed(Platform platinfo) {
        if (platinfo != null) {
            String posId = platinfo.posId;
            String posName = platinfo.posName;
            String content = (posInfo == null ? AdManager.getInstance().getPlacementName(adType): posInfo.posName) + "加载失败,id:" + posId
                    + ",name:" + posName+(platinfo.basePrice== 2&&!TextUtils.isEmpty(platinfo.mtgBiddingToken)?"_竞价成功":"");
            LogUtil.log(tag, content);

            if (platinfo.defaultStrategy) {//默认策略，只需要加载一个广告源
                if (hasPosId(posId)) {
                    loadNext();
                }
                return;
            }

            if (hasPosId(posId)) {
                posResults.put(posId, false);
                if (posResults.size() == posIds.size()) {
                    if (allFailed() && !exhausted) {
                        loadNext();
                    } else {
                        loadHandler.removeCallbacks(timeoutRunnable);
                        loadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                retryRound();
                            }
                        }, 2000);
                    }
                }
            }
        }
    }

    /**
     * Logs the fill and records it for the current batch. For sources without the default
     * strategy, a cached fill counts as a failure so the waterfall continues, and on banner
     * placements only csj fills count as a success. A counted success closes the round. Completion
     * is then handled as in onLoadFailed.
     */
    @Override
    public void onLoadSuccess(Platform platinfo, boolean isCached) {
        if (platinfo != null) {
            String content = (posInfo == null ? AdManager.getInstance().getPlacementName(adType) : posInfo.posName)
                    + ",加载成功,id:" + platinfo.posId + ",name:" + platinfo.posName +
                    (isCached ? "无底价有缓存，加载下一层" : "") +(platinfo.basePrice==2&&!TextUtils.isEmpty(platinfo.mtgBiddingToken)?"_竞价成功":"");
            LogUtil.log(tag, content);

            if (platinfo.defaultStrategy) {//默认策略广告源
                // A cached default-strategy source is accepted even when its id is not in the
                // current batch. It closes the round and notifies the listener, once per
                // loadFirstPlatform.
                if (isCached || hasPosId(platinfo.posId)) {
                    posResults.put(platinfo.posId, true);
                    roundOpen = false;
                    if (listener != null) {
                        listener.onLoaded(platinfo);
                        listener = null;
                    }
                }
                return;
            }

            if (hasPosId(platinfo.posId)) {
                if (isCached) {//无底价广告，已经缓存，直接跳到下一层
                    posResults.put(platinfo.posId, false);
                } else {
                    //banner位只有穿山甲平台算作加载成功
                    if (posInfo.posType == AdController.AdType.banner.getValue()) {
                        if (platinfo.type != AdController.AdPlatform.csj.getValue()) {
                            posResults.put(platinfo.posId, false);
                        } else {
                            posResults.put(platinfo.posId, true);
                            roundOpen = false;
                        }
                    } else {
                        //加载成功
                        posResults.put(platinfo.posId, true);
                        roundOpen = false;
                    }
                }
                // Example: in a batch of three with one success and two failures, roundOpen is
                // false, so allFailed returns false and retryRound is scheduled, which then checks
                // coverage.
                if (posResults.size() == posIds.size()) {
                    if (allFailed() && !exhausted) {
                        loadNext();
                    } else {
                        loadHandler.removeCallbacks(timeoutRunnable);
                        loadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                retryRound();
                            }
                        }, 2000);
                    }
                }
            }
        }
    }

    //加载单个广告源
    public void loadFirstPlatform(LoadListener loadListener) {
        // Starts single-source mode with the first entry of AdManager's list for this ad type;
        // that list must hold at least one platform, since index 0 is read unchecked. singleIndex
        // is 1 afterwards, so loadNext continues with the following entries.
        this.listener = loadListener;
        singleIndex = 0;
        List<Platform> platforms = AdManager.getInstance().getPlatforms(adType);
        List<Platform> list = new ArrayList<>();
        list.add(platforms.get(singleIndex));
        Message msg = loadHandler.obtainMessage();
        msg.what = MSG_LOAD;
        msg.obj = list;
        loadHandler.sendMessage(msg);
        singleIndex++;
    }

    /**
     * Receives the first default-strategy source that fills after loadFirstPlatform.
     */
    public interface LoadListener {
        void onLoaded(Platform platform);
    }
}
