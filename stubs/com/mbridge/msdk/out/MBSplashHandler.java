// Stand-in for the Mintegral ad SDK's splash handler: only the members this project calls.
// preLoad answers on the main thread, with "no fill" for a unit set to no fill. Showing puts a
// plain purple View into the given group and runs through at once: shown, dismissed.
package com.mbridge.msdk.out;

import android.view.View;
import android.view.ViewGroup;

import com.mellador.stubs.StubAds;

public class MBSplashHandler {
    private final String unitId;
    private MBSplashLoadListener loadListener;
    private MBSplashShowListener showListener;
    private boolean ready = false;

    public MBSplashHandler(String unitId) {
        this.unitId = unitId;
    }

    public void setSplashLoadListener(MBSplashLoadListener listener) {
        this.loadListener = listener;
    }

    public void setSplashShowListener(MBSplashShowListener listener) {
        this.showListener = listener;
    }

    public void preLoad() {
        StubAds.post(new Runnable() {
            @Override
            public void run() {
                if (StubAds.isNoFill(unitId)) {
                    loadListener.onLoadFailed("no fill", 1);
                } else {
                    ready = true;
                    loadListener.onLoadSuccessed(1);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show(ViewGroup group) {
        ready = false;
        View view = new View(group.getContext());
        view.setBackgroundColor(0xFF7B1FA2);
        group.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        StubAds.post(new Runnable() {
            @Override
            public void run() {
                showListener.onShowSuccessed();
                // type 2: the countdown ran out
                showListener.onDismiss(2);
            }
        });
    }
}
