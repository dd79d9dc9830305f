// Shared by the ad network stand-ins in stubs/: which ad units answer no fill, whose ads fail to
// play, and the main thread their callbacks run on. Not part of any real SDK.
package com.mellador.stubs;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class StubAds {
    private static final Set<String> noFill = new HashSet<>();
    private static final Set<String> playFail = new HashSet<>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * A test's own call: loads of these ad units answer no fill.
     */
    public static synchronized void setNoFill(String... unitIds) {
        noFill.clear();
        for (String id : unitIds) {
            noFill.add(id);
        }
    }

    public static synchronized boolean isNoFill(String unitId) {
        return noFill.contains(unitId);
    }

    /**
     * A test's own call: loaded ads of these ad units fail when shown (ks and csj reward videos).
     */
    public static synchronized void setPlayFail(String... unitIds) {
        playFail.clear();
        for (String id : unitIds) {
            playFail.add(id);
        }
    }

    public static synchronized boolean isPlayFail(String unitId) {
        return playFail.contains(unitId);
    }

    public static void post(Runnable r) {
        main.post(r);
    }
}
