// Stand-in for the csj (Pangle) ad SDK's express ad (banner and feed): only the members this project
// calls. Rendering answers on the main thread with its view at the slot's size, then tells it shown
// if that view was put on a window.
package com.bytedance.sdk.openadsdk;

import android.view.View;

import com.mellador.stubs.StubAds;

public class TTNativeExpressAd {
    private final View view;
    private final float width;
    private final float height;
    private ExpressAdInteractionListener listener;

    TTNativeExpressAd(View view, float width, float height) {
        this.view = view;
        this.width = width;
        this.height = height;
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    public void render() {
        StubAds.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRenderSuccess(view, width, height);
                    if (view.isAttachedToWindow()) {
                        listener.onAdShow(view, 1);
                    }
                }
            }
        });
    }

    /**
     * Only drops the listener, so a render already posted reports nothing; the real destroy also
     * frees the ad's resources.
     */
    public void destroy() {
        listener = null;
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }
}
