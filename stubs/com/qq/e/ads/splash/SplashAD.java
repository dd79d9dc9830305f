// Stand-in for the gdt ad SDK's splash: only the members this project calls.
package com.qq.e.ads.splash;

import android.view.ViewGroup;

public class SplashAD {
    public void showAd(ViewGroup container) {
    }
}
