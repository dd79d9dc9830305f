/*
 * Checks how the no-argument show calls choose between gdt and csj when the game config has
 * multiPos 0, with ks and mtg removed from the example UnionConfig. Tests serve or rewrite plan
 * files in the temporary folder and start the SDK. They then make show calls one at a time through
 * play, which waits for each ad's show log before the next call. shown reads the network order
 * from analytics log lines, and find locates shown ad views by their background colour.
 */
package com.mellador.unionsdk;

import static com.mellador.unionsdk.AdTestSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The no-argument ad calls with a game config of multiPos 0 (AdController), gdt and csj configured.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class NoArgAdCallsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AdTestSupport ad;

    private void start(String game) throws Exception {
        // Removing mtg and ks leaves gdt and csj. put returns the object itself, so the chain sets
        // unionSdkAppId and serialises in one step.
        JSONObject cfg = new JSONObject(new String(Files.readAllBytes(Paths.get("example/assets/UnionConfig.json")), "UTF-8"));
        cfg.remove("mtg");
        cfg.remove("ks");
        ad = new AdTestSupport().start(cfg.put("unionSdkAppId", game).toString());
    }

    /** Starts with a multiPos 0 game config naming plan 4 (type 2), given this repellingTime. */
    private void servePlan4(String game, int repellingTime) throws Exception {
        // multiPos 0, plan 4, and no positions. The plans file this writes is patched below.
        AdTestSupport.serveGame(tmp.getRoot(), game, 0, 4, "[]");
        File plans = new File(tmp.getRoot(), "union_sdk/pro/union_ad_plans.json");
        // A plain text replace that needs the exact text "\"repellingTime\": 30" in the served
        // file. If the spacing differs, nothing is replaced and the served value stays.
        Files.write(plans.toPath(), new String(Files.readAllBytes(plans.toPath()), "UTF-8")
                .replace("\"repellingTime\": 30", "\"repellingTime\": " + repellingTime).getBytes("UTF-8"));
        start(game);
    }

    @After
    public void release() {
        UnionSdkUtils.release();
        // Clears the root set for served configs, so the next test does not read this test's
        // folder.
        System.clearProperty("adconfig.root");
    }

    /** The networks whose loader showed an ad, in order, as the analytics stand-in heard them. */
    private static List<String> shown() {
        // Counts only tsa and csj ad_show events. Lines starting with "event tsa" map to gdt and
        // every other matching line maps to csj.
        return ShadowLog.getLogsForTag("UMeng").stream().filter(l -> l.msg.matches("event (tsa|csj)_ad_show .*"))
                .map(l -> l.msg.startsWith("event tsa") ? "gdt" : "csj").collect(Collectors.toList());
    }

    /** Makes each call once the ad before it has shown. */
    private static List<String> play(Runnable... calls) throws Exception {
        for (Runnable call : calls) {
            // n is the count expected after this call. It is taken before the call, so an earlier
            // show cannot satisfy the wait.
            int n = shown().size() + 1;
            call.run();
            waitFor(() -> shown().size() == n, 5000);
        }
        return shown();
    }

    /** The shown ad view of this colour (gdt 0xFF1E6FFF, csj 0xFFE67E22) under v, or null. */
    private static View find(View v, int colour) {
        // A view with a matching colour counts only while shown. A hidden match returns null and
        // its children are not searched.
        if (v.getBackground() instanceof ColorDrawable && ((ColorDrawable) v.getBackground()).getColor() == colour) {
            return v.isShown() ? v : null;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), colour);
            if (found != null) return found;
        }
        return null;
    }

    /** Plan 3: gdt sort "1,2", csj sort "3", then round-robin over gdt, csj. */
    @Test
    public void planType1FollowsSortSlotsThenRotates() throws Exception {
        start("example-game-mp0");
        Runnable call = UnionSdkUtils::showInterstitial;
        // Five calls: the sort slots give gdt, gdt, csj, then the rotation goes on with gdt, csj.
        assertEquals(asList("gdt", "gdt", "csj", "gdt", "csj"), play(call, call, call, call, call));
    }

    /** Plan 1 with csj's slot "2" listed before gdt's slot "1": gdt, then csj. */
    @Test
    public void planType1TakesASlotBeyondTheOrderSoFar() throws Exception {
        AdTestSupport.serveGame(tmp.getRoot(), "late-slot", 0, 1, "[]");
        File plans = new File(tmp.getRoot(), "union_sdk/pro/union_ad_plans.json");
        // Parsed as JSON rather than patched as text, so the sort values are set whatever the
        // file's formatting.
        JSONArray all = new JSONArray(new String(Files.readAllBytes(plans.toPath()), "UTF-8"));
        // The first platform gets slot 2 and the second gets slot 1; the file is written back
        // before start reads it.
        all.getJSONObject(0).getJSONArray("platforms").getJSONObject(0).put("sort", "2");
        all.getJSONObject(0).getJSONArray("platforms").getJSONObject(1).put("sort", "1");
        Files.write(plans.toPath(), all.toString().getBytes("UTF-8"));
        start("late-slot");
        Runnable call = UnionSdkUtils::showInterstitial;
        assertEquals(asList("gdt", "csj"), play(call, call));
    }

    /** Plan 4 (gdt limit 2, csj limit 1): inside repellingTime the next platform, up to its limit. */
    @Test
    public void planType2MovesOnInsideRepellingTimeAndStopsAtLimits() throws Exception {
        // 3600 seconds keeps all five calls inside repellingTime.
        servePlan4("rotate-long", 3600);
        Runnable call = UnionSdkUtils::showRewardVideo;
        assertEquals(asList("gdt", "csj", "gdt", "gdt", "csj"), play(call, call, call, call, call));
    }

    /** Past repellingTime the scan starts again at the plan's first platform. */
    @Test
    public void planType2AfterRepellingTimeStartsAtFirstPlatform() throws Exception {
        // 0 seconds puts every call past repellingTime.
        servePlan4("rotate-none", 0);
        Runnable call = UnionSdkUtils::showRewardVideo;
        assertEquals(asList("gdt", "gdt", "csj"), play(call, call, call));
    }

    /** A planId with no plan: picks alternate csj, gdt across all ad types. */
    @Test
    public void withoutPlanPicksAlternateAcrossTypes() throws Exception {
        // planId 99 names no plan in the served plans.
        AdTestSupport.serveGame(tmp.getRoot(), "no-plan", 0, 99, "[]");
        start("no-plan");
        // Each call is a different ad type, so the alternation carries over from one type to the
        // next.
        assertEquals(asList("csj", "gdt", "csj", "gdt"), play(UnionSdkUtils::showBanner, UnionSdkUtils::showSplash,
                UnionSdkUtils::showInterstitial, UnionSdkUtils::showRewardVideo));
    }

    /** Banner (gdt, first sort slot) and feed (always csj) show; removeFeed hides, removeBanner removes. */
    @Test
    public void bannerAndFeedShowAndRemoveCallsHideThem() throws Exception {
        start("example-game-mp0");
        View content = ad.activity.findViewById(android.R.id.content);
        UnionSdkUtils.showBanner();
        // Waits for a shown gdt-coloured view; find returns null while it is hidden.
        waitFor(() -> find(content, 0xFF1E6FFF) != null, 5000);
        View banner = find(content, 0xFF1E6FFF);
        UnionSdkUtils.showFeed();
        waitFor(() -> find(content, 0xFFE67E22) != null, 5000);
        View feed = find(content, 0xFFE67E22);
        // feedConfig 600 wide on a 720 wide design
        assertEquals((int) (600 * (1f * content.getResources().getDisplayMetrics().widthPixels / 720)), feed.getLayoutParams().width);
        UnionSdkUtils.removeFeed();
        // The feed only has to stop showing, while the banner must lose its parent, which shows
        // the two removes differ.
        waitFor(() -> !feed.isShown(), 5000);
        UnionSdkUtils.removeBanner();
        waitFor(() -> banner.getParent() == null, 5000);
    }

    /** release() takes the loaders' containers, and the banner shown in one, out of the game's content view. */
    @Test
    public void releaseLeavesOnlyTheGamesOwnView() throws Exception {
        start("example-game-mp0");
        ViewGroup content = ad.activity.findViewById(android.R.id.content);
        View game = new TextView(ad.activity);
        // A TextView at index 0 is the game's own view, which release must leave in place.
        content.addView(game, 0);
        UnionSdkUtils.showBanner();
        waitFor(() -> find(content, 0xFF1E6FFF) != null, 5000);
        UnionSdkUtils.release();
        // One child left, and it is the game's view, so everything the SDK added was taken out.
        assertEquals(1, content.getChildCount());
        assertSame(game, content.getChildAt(0));
    }
}
