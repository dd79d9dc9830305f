/*
 * Shared base for ad network loaders: it gives do-nothing defaults for every AdLoader method plus
 * the plumbing subclasses build on. Each instance starts its own HandlerThread, and
 * sendInitMessage or sendMessage hand work to it, where MessageHandler passes each message to the
 * overridable onMessage. Loaded ads wait in per-unit FIFO queues through enqueue, poll, take and
 * removeAd, and views go into containers that createContainers adds to the activity's content view
 * on the UI thread. dispatchShow and dispatchShowFail route callbacks to the listener stored for
 * each ad type, and reportShow sends at most one show event per type.
 */
package com.mellador.unionsdk.ad;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mellador.unionsdk.interfaces.AdCallback;
import com.mellador.unionsdk.interfaces.AdLoadCallback;
import com.mellador.unionsdk.interfaces.AdLoader;
import com.mellador.unionsdk.model.Platform;
import com.mellador.unionsdk.utils.EventReport;
import com.mellador.unionsdk.utils.Utils;

import java.util.HashMap;
import java.util.LinkedList;

public abstract class BaseAdView implements AdLoader {

    protected Context context;
    /**
     * sendInitMessage uses this as the message's what, so ids given to sendMessage need to differ
     * from it for onMessage to tell them apart.
     */
    protected final int messageId = 10001;
    /**
     * Loaded ads, kept as one FIFO queue per unit id.
     */
    protected HashMap<String, LinkedList<Object>> adQueues = new HashMap<>();
    /**
     * The activity's content view; it and the containers below are set by createContainers on the
     * UI thread and stay null until that runs.
     */
    protected ViewGroup rootView;
    protected ViewGroup bottomContainer;
    protected ViewGroup floatContainer;
    protected ViewGroup fullContainer;
    /**
     * One listener per ad type; dispatchShow and dispatchShowFail skip a type whose listener is
     * null.
     */
    protected AdCallback bannerListener;
    protected AdCallback splashListener;
    protected AdCallback rewardVideoListener;
    protected AdCallback interstitialListener;
    protected AdCallback feedListener;
    protected AdManager.BannerCallback listener;
    /**
     * Set by reportShow the first time each type is reported; nothing in this class resets them.
     */
    protected boolean bannerShown = false;
    protected boolean splashShown = false;
    protected boolean rewardShown = false;
    protected boolean interstitialShown = false;
    protected boolean feedShown = false;
    protected MessageHandler handler;

    public BaseAdView(Context ctx) {
        this.context = ctx;
        // 创建消息处理器
        HandlerThread ht = new HandlerThread(this.getClass().getName());
        ht.start();
        handler = new MessageHandler(ht.getLooper());
    }

    /**
     * With retryCount 0 an ad is added only when that unit's queue is empty, so at most one
     * stays queued. Any other retryCount always appends.
     */
    protected synchronized void enqueue(String posId, Object ad, int retryCount) {
        // Example: with queue [a], enqueue(b, 0) leaves [a], while enqueue(b, 1) gives [a, b].
        if (retryCount == 0) {
            if (adQueues.containsKey(posId)) {
                if (adQueues.get(posId).size() > 0) {
                    return;
                }
            }
        }
        if (adQueues.containsKey(posId)) {
            adQueues.get(posId).addLast(ad);
        } else {
            LinkedList<Object> queue = new LinkedList<>();
            queue.addFirst(ad);
            adQueues.put(posId, queue);
        }
    }

    protected Object poll(String posId) {
        return take(posId, true);
    }

    /**
     * Returns the oldest ad, or null when the unit has none. With remove false the ad stays
     * queued.
     */
    protected Object take(String posId, boolean remove) {
        if (adQueues.containsKey(posId)) {
            if (adQueues.get(posId).size() > 0) {
                Object ret = adQueues.get(posId).getFirst();
                if (remove) {
                    adQueues.get(posId).removeFirst();
                }
                return ret;
            }
        }
        return null;
    }

    /**
     * Removes only the first element equal to ad and reports whether one was found.
     */
    protected boolean removeAd(String posId, Object ad) {
        if (adQueues.containsKey(posId)) {
            if (adQueues.get(posId).size() > 0) {
                if (adQueues.get(posId).contains(ad)) {
                    // LinkedList.remove matches with equals, so an equal but different object is
                    // also removed.
                    adQueues.get(posId).remove(ad);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes only this loader's containers from the activity's content view; the game's own views
     * stay.
     */
    public void removeViews() {
        // Before createContainers has run on the UI thread rootView is null and nothing is
        // removed.
        if (rootView != null) {
            rootView.removeView(bottomContainer);
            rootView.removeView(floatContainer);
            rootView.removeView(fullContainer);
        }
    }

    protected void sendInitMessage() {
        if (handler != null) {
            Message msg = new Message();
            msg.what = messageId;
            handler.sendMessage(msg);
        }
    }

    /**
     * Called on this loader's HandlerThread, not the UI thread, so overrides that touch views must
     * post to the UI thread as createContainers does.
     */
    protected void onMessage(Message msg) {

    }

    protected boolean isEnabled() {
        return true;
    }

    /**
     * eventId becomes what and event becomes obj, which is where onMessage reads them back.
     */
    protected void sendMessage(int eventId, Object event) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = eventId;
            msg.obj = event;
            handler.sendMessage(msg);
        }
    }

    protected class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            onMessage(msg);
        }
    }


