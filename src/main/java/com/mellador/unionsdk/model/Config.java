/*
 * Holds the SDK configuration read from JSON. It has analytics keys, one Network block per ad
 * network with its app credentials and its position lists per ad type, and optional size settings
 * for feed and banner ads. Each position is a PosInfo, so it carries its own size fields next to
 * its id and name.
 */
package com.mellador.unionsdk.model;

import java.util.List;

/**
 * assets/UnionConfig.json, as UnionSdkUtils.init parses it.
 */
public class Config {
    public String UMKey;
    public String UMChannel;
    public String unionSdkAppId;//游戏配置key
    public int privacyShowContract;//1显示联系方式
    public Network gdt;
    public Network csj;
    public Network mtg;
    public Network ks;
    public CustomSize feedConfig;
    public CustomSize bannerSize;

    /**
     * 一个广告平台的参数与各类型广告位
     */
    public static class Network {
        public String appId;
        public String appName;
        public String appKey;
        public List<PosInfo> banner;
        public List<PosInfo> splash;
        public List<PosInfo> interstitial;
        public List<PosInfo> rewardVideo;
        public List<PosInfo> feed;
    }

    /**
     * 设计尺寸：mode 1按宽缩放，2按高缩放
     */
    public static class CustomSize {
        public float width;
        public float height;
        public int mode;
        public float designResolutionWidth;
        public float designResolutionHeight;
    }
}
