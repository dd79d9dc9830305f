/*
 * A plain data holder for a game's ad configuration, with public fields and no behaviour. A Game
 * holds PosInfo placements, and each placement holds a nested list of Platform tiers and a flat
 * list of PosIdInfo unit ids.
 */
package com.mellador.unionsdk.model;

import java.util.List;

public class Game {
    public String appId;//游戏
    public String name;//游戏名称
    public int status;
    public long createTime;
    public long updateTime;
    public int platform;
    public String comment;
    public int multiPos;
    public int planId;
    public List<PosInfo> posInfo;

    /**
     * A non-static inner class, so each PosInfo instance is tied to an enclosing Game instance.
     */
    public class PosInfo {
        public long id;
        public String posName;
        public String posTypeStr;
        public int posType;
        public int planType;
        public int planId;
        /**
         * Starts at 0 for each new PosInfo.
         */
        public int failCount=0;
        public String planStr;
        /**
         * A list of Platform lists, one inner list per tier.
         */
        public List<List<Platform>> hierarchies;
        public List<PosIdInfo> posIds;
        public class PosIdInfo {
            public long idx;
            public String posId;
            public String posName;
            public int basePrice;
            public int biddingPrice;
        }
    }
}
