/*
 * Checks how the SDK's application class starts analytics and picks the game's entry activity from
 * manifest meta-data, the union config or the launcher filter, and that destroying the entry
 * activity releases the SDK. Two application subclasses edit the package info Robolectric holds
 * before BaseApplication.onCreate runs. Analytics calls are checked through the lines they log.
 */
package com.mellador.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.mellador.common.utils.ContextHolder;
import com.mellador.common.utils.CryptoUtils;
import com.mellador.common.utils.PrefUtils;
import com.mellador.example.GameActivity;
import com.mellador.unionsdk.ad.AdController;
import com.mellador.unionsdk.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The start with com.mellador.common.BaseApplication, and the game activity destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * True when a line logged under the analytics tag equals the text exactly; PermissionTest uses
     * it too.
     */
    static boolean umLogged(String line) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UMeng")) {
            if (item.msg.equals(line)) {
                return true;
            }
        }
        return false;
    }

    /** A game whose manifest sets neither UM_KEY nor GAME_ENTRY. */
    public static class BareApp extends BaseApplication {
        @Override
        public void onCreate() {
            // Removed before super.onCreate so the startup that follows sees a manifest without
            // the two keys.
            Bundle meta = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo.metaData;
            meta.remove("UM_KEY");
            meta.remove("GAME_ENTRY");
            super.onCreate();
        }
    }

    /** A game whose manifest sets no GAME_ENTRY and declares no launcher activity. */
    public static class NoLauncherApp extends BareApp {
        @Override
        public void onCreate() {
            // Dropping GameActivity's intent filters leaves no launcher activity, so with no
            // GAME_ENTRY either nothing marks the game as the entry.
            shadowOf(getPackageManager()).clearIntentFilterForActivity(new ComponentName(this, GameActivity.class));
            super.onCreate();
        }
    }

    private ActivityController<GameActivity> controller;

    @After
    public void destroyGame() {
        // the SDK's statics outlive a test method: end the game as the host would
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void startsWithManifestKey() {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        assertTrue(app.isUmInitialized());
        assertTrue(umLogged("init example-um-key example"));
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        assertSame(controller.get(), ContextHolder.getActivity());
    }

    @Test
    @Config(application = BareApp.class)
    public void keyFromUnionConfigAndLauncherAsEntry() {
        assertTrue(BaseApplication.getInstance().isUmInitialized());
        // With UM_KEY gone the values come from the union config, as the -json suffixes show, and
        // GameActivity is still recognised through its launcher filter.
        assertTrue(umLogged("init example-um-key-json example-json"));
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        assertSame(controller.get(), ContextHolder.getActivity());
    }

    @Test
    @Config(application = NoLauncherApp.class)
    public void startsWithoutEntryOrLauncher() {
        assertTrue(BaseApplication.getInstance().isUmInitialized());
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        // With neither an entry name nor a launcher filter, the game activity is never taken as
        // the SDK's activity.
        assertNull(ContextHolder.getActivity());
    }

    @Test
    public void destroyingGameActivityReleases() throws Exception {
        // Stored consent, a stored authentication with a 1990 birth date and all four permissions
        // let launch run through to the ad init with no dialog or extra activity.
        PrefUtils.putBoolean("PRIVACY_KEY", true);
        PrefUtils.putBoolean("REAL_NAME_AUTH", true);
        PrefUtils.putString("USER_IDENTIFIED", CryptoUtils.encrypt("19900307"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // consent stored and permissions held: the ad init ran and the adapters added their containers
        assertNotNull(AdController.getInstance());
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertTrue(content.getChildCount() > 0);
        View game = new View(controller.get());
        // A view of the game's own, put first, tells the game's views from the SDK's containers
        // after teardown.
        content.addView(game, 0);
        assertSame(controller.get(), Utils.getActivity());

        // Called directly here; the @After call then finds the activity destroyed and does
        // nothing.
        destroyGame();
        // Destroying clears ContextHolder's activity, the AdController instance, the containers
        // and Utils' activity.
        assertNull(ContextHolder.getActivity());
        assertNull(AdController.getInstance());
        // only the game's own view stays
        assertEquals(1, content.getChildCount());
        assertSame(game, content.getChildAt(0));
        assertNull(Utils.getActivity());
    }
}
