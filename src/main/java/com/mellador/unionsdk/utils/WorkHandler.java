/*
 * Runs posted messages and runnables on whichever Looper the caller passes in.
 */
package com.mellador.unionsdk.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler of AdController's work thread.
 */
public class WorkHandler extends Handler {
    public WorkHandler(Looper looper) {
        super(looper);
    }
}
