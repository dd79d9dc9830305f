// Stand-in for the Mintegral ad SDK's MBSplashShowListener: only the members this project calls.
package com.mbridge.msdk.out;

public interface MBSplashShowListener {
    void onShowSuccessed();

    void onShowFailed(String msg);

    void onAdClicked();

    void onDismiss(int type);
}
