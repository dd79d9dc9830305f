// Stand-in for the Mintegral ad SDK's RewardVideoListener: only the members this project calls.
package com.mbridge.msdk.out;

public interface RewardVideoListener {
    void onVideoLoadSuccess(String unitId);

    void onVideoLoadFail(String errorMsg);

    void onAdShow();

    void onShowFail(String errorMsg);

    void onVideoAdClicked(String unitId);

    void onVideoComplete(String unitId);

    void onAdClose(boolean isCompleteView, String rewardName, float rewardAmount);
}
