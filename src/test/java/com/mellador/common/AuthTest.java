/*
 * Drives the example game under Robolectric to check the real-name dialog: its input checks, what
 * a successful submit unlocks, its forced, non-cancelable form once consent is stored, and the
 * daily play time counted for a minor. Play time follows the main looper's virtual clock, so
 * idling thirty minutes while the game is resumed counts as thirty minutes played.
 */
package com.mellador.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.mellador.common.utils.CryptoUtils;
import com.mellador.common.utils.PrefUtils;
import com.mellador.example.GameActivity;
import com.mellador.unionsdk.ad.AdController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

/**
 * Real-name authentication and the minors' daily play time.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    /**
     * Assigned by every test before anything else, since endGame dereferences it in teardown.
     */
    private ActivityController<GameActivity> game;

    @After
    public void endGame() {
        // Dismisses every dialog shown during the test, then ends the game through pause, stop and
        // destroy unless the test already destroyed it, so the SDK's static state does not leak
        // into the next test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        if (!game.get().isDestroyed()) {
            game.pause().stop().destroy();
        }
    }

    /**
     * Types a name and ID number into the dialog's two fields, presses the auth button and returns
     * the text of the most recent toast, which is how each check reports its verdict.
     */
    private static String submit(Dialog dialog, String name, String id) {
        ((EditText) dialog.findViewById(R.id.et_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.et_id_number)).setText(id);
        dialog.findViewById(R.id.btn_auth).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void showAuthChecksTheIdAndRunsHeldBackAdInit() {
        game = Robolectric.buildActivity(GameActivity.class).setup();
        CommonSdk.showAuth();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // An empty name is refused even though the ID number given is the valid one.
        assertEquals("请输入真实姓名", submit(dialog, "", "110105201201011237"));
        // Same number as the accepted one below except for the final check digit, so the
        // check-digit test rejects it.
        assertEquals("身份证号码不正确", submit(dialog, "张三", "110105201201011230"));
        // Here the month digits read 13, which no date allows.
        assertEquals("身份证号码不正确", submit(dialog, "张三", "110105201213011237"));
        assertTrue(dialog.isShowing());
        assertFalse(CommonSdk.isUserAuth());

        // The valid number closes the dialog and marks the user authenticated.
        assertEquals("实名认证成功", submit(dialog, "张三", "110105201201011237"));
        assertFalse(dialog.isShowing());
        assertTrue(CommonSdk.isUserAuth());
        // Digits 7 to 14 give the birth date 20120101; with a first-of-January birthday the age is
        // the current year minus 2012 on any day of the year.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 2012, CommonSdk.getUserAge());
        // The ad init held back while authentication was pending runs once it succeeds.
        assertNotNull(AdController.getInstance());
    }

    @Test
    public void consentStoredBringsForcedDialog() {
        // With consent stored and no stored authentication, the auth dialog comes up at launch and
        // cannot be cancelled.
        PrefUtils.putBoolean("PRIVACY_KEY", true);
        game = Robolectric.buildActivity(GameActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.et_id_number));
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void recreatedEntryActivityGetsTheForcedDialogAgain() {
        PrefUtils.putBoolean("PRIVACY_KEY", true);
        game = Robolectric.buildActivity(GameActivity.class).setup();
        Dialog first = ShadowDialog.getLatestDialog();
        // Recreating destroys the instance the first dialog belonged to; the new instance must
        // show a fresh, still non-cancelable dialog.
        game.recreate();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(first, dialog);
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void reauthenticationInPlayKeepsTheTimePlayed() throws Exception {
        // A stored authentication with the encrypted birth date 20120101 makes the user a minor
        // without any dialog at launch.
        PrefUtils.putBoolean("REAL_NAME_AUTH", true);
        PrefUtils.putString("USER_IDENTIFIED", CryptoUtils.encrypt("20120101"));
        game = Robolectric.buildActivity(GameActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        CommonSdk.showAuth();
        assertEquals("实名认证成功", submit(ShadowDialog.getLatestDialog(), "张三", "110105201201011237"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        // Pausing closes the session so its minutes reach the daily total: 30 before plus 10 after
        // the second auth make 40; the total is in milliseconds, hence the division by 60000.
        game.pause();
        assertEquals(40, AuthManager.getInstance().getTodayPlayTime() / 60000);
    }

    @Test
    public void minorsPlayTimeAddsUpToTheDailyLimit() throws Exception {
        PrefUtils.putBoolean("REAL_NAME_AUTH", true);
        PrefUtils.putString("USER_IDENTIFIED", CryptoUtils.encrypt("20120101"));
        game = Robolectric.buildActivity(GameActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        game.pause();
        // Time spent paused is not counted, so the total stays at the 30 minutes played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertEquals(30, AuthManager.getInstance().getTodayPlayTime() / 60000);

        game.resume();
        // Resumed play brings the day to 30 + 59 = 89 minutes, one short of the limit, and no
        // dialog has been shown at all in this test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
        assertNull(ShadowDialog.getLatestDialog());
        // The ninetieth minute reaches the limit and raises the limit dialog, whose exit tip is
        // visible; confirming it finishes the game.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Dialog limit = ShadowDialog.getLatestDialog();
        assertTrue(limit.isShowing());
        assertEquals(View.VISIBLE, limit.findViewById(R.id.tv_exit_tips).getVisibility());
        limit.findViewById(R.id.btn_sure).performClick();
        assertTrue(game.get().isFinishing());
    }
}
