// Stand-in for the gdt ad SDK's banner view: only the members this project calls. A plain blue
// view; loadAD answers on the main thread with received then exposure, or with no fill (5004) for
// a unit set to no fill.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.widget.FrameLayout;

import com.mellador.stubs.StubAds;
import com.qq.e.comm.util.AdError;

public class UnifiedBannerView extends FrameLayout {
    private final String posId;
    private final UnifiedBannerADListener listener;

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.posId = posId;
        this.listener = listener;
        setBackgroundColor(0xFF1E6FFF);
    }

    public void loadAD() {
        StubAds.post(new Runnable() {
            @Override
            public void run() {
                if (StubAds.isNoFill(posId)) {
                    listener.onNoAD(new AdError(5004, "no fill"));
                } else {
                    listener.onADReceive();
                    // Exposure follows at once, shown or not; the gdt SDK tells it once the banner
                    // is on screen.
                    listener.onADExposure();
                }
            }
        });
    }

    public void destroy() {
    }
}
