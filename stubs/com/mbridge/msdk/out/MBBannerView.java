// Stand-in for the Mintegral ad SDK's banner view: only the members this project calls. A plain
// purple View, sized by its BannerSize (SMART_TYPE: the parent's width, 50 dp high). A load answers
// on the main thread, with "no fill" for a unit set to no fill; the impression is logged once the
// view is attached to a window.
package com.mbridge.msdk.out;

import android.content.Context;
import android.view.View;

import com.mellador.stubs.StubAds;

public class MBBannerView extends View {
    private BannerSize size;
    private String unitId;
    private BannerAdListener listener;

    public MBBannerView(Context context) {
        super(context);
        setBackgroundColor(0xFF7B1FA2);
    }

    public void init(BannerSize size, String unitId) {
        this.size = size;
        this.unitId = unitId;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        StubAds.post(new Runnable() {
            @Override
            public void run() {
                if (StubAds.isNoFill(unitId)) {
                    listener.onLoadFailed("no fill");
                } else {
                    listener.onLoadSuccessed();
                }
            }
        });
    }

    /**
     * Only drops the listener; the Mintegral banner's release also frees its ad.
     */
    public void release() {
        listener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        StubAds.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLogImpression();
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (size.getSizeType() == BannerSize.DEV_SET_TYPE) {
            setMeasuredDimension(size.getWidth(), size.getHeight());
        } else {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (50 * getResources().getDisplayMetrics().density));
        }
    }
}
