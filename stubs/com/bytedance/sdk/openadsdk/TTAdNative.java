// Stand-in for the csj (Pangle) ad SDK's TTAdNative: only the members this project calls. A load
// answers on the main thread with one ad, or with error 20001 for a unit set to no fill. Splash,
// banner and feed views are plain orange Views.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

import com.mellador.stubs.StubAds;

import java.util.Collections;
import java.util.List;

public class TTAdNative {
    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public void loadRewardVideoAd(AdSlot slot, final RewardVideoAdListener listener) {
        answer(slot, listener, new Runnable() {
            @Override
            public void run() {
                listener.onRewardVideoAdLoad(new TTRewardVideoAd(slot.codeId));
            }
        });
    }

    public void loadFullScreenVideoAd(AdSlot slot, final FullScreenVideoAdListener listener) {
        answer(slot, listener, new Runnable() {
            @Override
            public void run() {
                listener.onFullScreenVideoAdLoad(new TTFullScreenVideoAd());
            }
        });
    }

    public void loadSplashAd(AdSlot slot, final SplashAdListener listener) {
        answer(slot, listener, new Runnable() {
            @Override
            public void run() {
                listener.onSplashAdLoad(new TTSplashAd(adView()));
            }
        });
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadNativeExpressAd(slot, listener);
    }

    public void loadNativeExpressAd(final AdSlot slot, final NativeExpressAdListener listener) {
        answer(slot, listener, new Runnable() {
            @Override
            public void run() {
                listener.onNativeExpressAdLoad(Collections.singletonList(
                        new TTNativeExpressAd(adView(), slot.width, slot.height)));
            }
        });
    }

    private View adView() {
        View view = new View(context);
        view.setBackgroundColor(0xFFE67E22);
        return view;
    }

    /**
     * No request is sent, unlike the real SDK, which fetches ads over the network; only the codeId
     * decides which answer comes.
     */
    private void answer(final AdSlot slot, final CommonListener listener, final Runnable fill) {
        StubAds.post(new Runnable() {
            @Override
            public void run() {
                if (StubAds.isNoFill(slot.codeId)) {
                    listener.onError(20001, "no fill");
                } else {
                    fill.run();
                }
            }
        });
    }

    public interface CommonListener {
        void onError(int code, String message);
    }

    public interface RewardVideoAdListener extends CommonListener {
        void onRewardVideoAdLoad(TTRewardVideoAd ad);
    }

    public interface FullScreenVideoAdListener extends CommonListener {
        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);
    }

    public interface SplashAdListener extends CommonListener {
        void onSplashAdLoad(TTSplashAd ad);
    }

    public interface NativeExpressAdListener extends CommonListener {
        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }
}
