/*
 * Robolectric tests for UnionSdkUtils' JSON config loading and its UMEvent analytics call; results
 * are checked by reading the Android log through ShadowLog. The config test calls init three times
 * in order: the bundled asset fills both the config and the builder, a partial config replaces the
 * config but keeps the earlier builder, and broken JSON changes neither and logs an error. logged
 * is also used by UnionSdkAloneTest.
 */
package com.mellador.unionsdk;

import static org.junit.Assert.*;

import com.mellador.unionsdk.model.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Scanner;

/**
 * The config and its builder, and the game's own analytics events.
 */
@RunWith(RobolectricTestRunner.class)
public class UnionSdkUtilsTest {

    /**
     * Prefix match against every message logged under the tag so far; returns true at the first
     * hit and false when nothing under that tag matches or the tag has no entries.
     */
    static boolean logged(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(msg)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initFillsTheBuilder() throws Exception {
        // Reads the whole asset as one token: the \A delimiter matches only at the start of the
        // input, so next() returns the entire file.
        String json = new Scanner(RuntimeEnvironment.getApplication().getAssets().open("UnionConfig.json"), "UTF-8").useDelimiter("\\A").next();
        UnionSdkUtils.init(json);
        UnionSdkUtils.Builder builder = UnionSdkUtils.getInstance().getBuilder();
        assertEquals("example-game", builder.getAppId());
        assertEquals("1005", builder.gdtFeed[0].posId);
        assertEquals("Example Game", builder.csjAppName);
        assertEquals(600f, builder.csjFeed[0].width, 0);
        assertEquals("mtg-key-1", builder.mtgAppKey);
        assertEquals("ks_reward", builder.ksRewardVideo[0].posName);
        assertEquals(600f, builder.feedSize.width, 0);
        assertEquals(120f, builder.bannerSize.height, 0);

        // a network section without one of its lists: the config is taken, no builder is built
        UnionSdkUtils.init("{\"unionSdkAppId\":\"other\",\"gdt\":{\"appId\":\"g\",\"banner\":[]}}");
        // assertSame checks the object itself: the builder from the first init is kept, not
        // rebuilt.
        assertSame(builder, UnionSdkUtils.getInstance().getBuilder());
        Config config = UnionSdkUtils.getInstance().getConfig();
        assertEquals("other", config.unionSdkAppId);

        // Truncated JSON: the parse fails, an error is logged under UnionSdk, and the config and
        // builder from the previous call both stay as they were.
        UnionSdkUtils.init("{\"unionSdkAppId\":");
        assertTrue(logged("UnionSdk", "JSON错误"));
        assertSame(config, UnionSdkUtils.getInstance().getConfig());
        assertSame(builder, UnionSdkUtils.getInstance().getBuilder());
    }

    @Test
    public void umEventReportsItsParameters() {
        // The parameters reach the log as a map in which the number 3 appears as 3.0, so JSON
        // numbers arrive there as doubles.
        UnionSdkUtils.UMEvent("level_up", "{\"level\":3}");
        assertTrue(logged("UMeng", "event level_up {level=3.0}"));
        // An empty parameter string gives an empty map rather than an error.
        UnionSdkUtils.UMEvent("start", "");
        assertTrue(logged("UMeng", "event start {}"));
        // A JSON array is not an object, so no event is logged for it at all.
        UnionSdkUtils.UMEvent("listed", "[1]");
        assertFalse(logged("UMeng", "event listed"));
    }
}
