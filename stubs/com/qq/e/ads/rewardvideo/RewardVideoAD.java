// Stand-in for the gdt ad SDK's reward video: only the members this project calls. A load answers on
// the main thread (loaded, or no fill 5004 for a unit set to no fill); showing plays it through at
// once: exposure, reward, close.
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.content.Context;

import com.mellador.stubs.StubAds;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;

public class RewardVideoAD {
    private final String posId;
    private final RewardVideoADListener listener;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        StubAds.post(new Runnable() {
            @Override
            public void run() {
                if (StubAds.isNoFill(posId)) {
                    listener.onError(new AdError(5004, "no fill"));
                } else {
                    listener.onADLoad();
                }
            }
        });
    }

    public void showAD(Activity activity) {
        StubAds.post(new Runnable() {
            @Override
            public void run() {
                listener.onADExpose();
                // Always an empty map here, where the gdt SDK can fill it with server-side
                // verification data.
                listener.onReward(new HashMap<String, Object>());
                listener.onADClose();
            }
        });
    }
}
