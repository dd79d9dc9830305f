/*
 * Describes one ad source in a plan, from its configured order, limits and prices to the runtime
 * counters AdManager keeps on it. The copy constructors clone a template source for a concrete
 * position; another constructor builds a default-strategy source from just a type and a position.
 */
package com.mellador.unionsdk.model;

/**
 * 方案中的一个广告源；AdManager 计数与时间也记在这里
 */
public class Platform {
    public int type;//1 gdt 2 csj 3 mtg 4 ks
    public String name;
    public int idx;
    public int hierarchy;
    public String sort;
    public int sortInt;
    public int limit;
    public int repellingTime;//秒
    public int impression_time_limit;//秒
    public String posId;
    public String posName;
    public int basePrice;
    public int biddingPrice;
    public String mtgBiddingToken;
    public boolean defaultStrategy;
    public int adShowCount;
    public int failCount;
    public boolean lastShowFail;
    public long lastTime;
    public long countAdShowTime;

    /**
     * Copies the template's type, name, ordering and limits, but not sortInt, mtgBiddingToken or
     * any counter. A copy therefore starts with zero counts, a lastTime of 0 and lastShowFail
     * false.
     */
    public Platform(Platform platform, String posId, String posName, int basePrice, int biddingPrice) {
        this.type = platform.type;
        this.name = platform.name;
        this.idx = platform.idx;
        this.hierarchy = platform.hierarchy;
        this.sort = platform.sort;
        this.limit = platform.limit;
        this.repellingTime = platform.repellingTime;
        this.impression_time_limit = platform.impression_time_limit;
        this.posId = posId;
        this.posName = posName;
        this.basePrice = basePrice;
        this.biddingPrice = biddingPrice;
    }

    /**
     * The only constructor that sets sortInt; the five-argument copy leaves it at 0.
     */
    public Platform(Platform platform, String posId, String posName, int sortInt, int basePrice, int biddingPrice) {
        this(platform, posId, posName, basePrice, biddingPrice);
        this.sortInt = sortInt;
    }

    /**
     * 默认策略广告源
     */
    public Platform(int type, String posId, String posName) {
        // Every limit, price and timing field stays at zero here, and only defaultStrategy marks
        // the source.
        this.type = type;
        this.posId = posId;
        this.posName = posName;
        this.defaultStrategy = true;
    }
}
