/*
 * Robolectric tests that drive the SDK's own screens and startup with no ad network in play. They
 * cover three things: a game with no entry meta-data and no launcher activity still starts,
 * analytics start only once and only after an explicit call, and the privacy and permission
 * screens report to the callbacks passed in their intents. Those callbacks append to the shared
 * calls list, and each test compares that list with an exact expected sequence. Permission answers
 * are fed in through answer, which takes the same route as a real system reply.
 */
package com.mellador.unionsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.mellador.example.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The union SDK alone: its start, its privacy screen and its permission screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class UnionSdkAloneTest {
    /**
     * Outcomes from every callback, in arrival order, shared by all tests in the class; assertions
     * compare it with whole lists, so both order and repeats count.
     */
    static final List<String> calls = new ArrayList<>();

    /**
     * Records only which branch of the permission callback ran, so a test can tell granted from
     * denied and see how many times each fired.
     */
    static class Answer implements PermissionCallback {
        @Override
        public void onGranted() {
            calls.add("granted");
        }

        @Override
        public void onDenied() {
            calls.add("denied");
        }
    }

    /** A game whose manifest sets no GAME_ENTRY and declares no launcher activity. */
    public static class NoLauncherApp extends BaseApplication {
        /**
         * Removes the GAME_ENTRY meta-data and GameActivity's intent filters before calling
         * super.onCreate, so whatever the base application reads while it starts already sees them
         * gone.
         */
        @Override
        public void onCreate() {
            // getInternalMutablePackageInfo gives Robolectric's live package record, so removing
            // the key here changes what later reads of the app's meta-data return.
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo.metaData.remove("GAME_ENTRY");
            // Clears the filters that would otherwise mark GameActivity as the launcher, so no
            // launcher activity is left.
            shadowOf(getPackageManager()).clearIntentFilterForActivity(new ComponentName(this, GameActivity.class));
            super.onCreate();
        }
    }

    /**
     * With neither an entry nor a launcher to find, launching GameActivity directly must still
     * reach its resume, which shows up in the log under the UMeng tag.
     */
    @Test
    @Config(application = NoLauncherApp.class)
    public void startsWithoutEntryOrLauncher() {
        // setup() runs create, start and resume in order, so the resume log is written before the
        // assertion.
        Robolectric.buildActivity(GameActivity.class).setup();
        assertTrue(UnionSdkUtilsTest.logged("UMeng", "resume " + GameActivity.class.getName()));
    }

    @Test
    public void analyticsWaitForConsentAndTheEntryLoadsTheConfig() {
        // Analytics are not started when the application starts; they wait until initUmengIfNeeded
        // is called.
        assertFalse(BaseApplication.getInstance().isUmInitialized());
        BaseApplication.getInstance().initUmengIfNeeded();
        // The second call must do nothing: the loop counts log lines that begin with "init " and
        // expects exactly one, which also catches a double start.
        BaseApplication.getInstance().initUmengIfNeeded();
        int inits = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UMeng")) {
            inits += item.msg.startsWith("init ") ? 1 : 0;
        }
        assertEquals(1, inits);

        // Launching the entry activity loads the bundled config, whose app id is example-game, and
        // its resume is then reported as well.
        Robolectric.buildActivity(GameActivity.class).setup();
        assertEquals("example-game", UnionSdkUtils.getInstance().getConfig().unionSdkAppId);
        assertTrue(UnionSdkUtilsTest.logged("UMeng", "resume " + GameActivity.class.getName()));
    }

    /**
     * Re-inits the SDK with only privacyShowContract set, then opens a new privacy screen whose
     * callback appends "accepted"; each call builds a separate activity, so privacy(0) and
     * privacy(1) do not share a screen.
     */
    private static PrivacyActivity privacy(int showContract) {
        UnionSdkUtils.init("{\"privacyShowContract\":" + showContract + "}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacyActivity.class)
                .putExtra("cb", (SdkCallback) () -> calls.add("accepted"));
        return Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
    }

    @Test
    public void privacyScreenTellsItsCallback() {
        // With privacyShowContract 0 the contact address is left out of the message; with 1,
        // checked next, it is included.
        assertFalse(((TextView) privacy(0).findViewById(R.id.msg)).getText().toString().contains("contact@mail.example"));
        PrivacyActivity screen = privacy(1);
        assertTrue(((TextView) screen.findViewById(R.id.msg)).getText().toString().contains("contact@mail.example"));
        // Cancel only warns: it shows the consent dialog, leaves the screen open and adds nothing
        // to calls.
        screen.findViewById(R.id.union_btn_cancel).performClick();
        assertEquals("您需要同意使用条款和隐私政策才能继续游戏", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(screen.isFinishing());
        // Only the agree button finishes the screen and runs the callback, which it does exactly
        // once.
        screen.findViewById(R.id.union_btn_sure).performClick();
        assertTrue(screen.isFinishing());
        // calls is not cleared in this test, so the exact list holds only if it starts empty; the
        // privacy(0) screen is never tapped and adds nothing.
        assertEquals(Arrays.asList("accepted"), calls);
    }

    /** Answers as the system does, which also ends the pending request. */
    private static void answer(RequestActivity screen, String[] names, int... results) {
        // Sends the private dispatchRequestPermissionsResult the standard name and result extras
        // with request code 1024, so onRequestPermissionsResult runs the way it does after a real
        // dialog. Results use -1 for PERMISSION_DENIED and 0 for PERMISSION_GRANTED.
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, 1024), ClassParameter.from(Intent.class, data));
    }

    @Test
    public void permissionScreenAsksExplainsAndAnswers() {
        // Cleared first so that entries left by an earlier test cannot change the exact
        // comparisons below.
        calls.clear();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequestActivity.class).putExtra("cb", new Answer());
        // an interrupted request answers with empty arrays: nothing was granted
        answer(Robolectric.buildActivity(RequestActivity.class, intent).setup().get(), new String[0]);
        // An empty answer counts as one denial, reported once.
        assertEquals(Arrays.asList("denied"), calls);
        calls.clear();
        RequestActivity screen = Robolectric.buildActivity(RequestActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // The first request asks for four permissions together: the same four that are granted at
        // the end.
        assertEquals(4, asked.requestedPermissions.length);
        // Only the phone permission is marked as needing a rationale, so after all four are
        // denied, the explanation covers it and offers to ask again.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        // One -1 per requested name: every permission denied.
        answer(screen, asked.requestedPermissions, -1, -1, -1, -1);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(rationale).getMessage().toString().contains("•电话：获取设备唯一标识"));
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's new request only takes effect once the main looper runs its queued
        // work, so idle() comes before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // The second request asks again only for the permission that had a rationale, not for all
        // four.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);

        // With no rationale left, a second refusal ends the flow: one denied, and the screen
        // finishes.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, false);
        answer(screen, new String[]{Manifest.permission.READ_PHONE_STATE}, -1);
        assertEquals(Arrays.asList("denied"), calls);
        assertTrue(screen.isFinishing());

        // Granting all four beforehand lets the next screen skip asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With everything already granted, the screen finishes during setup itself and reports
        // granted.
        assertTrue(Robolectric.buildActivity(RequestActivity.class, intent).setup().get().isFinishing());
        // The earlier denial stays first, because calls was not cleared between these steps.
        assertEquals(Arrays.asList("denied", "granted"), calls);
    }
}
