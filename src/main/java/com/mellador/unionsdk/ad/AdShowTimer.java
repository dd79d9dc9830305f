/*
 * Measures how long an ad takes to appear and reports it as events. The caller supplies an overall
 * start time to the constructor, start() stamps when the show is attempted, and the show callbacks
 * report the elapsed uptime. A successful show reports both durations; a failure reports only the
 * per-ad one.
 */
package com.mellador.unionsdk.ad;

import android.os.SystemClock;

import com.mellador.unionsdk.interfaces.AdCallback;
import com.mellador.unionsdk.utils.EventReport;

public class AdShowTimer implements AdCallback {

    private long globalStart;
    private long startTime;
    private String placement;

    /**
     * startTime must be a SystemClock.uptimeMillis() value, since onAdShow subtracts it from that
     * clock.
     */
    public AdShowTimer(String placement, long startTime) {
        this.globalStart = startTime;
        this.placement = placement;
    }

    public void start() {
        startTime = SystemClock.uptimeMillis();
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public void onAdShow(String posId,String adId) {
        new EventReport.Builder("ad_show_time").put("ID",adId)
                .setDuration(SystemClock.uptimeMillis() - startTime).build().report();
        new EventReport.Builder("ad_time").put("Placement",placement)
                .setDuration(SystemClock.uptimeMillis() - globalStart).build()
                .report();

    }

    @Override
    public void onAdShowFail(String posId,String adId) {
        new EventReport.Builder("ad_impression_fail").put("ID",adId)
                .setDuration(SystemClock.uptimeMillis() - startTime).build().report();
    }

    @Override
    public void onAdClose(String posId,String adId) {

    }




}
