/*
 * A mediation plan: its ad sources as a flat list in platforms and grouped by level in
 * hierarchies.
 */
package com.mellador.unionsdk.model;

import java.util.List;

/**
 * 广告方案：planType 1瀑布流，2顺序平均
 */
public class Plan {
    public int id;
    public String name;
    public int planType;
    public int multiHierarchy;
    public List<Platform> platforms;
    public List<List<Platform>> hierarchies;
}
