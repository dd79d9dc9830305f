/*
 * A configured ad position: its id and name plus the size settings it inherits.
 */
package com.mellador.unionsdk.model;

/**
 * 广告位：id、名称与尺寸
 */
public class PosInfo extends Config.CustomSize {
    public String posId;
    public String posName;
}
