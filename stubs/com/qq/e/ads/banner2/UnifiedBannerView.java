// Stand-in for the gdt ad SDK's banner view: only the members this project calls.
package com.qq.e.ads.banner2;

import android.content.Context;
import android.widget.FrameLayout;

public class UnifiedBannerView extends FrameLayout {
    public UnifiedBannerView(Context context) {
        super(context);
    }

    public void loadAD() {
    }

    public void destroy() {
    }
}
