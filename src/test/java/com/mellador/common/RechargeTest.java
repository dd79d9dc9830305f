/*
 * Checks the refusals rechargeConfirm gives by age band and the monthly total rechargeSuccess
 * builds up, with amounts in hundredths of the messages' unit (5000 is their 50). Refusals come as
 * a dialog on the current activity, and the monthly total carries over when the stored age changes
 * within one test.
 */
package com.mellador.common;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.mellador.common.utils.CryptoUtils;
import com.mellador.common.utils.PrefUtils;
import com.mellador.example.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/**
 * Recharge limits by age, single and monthly.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

    /**
     * Stores an encrypted birth date of June 1, the given number of years back; before June 1 the
     * computed age is one less, yet every band below holds either way (7 gives 6 or 7, both under
     * 8).
     */
    private static void age(int years) throws Exception {
        PrefUtils.putString("USER_IDENTIFIED", CryptoUtils.encrypt((Calendar.getInstance().get(Calendar.YEAR) - years) + "0601"));
    }

    /**
     * Reads the tip of the refusal dialog now showing, checks that its exit tip is hidden, and
     * dismisses it so the next refusal must raise a dialog of its own.
     */
    private static String refusal() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_exit_tips).getVisibility());
        String tips = ((TextView) dialog.findViewById(R.id.tv_tips)).getText().toString();
        dialog.dismiss();
        return tips;
    }

    @Test
    public void limitsByAge() throws Exception {
        Robolectric.buildActivity(GameActivity.class).setup();
        age(7);
        assertFalse(CommonSdk.rechargeConfirm(100));
        assertEquals("您未满8周岁，无法充值！", refusal());

        age(14);
        // Under 16 the single cap is exactly 5000: 5000 passes, 5001 is refused.
        assertTrue(CommonSdk.rechargeConfirm(5000));
        assertFalse(CommonSdk.rechargeConfirm(5001));
        assertEquals("您未满16周岁，单次充值金额不得超过50元", refusal());
        for (int i = 0; i < 3; i++) {
            CommonSdk.rechargeSuccess(5000);
        }
        // Three payments give 15000; another 5000 would bring the month to exactly 20000, which is
        // still allowed.
        assertTrue(CommonSdk.rechargeConfirm(5000));
        CommonSdk.rechargeSuccess(5000);
        // At 20000 even 100 more exceeds the monthly cap.
        assertFalse(CommonSdk.rechargeConfirm(100));
        assertTrue(refusal().startsWith("您未满16周岁，每月充值金额累计不得超过200元"));

        age(17);
        assertTrue(CommonSdk.rechargeConfirm(10000));
        assertFalse(CommonSdk.rechargeConfirm(10001));
        assertEquals("您未满18周岁，单次充值金额不得超过100元", refusal());
        CommonSdk.rechargeSuccess(10000);
        // The month holds 20000 from the younger band plus 10000, so this 10000 reaches the 40000
        // cap exactly; after it, 100 more is refused.
        assertTrue(CommonSdk.rechargeConfirm(10000));
        CommonSdk.rechargeSuccess(10000);
        assertFalse(CommonSdk.rechargeConfirm(100));
        assertTrue(refusal().startsWith("您未满18周岁，每月充值金额累计不得超过400元"));

        age(20);
        // At 18 or over no cap applies, even for 1000000.
        assertTrue(CommonSdk.rechargeConfirm(1000000));
    }

    @Test
    public void refusalAfterTheFirstActivityIsGoneShowsOnTheNewOne() throws Exception {
        ActivityController<GameActivity> first = Robolectric.buildActivity(GameActivity.class).setup();
        age(7);
        assertFalse(CommonSdk.rechargeConfirm(100));
        Dialog shown = ShadowDialog.getLatestDialog();
        refusal();
        // Destroys the activity the first refusal dialog belonged to.
        first.pause().stop().destroy();
        GameActivity next = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertFalse(CommonSdk.rechargeConfirm(100));
        assertNotSame(shown, ShadowDialog.getLatestDialog());
        // The new refusal is a fresh dialog owned by the live activity.
        assertSame(next, ShadowDialog.getLatestDialog().getOwnerActivity());
        assertEquals("您未满8周岁，无法充值！", refusal());
    }
}
