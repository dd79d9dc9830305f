/*
 * Shared setup for the union SDK tests: start builds what an init needs in a fixed order and
 * blocks until INIT_FINISHED, serveGame writes a config tree to be served, and waitFor turns
 * asynchronous SDK work into a blocking poll of the main looper.
 */
package com.mellador.unionsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.mellador.example.GameActivity;
import com.mellador.stubs.AdConfigServer;
import com.mellador.unionsdk.i.UnionAdCallback;
import com.mellador.unionsdk.utils.AdPlayEvent;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * For tests run with @Config(application = com.mellador.unionsdk.BaseApplication.class): starts the
 * ad-config stand-in, launches the example game and inits the union SDK with a config of the test's.
 */
public class AdTestSupport {
    /**
     * Copy-on-write, so callbacks may add events from other threads while a test iterates or
     * searches the list.
     */
    public final List<AdPlayEvent> events = new CopyOnWriteArrayList<>();
    public Activity activity;

    /**
     * @param unionConfig UnionConfig.json text; its unionSdkAppId picks the game config served
     */
    public AdTestSupport start(String unionConfig) throws Exception {
        // Server first, then a resumed activity, then init and the callback, and only then
        // initAdv, so the first INIT_FINISHED reaches the list; returns this so the test keeps the
        // events and activity.
        AdConfigServer.start();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        UnionSdkUtils.init(unionConfig);
        UnionSdkUtils.getInstance().registerCallback(new UnionAdCallback() {
            @Override
            public void onEvent(AdPlayEvent event) {
                events.add(event);
            }
        });
        UnionSdkUtils.initAdv();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains(AdPlayEvent.INIT_FINISHED);
            }
        }, 5000);
        return this;
    }

    /**
     * Serves, beside the shared plans, a game config of the test's own with these settings and positions.
     */
    public static void serveGame(File root, String key, int multiPos, int planId, String posInfo) throws Exception {
        File pro = new File(root, "union_sdk/pro");
        new File(pro, "game").mkdirs();
        // Files.copy fails if the target exists, so root must be a new directory on each call.
        Files.copy(new File("stubs/ad-config/union_sdk/pro/union_ad_plans.json").toPath(), new File(pro, "union_ad_plans.json").toPath());
        Files.write(new File(pro, "game/" + key + ".json").toPath(),
                ("{\"appId\":\"" + key + "\",\"multiPos\":" + multiPos + ",\"planId\":" + planId + ",\"posInfo\":" + posInfo + "}").getBytes("UTF-8"));
        // Points adconfig.root at the new tree for the server to serve.
        System.setProperty("adconfig.root", root.getPath());
    }

    /**
     * Runs the main looper until the condition holds; fails after timeoutMs of real time.
     */
    public static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idling first runs callbacks posted to the main thread so the condition can see them;
            // the condition is checked at least once even if no time is left.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The deadline is checked only after the condition, and the short sleep leaves
            // background threads time between rounds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
