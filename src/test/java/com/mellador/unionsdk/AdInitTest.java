/*
 * Runs the union SDK's ad init against the local config server and checks what it leaves in the
 * two preference caches, which loaders it starts and how it behaves once the server stops. Loads
 * run off the main thread, so results are awaited through log lines and callback events. Each test
 * releases the SDK afterwards so the next init starts from scratch.
 */
package com.mellador.unionsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mellador.stubs.AdConfigServer;
import com.mellador.unionsdk.utils.AdPlayEvent;
import com.mellador.unionsdk.utils.NetCache;
import com.mellador.unionsdk.utils.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/**
 * UnionSdkUtils.initAdv fetches the game config and the plans, caches them, falls back to the
 * cache, and with multiPos 1 hands over to AdManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class AdInitTest {
    /**
     * Union config that selects the game config example-game and declares one ks network with an
     * interstitial and a reward unit, whose names appear in the request events.
     */
    static final String KS = "{\"unionSdkAppId\":\"example-game\",\"ks\":{\"appId\":\"ks-app-1\",\"appName\":\"Example Game\","
            + "\"interstitial\":[{\"posId\":\"4003\",\"posName\":\"ks_interstitial\"}],"
            + "\"rewardVideo\":[{\"posId\":\"4004\",\"posName\":\"ks_reward\"}]}}";

    @After
    public void tearDown() {
        UnionSdkUtils.release();
    }

    /**
     * Builds a poll for AdTestSupport.waitFor that counts log lines with exactly this tag whose
     * text contains the fragment, true once there are at least times of them.
     */
    static Callable<Boolean> logged(final String tag, final String text, final int times) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int n = 0;
                for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                    n += item.tag.equals(tag) && item.msg.contains(text) ? 1 : 0;
                }
                return n >= times;
            }
        };
    }

    /** Both files cached as served; AdManager's loaders for positions 101 and 102 request their ks sources. */
    @Test
    public void initFetchesCachesAndBuildsPositionLoaders() throws Exception {
        AdTestSupport ad = new AdTestSupport().start(KS);
        assertEquals(AdPlayEvent.INIT_FINISHED, ad.events.get(0));
        String dir = "stubs/ad-config/union_sdk/pro/";
        // Each cache holds the served file's text unchanged, read here as UTF-8.
        assertEquals(new String(Files.readAllBytes(Paths.get(dir + "game/example-game.json")), "UTF-8"),
                Prefs.getString("CONFIG_CACHE", ""));
        assertEquals(new String(Files.readAllBytes(Paths.get(dir + "union_ad_plans.json")), "UTF-8"),
                Prefs.getString("PLANS_CACHE", ""));
        // Each loader sends one request for its unit; 3 s of real time allows for the background
        // load.
        AdTestSupport.waitFor(logged("UMeng", "event ks_ad_request {ID=ks_reward}", 1), 3000);
        AdTestSupport.waitFor(logged("UMeng", "event ks_ad_request {ID=ks_interstitial}", 1), 3000);
    }

    /** Server down: the cached copies init the SDK; with the cache empty too, INIT_FINISHED never comes. */
    @Test
    public void serverDownUsesCacheElseNoInit() throws Exception {
        AdTestSupport ad = new AdTestSupport().start(KS);
        // Stopping the server after a successful start leaves both caches filled with the served
        // text.
        AdConfigServer.stop();
        UnionSdkUtils.release();
        ad.events.clear();
        UnionSdkUtils.initAdv();
        AdTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ad.events.contains(AdPlayEvent.INIT_FINISHED);
            }
        }, 5000);

        Prefs.putString("CONFIG_CACHE", "");
        Prefs.putString("PLANS_CACHE", "");
        UnionSdkUtils.release();
        ad.events.clear();
        UnionSdkUtils.initAdv();
        // both fetches of each of the two runs failed
        AdTestSupport.waitFor(logged(NetCache.class.getName(), "ad-config.example", 4), 5000);
        // Gives background threads time to post any late result, which the idle then runs before
        // the check.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ad.events.contains(AdPlayEvent.INIT_FINISHED));
    }
}
