// Stand-in for the gdt ad SDK's splash listener: only the members this project calls.
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

public interface SplashADListener {
    void onADDismissed();

    void onNoAD(AdError error);

    void onADClicked();

    void onADExposure();

    void onADLoaded(long expireTimestamp);
}
