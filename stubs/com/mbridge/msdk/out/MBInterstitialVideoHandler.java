// Stand-in for the Mintegral ad SDK's interstitial video handler: only the members this project
// calls. A load answers on the main thread, with "no fill" for a unit set to no fill. Showing plays
// it through at once: shown, complete, closed, on the main thread.
package com.mbridge.msdk.out;

import android.content.Context;

import com.mbridge.msdk.interstitialvideo.out.InterstitialVideoListener;
import com.mellador.stubs.StubAds;

public class MBInterstitialVideoHandler {
    private final String unitId;
    private InterstitialVideoListener listener;
    private boolean ready = false;

    public MBInterstitialVideoHandler(Context context, String unitId) {
        this.unitId = unitId;
    }

    public void setInterstitialVideoListener(InterstitialVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        StubAds.post(new Runnable() {
            @Override
            public void run() {
                if (StubAds.isNoFill(unitId)) {
                    listener.onVideoLoadFail("no fill");
                } else {
                    ready = true;
                    listener.onVideoLoadSuccess(unitId);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        ready = false;
        StubAds.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdShow();
                listener.onVideoComplete(unitId);
                listener.onAdClose(true);
            }
        });
    }
}
