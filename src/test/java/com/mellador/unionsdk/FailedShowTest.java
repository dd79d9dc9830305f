/*
 * Runs one reward-video request whose shows all fail and checks that it ends in a single
 * REWARD_VIDEO_FAILED with no toast. The config is the example UnionConfig with gdt and mtg
 * removed, so only ks and csj take part. StubAds makes both reward units fail on play. The test
 * waits for both fills, shows position 101, and then checks the platform picks, the analytics
 * request count and the recorded event list after the timeout has passed.
 */
package com.mellador.unionsdk;

import static com.mellador.unionsdk.AdTestSupport.waitFor;
import static com.mellador.unionsdk.PlacementAdCallsTest.filled;
import static com.mellador.unionsdk.PlacementAdCallsTest.logs;
import static com.mellador.unionsdk.PlacementAdCallsTest.picks;
import static com.mellador.unionsdk.utils.AdPlayEvent.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mellador.stubs.StubAds;
import com.mellador.unionsdk.ad.AdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * A reward video whose shows fail; its own JVM, since AdManager keeps the adapters of earlier
 * configs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class FailedShowTest {
    private AdTestSupport ad;

    /** Failed reward shows move on to the next source, the last failure ends the request once. */
    @Test
    public void failedRewardShowsRetryThenFailOnce() throws Exception {
        // Set before start so the play failure applies to the reward units loaded at init as well
        // as to any later load.
        StubAds.setPlayFail("4004", "2004");
        JsonObject config = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("example/assets/UnionConfig.json")), "UTF-8")).getAsJsonObject();
        // With gdt and mtg gone, the retry chain has exactly two sources to try before the request
        // fails.
        config.remove("gdt");
        config.remove("mtg");
        ad = new AdTestSupport().start(config.toString());
        // Both fills are awaited so the hierarchy has cached ads to pick from when the show is
        // called.
        filled("ks_ad_fill", "ks_reward");
        filled("csj_ad_fill", "csj_reward");
        UnionSdkUtils.showRewardVideo("101");
        waitFor(() -> ad.events.contains(REWARD_VIDEO_FAILED), 5000);
        // ks and csj picked from the hierarchy, then csj loaded afresh as the default source
        assertEquals(asList("ks", "csj"), picks());
        // Two csj reward requests in total: the load at init and the fresh load described above.
        assertEquals(2, logs("UMeng", "event csj_ad_request {ID=csj_reward}").size());
        // Advancing the main looper past SHORT_TIMEOUT lets the request's timeout come due. The
        // sleep and second idle give work posted from AdManager's thread time to reach the main
        // looper, so a second failure event or a toast would appear in the checks below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdManager.SHORT_TIMEOUT));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one failure event after the timeout has passed shows the request was ended once,
        // by the last failed show.
        assertEquals(asList(INIT_FINISHED, REWARD_VIDEO_FAILED), ad.events);
        // No toast, unlike the timeout path in noFillEverywhereTimesOut, which toasts.
        assertNull(ShadowToast.getLatestToast());
    }
}