    public void createContainers() {
        // With no current activity nothing is created and every container stays null, so code that
        // adds views to them has to check for null.
        if (Utils.getActivity() != null) {
            // 创建容器
            Utils.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        rootView = Utils.getActivity().findViewById(android.R.id.content);
                        fullContainer = new FrameLayout(Utils.getActivity());
                        FrameLayout.LayoutParams fullParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        fullContainer.setLayoutParams(fullParams);
                        bottomContainer = new FrameLayout(Utils.getActivity());
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        // The banner container spans the full width with its own height and sits
                        // at the bottom centre; floatContainer takes its content's size at the
                        // default top-start position.
                        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                        bottomContainer.setLayoutParams(params);
                        rootView.addView(bottomContainer);
                        floatContainer = new FrameLayout(Utils.getActivity());
                        FrameLayout.LayoutParams floatParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        floatContainer.setLayoutParams(floatParams);
                        rootView.addView(floatContainer);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void showSplash(AdCallback listener) {

    }

    @Override
    public void showRewardVideo(AdCallback listener) {

    }

    @Override
    public void hideSplash() {
    }

    @Override
    public void showBanner(AdCallback listener) {
    }

    @Override
    public void loadBanner(AdCallback listener, int width, int height) {

    }

    @Override
    public void hideBanner() {
        // Only visibility changes; the container and any ad view in it stay attached.
        if (bottomContainer != null) {
            bottomContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void closeBanner(String posId, String adId, boolean destroyView) {

    }

    @Override
    public void showFeed(AdCallback listener, String posId, String adId) {

    }

    @Override
    public void loadFeed(AdCallback listener, String posId, int width, int height, String adId) {
    }

    @Override
    public void loadRewardVideo(AdCallback listener, String interId, String bannerId) {

    }

    @Override
    public void playRewardVideo(AdCallback listener, String interId, String bannerId) {

    }

    @Override
    public void hideRewardVideo(AdCallback listener, String interId, String bannerId) {
    }

    @Override
    public void closeInterstitial(String interId, String bannerId, boolean show) {

    }

    @Override
    public void showInterstitial(AdCallback listener) {
    }

    @Override
    public void showSplash(AdCallback listener, String posId, String adId) {
    }

    @Override
    public void showRewardVideo(AdCallback listener, String posId, String adId) {
    }

    @Override
    public void showBanner(AdCallback listener, String posId, String adId) {
    }

    @Override
    public void showInterstitial(AdCallback listener, String posId, String adId) {
    }

    @Override
    public void hideFeed(String posId, String adId, boolean destroyView) {
    }

    @Override
    public void loadRewardVideo(Platform platform, AdLoadCallback callback, int retryCount) {
    }

    @Override
    public void loadInterstitial(Platform platform, AdLoadCallback callback, int retryCount) {
    }

    @Override
    public void onAdStateChange(String pos, String posId) {
    }

    @Override
    public void reportError(int errId, String errInfo, String posId) {
    }

    protected void dispatchClose(AdController.AdType type, String posId, String adId) {

    }

    protected void dispatchShow(AdController.AdType type, String posId, String adId) {
        // Only the listener for this type is called; a null type makes the switch throw
        // NullPointerException.
        switch (type) {
            case banner:
                if (bannerListener != null) {
                    bannerListener.onAdShow(posId, adId);
                }
                break;
            case splash:
                if (splashListener != null) {
                    splashListener.onAdShow(posId, adId);
                }
                break;
            case rewardVideo:
                if (rewardVideoListener != null) {
                    rewardVideoListener.onAdShow(posId, adId);
                }
                break;
            case interstitial:
                if (interstitialListener != null) {
                    interstitialListener.onAdShow(posId, adId);
                }
                break;
            case feed:
                if (feedListener != null) {
                    feedListener.onAdShow(posId, adId);
                }
                break;
            default:
                break;
        }

    }

    protected void dispatchShowFail(AdController.AdType type, String posId, String adId) {
        // Same routing as dispatchShow, calling onAdShowFail instead.
        switch (type) {
            case banner:
                if (bannerListener != null) {
                    bannerListener.onAdShowFail(posId, adId);
                }
                break;
            case splash:
                if (splashListener != null) {
                    splashListener.onAdShowFail(posId, adId);
                }
                break;
            case rewardVideo:
                if (rewardVideoListener != null) {
                    rewardVideoListener.onAdShowFail(posId, adId);
                }
                break;
            case interstitial:
                if (interstitialListener != null) {
                    interstitialListener.onAdShowFail(posId, adId);
                }
                break;
            case feed:
                if (feedListener != null) {
                    feedListener.onAdShowFail(posId, adId);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Each loader reports at most one show per ad type over its lifetime: the first call sets the
     * type's flag and sends eventId with adId under the key ID, and later calls return early.
     */
    protected void reportShow(AdController.AdType type, String eventId, String adId) {
        switch (type) {
            case banner:
                if (bannerShown) {
                    return;
                }
                bannerShown = true;
                break;
            case splash:
                if (splashShown) {
                    return;
                }
                splashShown = true;
                break;
            case rewardVideo:
                if (rewardShown) {
                    return;
                }
                rewardShown = true;
                break;
            case interstitial:
                if (interstitialShown) {
                    return;
                }
                interstitialShown = true;
                break;
            case feed:
                if (feedShown) {
                    return;
                }
                feedShown = true;
                break;
            default:
                break;
        }
        new EventReport.Builder(eventId)
                .put("ID", adId)
                .build()
                .report();
    }

    @Override
    public void hideFloat() {
        if (floatContainer != null) {
            floatContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void destroy() {

    }

    @Override
    public int getQueueSize(String posId) {
        // A unit that never had an ad enqueued counts as 0, the same as an emptied queue.
        if (adQueues != null) {
            if (adQueues.containsKey(posId)) {
                return adQueues.get(posId).size();
            }
        }
        return 0;
    }
}
