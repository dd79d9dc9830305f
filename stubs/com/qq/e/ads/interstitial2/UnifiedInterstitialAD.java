// Stand-in for the gdt ad SDK's interstitial: only the members this project calls. A load answers on
// the main thread (received, or no fill 5004 for a unit set to no fill); showing plays it through
// at once: exposure, closed.
package com.qq.e.ads.interstitial2;

import android.app.Activity;

import com.mellador.stubs.StubAds;
import com.qq.e.comm.util.AdError;

public class UnifiedInterstitialAD {
    private final String posId;
    private final UnifiedInterstitialADListener listener;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadFullScreenAD() {
        StubAds.post(new Runnable() {
            @Override
            public void run() {
                if (StubAds.isNoFill(posId)) {
                    listener.onNoAD(new AdError(5004, "no fill"));
                } else {
                    listener.onADReceive();
                }
            }
        });
    }

    public void showFullScreenAD(Activity activity) {
        StubAds.post(new Runnable() {
            @Override
            public void run() {
                listener.onADExposure();
                listener.onADClosed();
            }
        });
    }
}
