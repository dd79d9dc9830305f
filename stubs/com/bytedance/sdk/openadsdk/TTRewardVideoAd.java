// Stand-in for the csj (Pangle) ad SDK's reward video ad: only the members this project calls.
// Showing plays it through at once: shown, reward, closed, on the main thread; an ad of a unit set
// to fail reports a video error instead.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

import com.mellador.stubs.StubAds;

public class TTRewardVideoAd {
    private RewardAdInteractionListener listener;
    private final String codeId;

    public TTRewardVideoAd(String codeId) {
        this.codeId = codeId;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * The activity goes unused, and the reward is always verified with amount 1, while the real
     * SDK reports the unit's configured reward.
     */
    public void showRewardVideoAd(Activity activity) {
        StubAds.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && StubAds.isPlayFail(codeId)) {
                    listener.onVideoError();
                } else if (listener != null) {
                    listener.onAdShow();
                    listener.onRewardVerify(true, 1, "reward");
                    listener.onAdClose();
                }
            }
        });
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName);
    }
}
