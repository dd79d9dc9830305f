/*
 * Exercises the mtg adapter under AdManager with a UnionConfig that names only mtg banner,
 * interstitial and reward units. Each test starts the SDK with a game key, then waits on analytics
 * log lines or on the banner view in the activity's content before checking events, layout or
 * visibility. One test serves its own game config to add a splash unit. release shuts the SDK down
 * and clears adconfig.root between tests.
 */
package com.mellador.unionsdk;

import static com.mellador.unionsdk.AdTestSupport.waitFor;
import static com.mellador.unionsdk.utils.AdPlayEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mbridge.msdk.out.MBBannerView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * The mtg adapter under AdManager (multiPos 1), with mtg the only network of the UnionConfig.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class MtgAdapterTest {
    /**
     * Folder that serveGame writes the served game config into; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AdTestSupport ads;

    private void start(String gameKey) throws Exception {
        // The UnionConfig names no splash unit, so the splash test gets one from a served game
        // config.
        ads = new AdTestSupport().start("{\"unionSdkAppId\":\"" + gameKey + "\",\"mtg\":{\"appId\":\"mtg-app-1\",\"appKey\":\"mtg-key-1\","
                + "\"banner\":[{\"posId\":\"3001\",\"posName\":\"mtg_banner\"}],\"interstitial\":[{\"posId\":\"3003\",\"posName\":\"mtg_interstitial\"}],"
                + "\"rewardVideo\":[{\"posId\":\"3004\",\"posName\":\"mtg_reward\"}]}}");
    }

    @After
    public void release() {
        // Without release, the SDK state of one test would remain for the next.
        UnionSdkUtils.release();
        System.clearProperty("adconfig.root");
    }

    /** An analytics event with this ID was reported. */
    private static boolean logged(String event, String id) {
        // Matches the prefix "event <name> " and then any "ID=<id>" in the rest, so other keys in
        // the braces don't matter. Returns true on the first match.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UMeng")) {
            if (item.msg.startsWith("event " + event + " ") && item.msg.contains("ID=" + id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks only at direct children of content for a container whose first child is an
     * MBBannerView. Returns null when there is none, including before any banner is added.
     */
    private View banner() {
        ViewGroup content = ads.activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0
                    && ((ViewGroup) child).getChildAt(0) instanceof MBBannerView) {
                return ((ViewGroup) child).getChildAt(0);
            }
        }
        return null;
    }

    @Test
    public void bannerShowsInTheBottomContainerAndRemoveBannerHidesIt() throws Exception {
        start("example-game");
        UnionSdkUtils.showBanner("104");
        // banner() is rechecked on each poll because the view may not exist yet. The wait also
        // needs the ad_show_time event for mtg_banner.
        waitFor(() -> banner() != null && banner().isShown() && logged("ad_show_time", "mtg_banner"), 5000);
        final View container = (View) banner().getParent();
        // Masks with Gravity.BOTTOM because the gravity value may also carry a horizontal flag.
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity & Gravity.BOTTOM);

        UnionSdkUtils.removeBanner("104");
        // The container is hidden with GONE rather than taken out.
        waitFor(() -> container.getVisibility() == View.GONE, 5000);
    }

    /** The shared game config names no mtg splash unit; this test serves one that does. */
    @Test
    public void splashOfAServedMtgUnitShows() throws Exception {
        // Serves splash position 103 with the single mtg unit 3002 under game key mtg-splash.
        AdTestSupport.serveGame(tmp.getRoot(), "mtg-splash", 1, 0, "[{\"id\":103,\"posName\":\"splash\",\"posType\":3,\"planId\":1,"
                + "\"posIds\":[{\"idx\":3,\"posId\":\"3002\",\"posName\":\"mtg_splash\",\"basePrice\":1}]}]");
        start("mtg-splash");
        UnionSdkUtils.showSplash("103");
        // Both the impression and the show-time event must be logged for the splash unit.
        waitFor(() -> logged("mtg_ad_impression", "mtg_splash") && logged("ad_show_time", "mtg_splash"), 5000);
    }

    @Test
    public void interstitialLoadsShowsAndCloses() throws Exception {
        start("example-game");
        // Waits for the fill so the show takes an interstitial that is already loaded.
        waitFor(() -> logged("mtg_ad_fill", "mtg_interstitial"), 5000);
        UnionSdkUtils.showInterstitial("102");
        waitFor(() -> ads.events.contains(INTERSTITIAL_CLOSE), 5000);
        // Exactly these events, so no reward event or failure came with the interstitial.
        assertEquals(Arrays.asList(INIT_FINISHED, INTERSTITIAL_START, INTERSTITIAL_CLOSE), ads.events);
        assertTrue(logged("ad_show_time", "mtg_interstitial"));
    }

    @Test
    public void rewardVideoLoadsShowsAndCloses() throws Exception {
        start("example-game");
        // Waits for the reward fill first, as the interstitial test does.
        waitFor(() -> logged("mtg_ad_fill", "mtg_reward"), 5000);
        UnionSdkUtils.showRewardVideo("101");
        waitFor(() -> ads.events.contains(REWARD_CLOSE), 5000);
        // Start, complete and close, each recorded once.
        assertEquals(Arrays.asList(INIT_FINISHED, REWARD_START, REWARD_COMPLETE, REWARD_CLOSE), ads.events);
        assertTrue(logged("ad_show_time", "mtg_reward"));
    }
}
