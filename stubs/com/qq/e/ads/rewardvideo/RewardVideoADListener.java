// Stand-in for the gdt ad SDK's reward video listener: only the members this project calls.
package com.qq.e.ads.rewardvideo;

import com.qq.e.comm.util.AdError;

import java.util.Map;

public interface RewardVideoADListener {
    void onADLoad();

    void onADExpose();

    void onReward(Map<String, Object> map);

    void onADClick();

    void onADClose();

    void onError(AdError error);
}
