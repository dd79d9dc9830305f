// Stand-in for the Mintegral ad SDK's BannerAdListener: only the members this project calls.
package com.mbridge.msdk.out;

public interface BannerAdListener {
    void onLoadSuccessed();

    void onLoadFailed(String msg);

    void onLogImpression();

    void onClick();

    void onCloseBanner();
}
