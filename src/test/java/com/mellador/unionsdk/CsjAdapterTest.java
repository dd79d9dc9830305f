/*
 * Shows each ad format through the csj adapter and checks where its view lands, the callback
 * events and the show-time analytics. start strips every other network from the example union
 * config, so csj serves every unit, and picks the game config by key. Ad views are recognised as
 * the first view under the content root with a ColorDrawable background.
 */
package com.mellador.unionsdk;

import static com.mellador.unionsdk.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mellador.unionsdk.utils.AdPlayEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The csj adapter, with csj the only network of the example UnionConfig.json.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.mellador.unionsdk.BaseApplication.class)
public class CsjAdapterTest {
    private AdTestSupport ads;

    /**
     * JSONObject.put returns the object itself, so the key is set and the text built in one
     * expression.
     */
    private void start(String gameKey) throws Exception {
        JSONObject cfg = new JSONObject(new String(Files.readAllBytes(Paths.get("example/assets/UnionConfig.json")), "UTF-8"));
        cfg.remove("gdt");
        cfg.remove("mtg");
        cfg.remove("ks");
        ads = new AdTestSupport().start(cfg.put("unionSdkAppId", gameKey).toString());
    }

    @After
    public void release() {
        UnionSdkUtils.release();
    }

    /** The ad view (a plain coloured View) in the game's content, or null. */
    private View adView() {
        return find(ads.activity.findViewById(android.R.id.content));
    }

    /**
     * Depth-first, a view before its children and children in index order; null when no view in
     * the tree has a ColorDrawable background.
     */
    private static View find(View v) {
        if (v.getBackground() instanceof ColorDrawable) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private View waitShown() throws Exception {
        // isShown needs the view and all its ancestors visible and attached, so a view found but
        // still hidden keeps the wait going.
        waitFor(() -> adView() != null && adView().isShown(), 5000);
        return adView();
    }

    /** An analytics event of AdManager's AdShowTimer (ad_show_time) for the ad unit name. */
    private static boolean timerHeard(String unitName) {
        // Matches lines that start with the ad_show_time event and name the unit among their
        // parameters.
        return ShadowLog.getLogsForTag("UMeng").stream()
                .anyMatch(l -> l.msg.startsWith("event ad_show_time ") && l.msg.contains("ID=" + unitName));
    }

    @Test
    public void bannerShowsAtTheBottomAndRemoveBannerHidesIt() throws Exception {
        start("example-game");
        UnionSdkUtils.showBanner("104");
        View banner = waitShown();
        FrameLayout.LayoutParams container = (FrameLayout.LayoutParams) ((View) banner.getParent()).getLayoutParams();
        // The gravity is on the container wrapping the banner, not on the banner view.
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, container.gravity);
        UnionSdkUtils.removeBanner("104");
        waitFor(() -> !banner.isShown(), 5000);
    }

    @Test
    public void splashShows() throws Exception {
        start("example-game");
        UnionSdkUtils.showSplash("103");
        waitFor(() -> timerHeard("csj_splash"), 5000);
    }

    @Test
    public void interstitialLoadsShowsAndCloses() throws Exception {
        start("example-game");
        UnionSdkUtils.showInterstitial("102");
        waitFor(() -> ads.events.contains(AdPlayEvent.INTERSTITIAL_CLOSE), 5000);
        // The exact list fixes both order and count, so no other event may appear.
        assertEquals(Arrays.asList(AdPlayEvent.INIT_FINISHED, AdPlayEvent.INTERSTITIAL_START,
                AdPlayEvent.INTERSTITIAL_CLOSE), ads.events);
        assertTrue(timerHeard("csj_interstitial"));
    }

    @Test
    public void rewardVideoLoadsShowsAndCloses() throws Exception {
        start("example-game");
        UnionSdkUtils.showRewardVideo("101");
        waitFor(() -> ads.events.contains(AdPlayEvent.REWARD_CLOSE), 5000);
        // A reward unit reports completion between start and close.
        assertEquals(Arrays.asList(AdPlayEvent.INIT_FINISHED, AdPlayEvent.REWARD_START,
                AdPlayEvent.REWARD_COMPLETE, AdPlayEvent.REWARD_CLOSE), ads.events);
        assertTrue(timerHeard("csj_reward"));
    }

    @Test
    public void feedShowsAtFeedConfigSizeAndRemoveFeedHidesIt() throws Exception {
        start("example-game");
        UnionSdkUtils.showFeed("105");
        View feed = waitShown();
        // feedConfig: 600 x 300 on a 720 wide design, scaled to the screen width
        float ratio = 1f * feed.getResources().getDisplayMetrics().widthPixels / 720;
        assertEquals((int) (600 * ratio), feed.getLayoutParams().width);
        assertEquals((int) (300 * ratio), feed.getLayoutParams().height);
        UnionSdkUtils.removeFeed("105");
        waitFor(() -> !feed.isShown(), 5000);
    }

    @Test
    public void adControllerFeedOfGivenSizeIsHiddenThenDestroyed() throws Exception {
        start("example-game-mp0");
        UnionSdkUtils.showFeed(300, 150);
        View feed = waitShown();
        // Sizes given to showFeed are used as layout pixels unchanged, with no design-width
        // scaling.
        assertEquals(300, feed.getLayoutParams().width);
        assertEquals(150, feed.getLayoutParams().height);
        UnionSdkUtils.removeFeed();
        waitFor(() -> !feed.isShown(), 5000);
        UnionSdkUtils.removeBanner();
        // removeFeed only hid the feed; the removeBanner call then detaches it from its parent.
        waitFor(() -> feed.getParent() == null, 5000);
    }
}
