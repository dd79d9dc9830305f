// Stand-in for the Mintegral ad SDK's MBSplashLoadListener: only the members this project calls.
package com.mbridge.msdk.out;

public interface MBSplashLoadListener {
    void onLoadSuccessed(int reqType);

    void onLoadFailed(String msg, int reqType);
}
