/*
 * A Runnable that handles an ad load timeout. When run and not cancelled, it shows a long toast
 * and, if a placement was given, reports an ad_time event with AdManager.SHORT_TIMEOUT as its
 * duration. setCancelled must be called before run to suppress that handling. Subclasses can
 * change it by overriding onTimeout or shouldShowToast.
 */
package com.mellador.unionsdk.ad;

import android.text.TextUtils;
import android.widget.Toast;

import com.mellador.unionsdk.utils.EventReport;
import com.mellador.unionsdk.utils.Utils;

public class  AdTimeoutTask implements Runnable {
    /**
     * 超时请求处理
     */
    public boolean hasRun = false;
    private String placement="";
    private boolean cancelled = false;

    public AdTimeoutTask(String placement){
        this.placement=placement;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public void run() {
        hasRun = true;
        if (!cancelled) {
            onTimeout();
        }
    }

    protected void onTimeout() {
        if (shouldShowToast()) {
            Toast.makeText(Utils.getContext(), "加载广告超时", Toast.LENGTH_LONG).show();
        }
        // An empty placement, which is the default, skips the report but still shows the toast.
        if (!TextUtils.isEmpty(placement)){
            new EventReport.Builder("ad_time")
                    .put("Placement",placement)
                    .setDuration(AdManager.SHORT_TIMEOUT)
                    .build().report();
        }
    }

    protected boolean shouldShowToast() {
        return true;
    }

}
