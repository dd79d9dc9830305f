// Stand-in for the gdt ad SDK's express feed ad: only the members this project calls. A load answers
// on the main thread with one view of the asked size, or with no fill (5004) for a unit set to no
// fill.
package com.qq.e.ads.nativ;

import android.content.Context;

import com.mellador.stubs.StubAds;
import com.qq.e.comm.util.AdError;

import java.util.Collections;
import java.util.List;

public class NativeExpressAD {
    private final Context context;
    private final ADSize size;
    private final String posId;
    private final NativeExpressADListener listener;

    public NativeExpressAD(Context context, ADSize size, String posId, NativeExpressADListener listener) {
        this.context = context;
        this.size = size;
        this.posId = posId;
        this.listener = listener;
    }

    /**
     * count is ignored and one view comes back, where the gdt SDK can return up to count ads.
     */
    public void loadAD(int count) {
        StubAds.post(new Runnable() {
            @Override
            public void run() {
                if (StubAds.isNoFill(posId)) {
                    listener.onNoAD(new AdError(5004, "no fill"));
                } else {
                    listener.onADLoaded(Collections.singletonList(new NativeExpressADView(context, size, listener)));
                }
            }
        });
    }

    public interface NativeExpressADListener {
        void onNoAD(AdError error);

        void onADLoaded(List<NativeExpressADView> list);

        void onRenderFail(NativeExpressADView view);

        void onADExposure(NativeExpressADView view);

        void onADClicked(NativeExpressADView view);

        void onADClosed(NativeExpressADView view);
    }
}
