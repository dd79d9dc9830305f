// Stand-in for the Kuaishou ad SDK's reward video ad: only the members this project calls.
// Showing plays it through at once: start, end, reward, dismiss, on the main thread; an ad of a
// unit set to fail plays no video but reports a play error.
package com.kwad.sdk.export.i;

import android.app.Activity;

import com.kwad.sdk.video.VideoPlayConfig;
import com.mellador.stubs.StubAds;

public class KsRewardVideoAd {
    private RewardAdInteractionListener listener;
    private boolean shown = false;
    private final String unitId;

    public KsRewardVideoAd(String unitId) {
        this.unitId = unitId;
    }

    public boolean isAdEnable() {
        return !shown;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * The activity and play config are ignored, and the reward comes without any video playing;
     * the real SDK plays the video in the activity.
     */
    public void showRewardVideoAd(Activity activity, VideoPlayConfig config) {
        shown = true;
        StubAds.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && StubAds.isPlayFail(unitId)) {
                    listener.onVideoPlayError(40004, 0);
                } else if (listener != null) {
                    listener.onVideoPlayStart();
                    listener.onVideoPlayEnd();
                    listener.onRewardVerify();
                    listener.onPageDismiss();
                }
            }
        });
    }

    public interface RewardAdInteractionListener {
        void onAdClicked();

        void onPageDismiss();

        void onVideoPlayError(int code, int extra);

        void onVideoPlayEnd();

        void onVideoPlayStart();

        void onRewardVerify();
    }
}
