/*
 * A process-wide stopwatch. setPaused(false) starts timing only on a change from paused to
 * running, and reset logs the elapsed milliseconds when it was running, then pauses. The methods
 * are synchronized, so calls from several threads see one state.
 */
package com.mellador.unionsdk.utils;

import android.os.SystemClock;

/**
 * Times a reward video or interstitial request from its start until it ends.
 */
public class PlayTimer {
    private static final PlayTimer instance = new PlayTimer();
    private boolean paused = true;
    private long startTime;

    public static PlayTimer getInstance() {
        return instance;
    }

    public synchronized void setPaused(boolean paused) {
        // A repeated unpause keeps the first start: unpaused at 1000 ms and again at 3000, then
        // reset at 5000, it logs 4000.
        if (this.paused && !paused) {
            startTime = SystemClock.uptimeMillis();
        }
        this.paused = paused;
    }

    public synchronized void reset() {
        if (!paused) {
            LogUtil.log(PlayTimer.class.getName(), "play time " + (SystemClock.uptimeMillis() - startTime));
        }
        paused = true;
    }
}
