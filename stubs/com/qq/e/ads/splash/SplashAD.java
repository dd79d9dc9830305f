// Stand-in for the gdt ad SDK's splash: only the members this project calls. fetchAdOnly answers on
// the main thread (loaded, or no fill 5004 for a unit set to no fill); showAd puts a plain blue view
// into the container, tells the exposure, and is dismissed when its 5 s countdown ends.
package com.qq.e.ads.splash;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.mellador.stubs.StubAds;
import com.qq.e.comm.util.AdError;

public class SplashAD {
    private final String posId;
    private final SplashADListener listener;

    /**
     * fetchDelay is ignored; in the gdt SDK it caps how long a fetch may take.
     */
    public SplashAD(Context context, String posId, SplashADListener listener, int fetchDelay) {
        this.posId = posId;
        this.listener = listener;
    }

    public void fetchAdOnly() {
        StubAds.post(new Runnable() {
            @Override
            public void run() {
                if (StubAds.isNoFill(posId)) {
                    listener.onNoAD(new AdError(5004, "no fill"));
                } else {
                    // Fixed 30 minutes ahead; the gdt SDK's comes with the fetched ad.
                    listener.onADLoaded(SystemClock.elapsedRealtime() + 30 * 60 * 1000L);
                }
            }
        });
    }

    public void showAd(final ViewGroup container) {
        View view = new View(container.getContext());
        view.setBackgroundColor(0xFF1E6FFF);
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        StubAds.post(new Runnable() {
            @Override
            public void run() {
                listener.onADExposure();
                container.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onADDismissed();
                    }
                }, 5000);
            }
        });
    }
}
