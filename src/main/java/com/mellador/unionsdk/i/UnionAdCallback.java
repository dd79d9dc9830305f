/*
 * Lets the game receive AdPlayEvent notifications, which Utils.sendEvent delivers to it.
 */
package com.mellador.unionsdk.i;

import com.mellador.unionsdk.utils.AdPlayEvent;

/**
 * 游戏注册的广告事件回调
 */
public interface UnionAdCallback {
    void onEvent(AdPlayEvent event);
}
