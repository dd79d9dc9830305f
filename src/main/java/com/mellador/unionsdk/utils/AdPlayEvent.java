/*
 * Lists the ad lifecycle events that the SDK reports to the game through Utils.sendEvent.
 */
package com.mellador.unionsdk.utils;

/**
 * 发给游戏 UnionAdCallback 的广告事件
 */
public enum AdPlayEvent {
    INIT_FINISHED,
    SPLASH_FAILED,
    REWARD_START,
    REWARD_COMPLETE,
    REWARD_CLOSE,
    REWARD_VIDEO_FAILED,
    INTERSTITIAL_START,
    INTERSTITIAL_CLOSE,
    INTERSTITIAL_FAILED,
    FEED_FAILED
}
