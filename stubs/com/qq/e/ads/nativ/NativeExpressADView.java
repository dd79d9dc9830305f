// Stand-in for the gdt ad SDK's express feed view: only the members this project calls. A plain blue
// view of the size the ad was loaded with; render tells the exposure on the main thread.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mellador.stubs.StubAds;

public class NativeExpressADView extends FrameLayout {
    private final NativeExpressAD.NativeExpressADListener listener;

    NativeExpressADView(Context context, ADSize size, NativeExpressAD.NativeExpressADListener listener) {
        super(context);
        this.listener = listener;
        setBackgroundColor(0xFF1E6FFF);
        float density = context.getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams((int) (size.width * density), (int) (size.height * density)));
    }

    public void render() {
        StubAds.post(new Runnable() {
            @Override
            public void run() {
                listener.onADExposure(NativeExpressADView.this);
            }
        });
    }

    /**
     * Empty here; the gdt SDK's destroy frees the ad view.
     */
    public void destroy() {
    }
}
