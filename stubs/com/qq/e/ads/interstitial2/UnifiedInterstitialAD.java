// Stand-in for the gdt ad SDK's interstitial: only the members this project calls.
package com.qq.e.ads.interstitial2;

import android.app.Activity;

public class UnifiedInterstitialAD {
    public void showFullScreenAD(Activity activity) {
    }
}
