// Stand-in for the csj (Pangle) ad SDK's full-screen video ad: only the members this project calls.
// Showing plays it through at once: shown, closed, on the main thread.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

import com.mellador.stubs.StubAds;

public class TTFullScreenVideoAd {
    private FullScreenVideoAdInteractionListener listener;

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * The activity is ignored here; the real SDK plays the video in it.
     */
    public void showFullScreenVideoAd(Activity activity) {
        StubAds.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdShow();
                    listener.onAdClose();
                }
            }
        });
    }

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();
    }
}
