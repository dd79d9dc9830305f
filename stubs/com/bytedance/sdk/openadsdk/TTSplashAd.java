// Stand-in for the csj (Pangle) ad SDK's splash ad: only the members this project calls. Once its
// view is attached to a window it is shown and its time runs out, on the main thread.
package com.bytedance.sdk.openadsdk;

import android.view.View;

import com.mellador.stubs.StubAds;

public class TTSplashAd {
    private final View view;
    private AdInteractionListener listener;

    TTSplashAd(final View view) {
        this.view = view;
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // There is no countdown here: show and time-over come together in one posted task,
                // which a later detach does not cancel, while the real splash counts down first.
                StubAds.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onAdShow(view, 1);
                            listener.onAdTimeOver();
                        }
                    }
                });
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public View getSplashView() {
        return view;
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }
}
