/*
 * Covers the placement-id show and remove calls with multiPos 1, using the full example
 * UnionConfig so all four networks load. start swaps the config's game key so a test can use a
 * config served into the temporary folder. Helpers read analytics and platform-pick log lines and
 * find ad views by background colour. Tests set no-fill units on StubAds, wait for fills, make
 * show calls, and move Robolectric's main looper clock on to reach timeouts and show-time limits.
 * filled, logs and picks are package-visible, and FailedShowTest reuses them.
 */
package com.mellador.unionsdk;

import static com.mellador.unionsdk.AdTestSupport.waitFor;
import static com.mellador.unionsdk.utils.AdPlayEvent.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.mellador.stubs.StubAds;
import com.mellador.unionsdk.ad.AdManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The placement-id ad calls with a game config of multiPos 1, through AdManager, the
 * position loaders and the four adapters (all networks of example/assets/UnionConfig.json).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class PlacementAdCallsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AdTestSupport ad;

    /** example/assets/UnionConfig.json, its unionSdkAppId naming the game config served. */
    private void start(String game) throws Exception {
        // Replaces the quoted "example-game" value and leaves the rest of the example config as it
        // is.
        ad = new AdTestSupport().start(new String(Files.readAllBytes(Paths.get("example/assets/UnionConfig.json")), "UTF-8")
                .replace("\"example-game\"", "\"" + game + "\""));
    }

    @After
    public void release() {
        // Resets the no-fill units the tests set, so they don't leak into later tests.
        StubAds.setNoFill();
        UnionSdkUtils.release();
        System.clearProperty("adconfig.root");
    }

    /** Messages of this tag that contain text. */
    static List<String> logs(String tag, String text) {
        // Substring match, kept in log order; the list is empty when nothing matches.
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                found.add(item.msg);
            }
        }
        return found;
    }

    static void filled(String event, String unit) throws Exception {
        // Waits up to 5000 ms for the exact text "event <name> {ID=<unit>}" inside an analytics
        // message.
        waitFor(() -> !logs("UMeng", "event " + event + " {ID=" + unit + "}").isEmpty(), 5000);
    }

    /** The names AdManager picked, in order. */
    static List<String> picks() {
        List<String> names = new ArrayList<>();
        // Reads the pick log tag and keeps the messages that contain the name marker.
        for (String msg : logs("which platform", "名字:")) {
            // The regex keeps the word after the marker and needs a comma after it. A message
            // without that comma does not match and is added whole.
            names.add(msg.replaceAll(".*名字:(\\w+),.*", "$1"));
        }
        return names;
    }

    /** The ad view of this colour in the game's content, or null. */
    private static View find(View v, int color) {
        // Depth first, this returns the first view with this colour whether it is shown or not;
        // shown() adds the visibility check.
        if (v.getBackground() instanceof ColorDrawable && ((ColorDrawable) v.getBackground()).getColor() == color) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), color);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits until the ad view of this colour (csj 0xFFE67E22, gdt 0xFF1E6FFF, mtg 0xFF7B1FA2) shows. */
    private View shown(int color) throws Exception {
        View content = ad.activity.findViewById(android.R.id.content);
        // Both finding the view and its isShown are rechecked on every poll.
        waitFor(() -> find(content, color) != null && find(content, color).isShown(), 5000);
        return find(content, color);
    }

    /** Plan type 2: the first cached source of the hierarchy ks, csj, gdt, mtg. */
    @Test
    public void averagePlanPicksFirstCachedSource() throws Exception {
        // No fill on 4004 leaves ks without a reward, so the reward pick falls to csj.
        StubAds.setNoFill("4004");
        start("example-game");
        filled("csj_ad_fill", "csj_reward");
        filled("ks_ad_fill", "ks_interstitial");
        UnionSdkUtils.showRewardVideo("101");
        waitFor(() -> ad.events.contains(REWARD_CLOSE), 5000);
        UnionSdkUtils.showInterstitial("102");
        waitFor(() -> ad.events.contains(INTERSTITIAL_CLOSE), 5000);
        // One pick per show, csj for the reward and ks for the interstitial; the ks reward was
        // never cached.
        assertEquals(asList("csj", "ks"), picks());
        assertEquals(asList(INIT_FINISHED, REWARD_START, REWARD_COMPLETE, REWARD_CLOSE, INTERSTITIAL_START,
                INTERSTITIAL_CLOSE), ad.events);
    }

    /** Nothing cached for the position's own source: its loader loads and shows the config's first unit. */
    @Test
    public void uncachedFallsBackToPositionLoader() throws Exception {
        // Serves position 101 with the single ks unit 4104, which is set to no fill below.
        AdTestSupport.serveGame(tmp.getRoot(), "own", 1, 0, "[{\"id\":101,\"posName\":\"reward\",\"posType\":1,\"planId\":2,"
                + "\"posIds\":[{\"idx\":4,\"posId\":\"4104\",\"posName\":\"ks_reward2\",\"basePrice\":1}]}]");
        StubAds.setNoFill("4104");
        start("own");
        // the position's loader gives up after its four rounds
        waitFor(() -> logs("UMeng", "ks_reward2_40003").size() == 4, 5000);
        UnionSdkUtils.showRewardVideo("101");
        waitFor(() -> ad.events.contains(REWARD_CLOSE), 5000);
        // No pick was logged, so the show did not go through the hierarchy selection.
        assertTrue(picks().isEmpty());
        assertEquals(asList(INIT_FINISHED, REWARD_START, REWARD_COMPLETE, REWARD_CLOSE), ad.events);
        // csj's reward was shown exactly once.
        assertEquals(1, logs("UMeng", "event csj_ad_show {ID=csj_reward}").size());
    }

    /** A placement id that is not a number, and a request while one is pending, are dropped. */
    @Test
    public void badIdAndPendingRequestAreDropped() throws Exception {
        start("example-game");
        filled("ks_ad_fill", "ks_reward");
        // A non-numeric id is dropped. The first "101" starts the request, and the second, made
        // while it is pending, is dropped.
        UnionSdkUtils.showRewardVideo("reward");
        UnionSdkUtils.showRewardVideo("101");
        UnionSdkUtils.showRewardVideo("101");
        waitFor(() -> ad.events.contains(REWARD_CLOSE), 5000);
        // Runs any posted work, so a late second request or event would appear in the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // A single ad_request_all for the reward type shows that only one request was made.
        assertEquals(1, logs("UMeng", "event ad_request_all {AdType=激励视频}").size());
        assertEquals(asList(INIT_FINISHED, REWARD_START, REWARD_COMPLETE, REWARD_CLOSE), ad.events);
    }

    /** Every network answers no fill: REWARD_VIDEO_FAILED and the toast after the 4 s timeout. */
    @Test
    public void noFillEverywhereTimesOut() throws Exception {
        // No fill for every network's reward unit, so nothing can load.
        StubAds.setNoFill("1004", "2004", "3004", "4004");
        start("example-game");
        UnionSdkUtils.showRewardVideo("101");
        // Waits until the request is logged, then checks that no failure arrived before the
        // timeout.
        waitFor(() -> !logs("UMeng", "ad_request_all").isEmpty(), 5000);
        assertFalse(ad.events.contains(REWARD_VIDEO_FAILED));
        // the timeout runs on AdManager's thread once Robolectric's clock passes it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdManager.SHORT_TIMEOUT));
        waitFor(() -> ad.events.contains(REWARD_VIDEO_FAILED), 5000);
        // The toast shows the timeout's message.
        assertEquals("加载广告超时", ShadowToast.getTextOfLatestToast());
    }

    /** The gdt banner finds no fill when shown; the retry picks the next source, mtg. */
    @Test
    public void failedShowRetries() throws Exception {
        // With 1001 (gdt_banner) and 2001 set to no fill, the retry goes on to mtg.
        StubAds.setNoFill("2001", "1001");
        start("example-game");
        // The mtg banner must be filled before the show, so the retry has a cached source to pick.
        filled("mtg_ad_fill", "mtg_banner");
        UnionSdkUtils.showBanner("104");
        // Waits for the purple mtg view to show.
        shown(0xFF7B1FA2);
        assertEquals(asList("gdt", "mtg"), picks());
    }

    /** A splash id the game config does not name: the csj splash that the loader queued shows full screen. */
    @Test
    public void unknownSplashIdShowsTheLoadersSplash() throws Exception {
        start("example-game");
        UnionSdkUtils.showSplash("999");
        ViewGroup content = ad.activity.findViewById(android.R.id.content);
        // Runs main-looper tasks one at a time until the csj view appears, and fails once 5000 ms
        // of wall time have passed.
        long end = System.currentTimeMillis() + 5000;
        while (find(content, 0xFFE67E22) == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The splash view's parent is the full-screen container, added straight into content.
        View full = (View) find(content, 0xFFE67E22).getParent();
        assertSame(content, full.getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, full.getLayoutParams().height);
        // The container leaves content when the splash ends.
        waitFor(() -> full.getParent() == null, 5000);
        // the timeout would have sent SPLASH_FAILED
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdManager.LONG_TIMEOUT));
        // Gives AdManager's thread time to post anything due, then runs it on the main looper.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // Only INIT_FINISHED: the splash added no event and no failure.
        assertEquals(asList(INIT_FINISHED), ad.events);
    }

    /** Plan type 1 (csj, then gdt); under impression_time_limit a banner is hidden, at it destroyed. */
    @Test
    public void removeBannerCountsShowTime() throws Exception {
        start("example-game");
        filled("csj_ad_fill", "csj_banner");
        UnionSdkUtils.showBanner("104");
        View csj = shown(0xFFE67E22);
        // 12 seconds of looper time: under the limit, so the remove below only hides the csj
        // banner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        UnionSdkUtils.removeBanner("104");
        waitFor(() -> !csj.isShown(), 5000);
        // Still attached after hiding, unlike the gdt banner below.
        assertNotNull(csj.getParent());
        UnionSdkUtils.showBanner("104");
        View gdt = shown(0xFF1E6FFF);
        // 31 seconds reaches the limit, so this remove takes the gdt banner out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        UnionSdkUtils.removeBanner("104");
        waitFor(() -> gdt.getParent() == null, 5000);
        assertEquals(asList("csj", "gdt"), picks());
        // The logged durations equal the looper time moved on: 12000 and 31000 ms.
        assertEquals(asList("event ad_banner_show {duration=12000, ID=csj_banner}",
                "event ad_banner_show {duration=31000, ID=gdt_banner}"), logs("UMeng", "ad_banner_show"));
    }

    /** The same for feeds: csj freed at the limit, then gdt only hidden. */
    @Test
    public void removeFeedCountsShowTime() throws Exception {
        start("example-game");
        filled("csj_ad_fill", "csj_feed");
        filled("tsa_ad_fill", "gdt_feed");
        UnionSdkUtils.showFeed("105");
        View csj = shown(0xFFE67E22);
        // 31 seconds reaches the limit, so removing frees the csj feed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        UnionSdkUtils.removeFeed("105");
        waitFor(() -> csj.getParent() == null, 5000);
        UnionSdkUtils.showFeed("105");
        View gdt = shown(0xFF1E6FFF);
        // 12 seconds stays under the limit, so the gdt feed is only hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        UnionSdkUtils.removeFeed("105");
        waitFor(() -> !gdt.isShown(), 5000);
        assertNotNull(gdt.getParent());
        assertEquals(asList("csj", "gdt"), picks());
        // Feeds report through the same ad_banner_show event as banners, with the same durations.
        assertEquals(asList("event ad_banner_show {duration=31000, ID=csj_feed}",
                "event ad_banner_show {duration=12000, ID=gdt_feed}"), logs("UMeng", "ad_banner_show"));
    }
}
