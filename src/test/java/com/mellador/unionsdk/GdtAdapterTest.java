/*
 * Drives the gdt adapter end to end with a UnionConfig that names only gdt units, one per ad type,
 * plus a feedConfig that sizes feeds against a 720-wide design. Each test calls start with a game
 * key that selects the served config, or first serves its own game config into the temporary
 * folder. Loading and showing happen off the test thread, so tests poll logs or the activity's
 * view tree with waitFor. Views are found by walking the content tree for a class. release resets
 * StubAds fills, releases the SDK and clears adconfig.root, so nothing carries into the next test.
 */
package com.mellador.unionsdk;

import static com.mellador.unionsdk.AdTestSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.mellador.stubs.StubAds;
import com.mellador.unionsdk.utils.AdPlayEvent;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.nativ.NativeExpressADView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The gdt adapter with gdt the only network: through AdManager (example-game, multiPos 1) and
 * through AdController (example-game-mp0, multiPos 0).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.mellador.unionsdk.BaseApplication.class)
public class GdtAdapterTest {
    /**
     * Set by start; holds the activity and the recorded AdPlayEvent list that the tests assert on.
     */
    private AdTestSupport ad;

    private void start(String game) throws Exception {
        // The game key goes into unionSdkAppId, which picks the game config. Unit ids 1001 to 1005
        // are the ones the tests later wait on or set to no fill.
        ad = new AdTestSupport().start("{\"unionSdkAppId\":\"" + game + "\",\"gdt\":{\"appId\":\"gdt-app-1\","
                + "\"banner\":[{\"posId\":\"1001\",\"posName\":\"gdt_banner\"}],"
                + "\"splash\":[{\"posId\":\"1002\",\"posName\":\"gdt_splash\"}],"
                + "\"interstitial\":[{\"posId\":\"1003\",\"posName\":\"gdt_interstitial\"}],"
                + "\"rewardVideo\":[{\"posId\":\"1004\",\"posName\":\"gdt_reward\"}],"
                + "\"feed\":[{\"posId\":\"1005\",\"posName\":\"gdt_feed\"}]},"
                + "\"feedConfig\":{\"width\":600,\"height\":300,\"mode\":1,\"designResolutionWidth\":720}}");
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs after every test. Without the StubAds reset, a no-fill set by
     * noFillBannerIsLoadedAgainNotShown would carry into the tests that follow.
     */
    @After
    public void release() {
        StubAds.setNoFill();
        UnionSdkUtils.release();
        // Clears the system property so a folder served by one test does not apply to the next.
        System.clearProperty("adconfig.root");
    }

    /**
     * The activity's root content frame; the ad containers the tests look for sit somewhere below
     * it.
     */
    private ViewGroup content() {
        return ad.activity.findViewById(android.R.id.content);
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * instance of type, or null when none matches. For a view that is not a ViewGroup, the loop
     * condition fails at once, so leaves are not iterated.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Waits until the position's loader logs the unit's load, so the show takes the loaded ad.
     */
    private static void waitLoaded(String unitId) throws Exception {
        // Polls the loader's log tag for up to 5000 ms for a message that carries this unit id.
        waitFor(() -> ShadowLog.getLogsForTag("com.mellador.unionsdk.ad.WaterfallLoader").stream()
                .anyMatch(log -> log.msg.contains("加载成功,id:" + unitId)), 5000);
    }

    /**
     * The condition only yields a boolean, so the view is looked up again after the wait to return
     * it.
     */
    private View waitView(final Class<?> type) throws Exception {
        waitFor(() -> find(content(), type) != null, 5000);
        return find(content(), type);
    }

    @Test
    public void bannerShowsAndRemoveHidesItThenDestroysIt() throws Exception {
        start("example-game");
        // Waiting for the load first means showBanner takes the loaded ad instead of starting a
        // load.
        waitLoaded("1001");
        UnionSdkUtils.showBanner("104");
        View banner = waitView(UnifiedBannerView.class);
        // The banner's parent is the container whose visibility the show and remove calls switch.
        View container = (View) banner.getParent();
        assertEquals(View.VISIBLE, container.getVisibility());
        // Its show time is not used up yet: only hidden.
        UnionSdkUtils.removeBanner("104");
        waitFor(() -> container.getVisibility() == View.GONE, 5000);
        // Same parent after hiding: the view stays attached, so the next show can reuse it.
        assertSame(container, banner.getParent());
        // The next show reuses the view from the default-strategy source, whose slot is used up at
        // once, so removing destroys it.
        UnionSdkUtils.showBanner("104");
        waitFor(() -> container.getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.VISIBLE, banner.getVisibility());
        UnionSdkUtils.removeBanner("104");
        // A null parent means the banner was taken out of its container, which is destroying
        // rather than hiding.
        waitFor(() -> banner.getParent() == null, 5000);
    }

    /**
     * Counts messages equal to "event " plus this text. The match is exact, so the ID in braces
     * must match in full.
     */
    private static long logged(String event) {
        return ShadowLog.getLogsForTag("UMeng").stream().filter(log -> log.msg.equals("event " + event)).count();
    }

    @Test
    public void secondUnitsBannerShowsItsOwnView() throws Exception {
        // Serves a game config with two banner positions, 104 and 106, each with its own gdt unit,
        // so two separate banner views load.
        AdTestSupport.serveGame(tmp.getRoot(), "gdt-banners", 1, 0, "[{\"id\":104,\"posName\":\"banner\",\"posType\":4,\"planId\":1,"
                + "\"posIds\":[{\"idx\":1,\"posId\":\"1001\",\"posName\":\"gdt_banner\",\"basePrice\":1}]},"
                + "{\"id\":106,\"posName\":\"banner2\",\"posType\":4,\"planId\":1,"
                + "\"posIds\":[{\"idx\":1,\"posId\":\"1006\",\"posName\":\"gdt_banner2\",\"basePrice\":1}]}]");
        start("gdt-banners");
        waitLoaded("1001");
        waitLoaded("1006");
        UnionSdkUtils.showBanner("104");
        View first = waitView(UnifiedBannerView.class);
        UnionSdkUtils.showBanner("106");
        // Waits for the second unit's impression before looking up a view, so the lookup happens
        // after 106 has shown.
        waitFor(() -> logged("tsa_ad_impression {ID=gdt_banner2}") == 1, 5000);
        View second = waitView(UnifiedBannerView.class);
        assertNotSame(first, second);
        assertTrue(second.isShown());
    }

    @Test
    public void noFillBannerIsLoadedAgainNotShown() throws Exception {
        // No fill only for unit 1001, so the load at start and the show's retries keep failing
        // until it is cleared.
        StubAds.setNoFill("1001");
        start("example-game");
        waitLoaded("1001");
        UnionSdkUtils.showBanner("104");
        // the failed show retries with the same unit: its view is loaded again
        waitFor(() -> logged("tsa_ad_request {ID=gdt_banner}") >= 2, 5000);
        // Clearing the no-fill lets the next reload fill, so the banner finally gets an
        // impression.
        StubAds.setNoFill();
        waitFor(() -> logged("tsa_ad_impression {ID=gdt_banner}") == 1, 5000);
        // The failed attempts leave no tsa_ad_show event for this unit.
        assertEquals(0, logged("tsa_ad_show {ID=gdt_banner}"));
    }

    @Test
    public void splashShowsInFullScreenContainerUntilDismissed() throws Exception {
        // the shared game config puts csj first for splash; this one names gdt alone
        AdTestSupport.serveGame(tmp.getRoot(), "gdt-splash", 1, 0, "[{\"id\":103,\"posName\":\"splash\",\"posType\":3,\"planId\":1,"
                + "\"posIds\":[{\"idx\":1,\"posId\":\"1002\",\"posName\":\"gdt_splash\",\"basePrice\":1}]}]");
        start("gdt-splash");
        UnionSdkUtils.showSplash("103");
        // Waits until content has three children; the splash container is taken as the last one,
        // index 2.
        waitFor(() -> content().getChildCount() == 3, 5000);
        ViewGroup full = (ViewGroup) content().getChildAt(2);
        // MATCH_PARENT height and a single child show that the container covers the screen and
        // holds only the splash.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, full.getLayoutParams().height);
        assertEquals(1, full.getChildCount());
        // Moving the main looper clock on five seconds lets the splash end, and its container is
        // taken out of content.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(full.getParent());
    }

    @Test
    public void interstitialAndRewardVideoPlayThrough() throws Exception {
        start("example-game");
        UnionSdkUtils.showInterstitial("102");
        // Each wait targets a close event, so the next show starts only after the previous ad has
        // ended.
        waitFor(() -> ad.events.contains(AdPlayEvent.INTERSTITIAL_CLOSE), 5000);
        UnionSdkUtils.showRewardVideo("101");
        waitFor(() -> ad.events.contains(AdPlayEvent.REWARD_CLOSE), 5000);
        // The timer heard the show, which ends the request, so a second one plays as well.
        UnionSdkUtils.showRewardVideo("101");
        // Nine events: INIT_FINISHED, two for the interstitial, and three for each of the two
        // reward plays.
        waitFor(() -> ad.events.size() == 9, 5000);
        assertEquals(asList(AdPlayEvent.INIT_FINISHED, AdPlayEvent.INTERSTITIAL_START, AdPlayEvent.INTERSTITIAL_CLOSE,
                AdPlayEvent.REWARD_START, AdPlayEvent.REWARD_COMPLETE, AdPlayEvent.REWARD_CLOSE,
                AdPlayEvent.REWARD_START, AdPlayEvent.REWARD_COMPLETE, AdPlayEvent.REWARD_CLOSE), ad.events);
    }

    @Test
    public void feedShowsAtConfiguredSizeAndRemoveHidesIt() throws Exception {
        start("example-game");
        waitLoaded("1005");
        UnionSdkUtils.showFeed("105");
        View feed = waitView(NativeExpressADView.class);
        // Feeds scale by screen width over designResolutionWidth 720. For example, a
        // 1080-pixel-wide screen gives a ratio of 1.5, so the feed is 900 by 450; the int casts
        // truncate any fraction.
        float ratio = 1f * ad.activity.getResources().getDisplayMetrics().widthPixels / 720;
        assertEquals((int) (600 * ratio), feed.getLayoutParams().width);
        assertEquals((int) (300 * ratio), feed.getLayoutParams().height);
        View container = (View) feed.getParent();
        assertEquals(View.VISIBLE, container.getVisibility());
        UnionSdkUtils.removeFeed("105");
        // Only hidden: the container goes GONE, while the feed stays inside it.
        waitFor(() -> container.getVisibility() == View.GONE, 5000);
    }

    @Test
    public void controllerShowsPreloadedBannerAndRewardVideo() throws Exception {
        // example-game-mp0 uses AdController, so the no-argument show calls are used here.
        start("example-game-mp0");
        // No waitLoaded here; the show is expected to find the preloaded banner.
        UnionSdkUtils.showBanner();
        View banner = waitView(UnifiedBannerView.class);
        assertEquals(View.VISIBLE, ((View) banner.getParent()).getVisibility());
        UnionSdkUtils.showRewardVideo();
        waitFor(() -> ad.events.contains(AdPlayEvent.REWARD_CLOSE), 5000);
        // The banner adds no AdPlayEvent; only the reward video's three events follow
        // INIT_FINISHED.
        assertEquals(asList(AdPlayEvent.INIT_FINISHED, AdPlayEvent.REWARD_START, AdPlayEvent.REWARD_COMPLETE,
                AdPlayEvent.REWARD_CLOSE), ad.events);
    }
}
