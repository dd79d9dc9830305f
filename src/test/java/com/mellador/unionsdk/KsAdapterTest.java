/*
 * Checks the ks adapter with the KS config taken from AdInitTest. Ads queued at init are shown
 * through AdManager, and a no-fill unit reports an error while its loader logs a failure. Tests
 * wait on analytics log counts through AdInitTest.logged and on recorded events through has.
 * tearDown resets StubAds and releases the SDK, so fills and SDK state do not carry between tests.
 */
package com.mellador.unionsdk;

import static com.mellador.unionsdk.AdInitTest.KS;
import static com.mellador.unionsdk.AdInitTest.logged;
import static com.mellador.unionsdk.utils.AdPlayEvent.INIT_FINISHED;
import static com.mellador.unionsdk.utils.AdPlayEvent.INTERSTITIAL_CLOSE;
import static com.mellador.unionsdk.utils.AdPlayEvent.INTERSTITIAL_START;
import static com.mellador.unionsdk.utils.AdPlayEvent.REWARD_CLOSE;
import static com.mellador.unionsdk.utils.AdPlayEvent.REWARD_COMPLETE;
import static com.mellador.unionsdk.utils.AdPlayEvent.REWARD_START;
import static org.junit.Assert.assertEquals;

import com.mellador.stubs.StubAds;
import com.mellador.unionsdk.ad.WaterfallLoader;
import com.mellador.unionsdk.utils.AdPlayEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * KuaishouAdController loads into its queue and shows through AdManager (positions 101
 * reward and 102 interstitial, plan 2).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class KsAdapterTest {

    @After
    public void tearDown() {
        // Resets the no-fill that noFillReportsErrorAndFailsLoad sets, so it does not leak into a
        // later test.
        StubAds.setNoFill();
        UnionSdkUtils.release();
    }

    /**
     * Builds a waitFor condition that rechecks the event list on every poll, so an event recorded
     * after the call still ends the wait.
     */
    static Callable<Boolean> has(final AdTestSupport ad, final AdPlayEvent event) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ad.events.contains(event);
            }
        };
    }

    /** Both ads are queued before the show; the show takes them through AdManager's selection. */
    @Test
    public void rewardAndInterstitialLoadAndShow() throws Exception {
        AdTestSupport ad = new AdTestSupport().start(KS);
        // Both fills are awaited first, so each show finds its ad already in the queue.
        AdTestSupport.waitFor(logged("UMeng", "event ks_ad_fill {ID=ks_reward}", 1), 3000);
        AdTestSupport.waitFor(logged("UMeng", "event ks_ad_fill {ID=ks_interstitial}", 1), 3000);
        UnionSdkUtils.showRewardVideo("101");
        // The interstitial is shown only after the reward closes, so the two sets of events cannot
        // interleave.
        AdTestSupport.waitFor(has(ad, REWARD_CLOSE), 3000);
        UnionSdkUtils.showInterstitial("102");
        AdTestSupport.waitFor(has(ad, INTERSTITIAL_CLOSE), 3000);
        // The interstitial's events follow the reward's close, matching the order of the waits
        // above.
        assertEquals(Arrays.asList(INIT_FINISHED, REWARD_START, REWARD_COMPLETE, REWARD_CLOSE,
                INTERSTITIAL_START, INTERSTITIAL_CLOSE), ad.events);
    }

    /** A no-fill unit reports ks_ad_error and its loader hears onLoadFailed. */
    @Test
    public void noFillReportsErrorAndFailsLoad() throws Exception {
        // Only unit 4004 is set to no fill; the error log below carries the ks_reward name for it.
        StubAds.setNoFill("4004");
        new AdTestSupport().start(KS);
        // The error event's ID joins the unit name, the code and the message with underscores.
        AdTestSupport.waitFor(logged("UMeng", "event ks_ad_error {ID=ks_reward_40003_no fill}", 1), 3000);
        // Polls WaterfallLoader's log tag for its failure message naming unit 4004.
        AdTestSupport.waitFor(logged(WaterfallLoader.class.getName(), "加载失败,id:4004", 1), 3000);
    }
}
