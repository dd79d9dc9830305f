/*
 * Walks one install through two launches: the first shows the privacy activity, whose cancel
 * button only raises a reminder and whose confirm button stores consent, runs the registered
 * callback and listeners and moves on to the permission step; the second goes straight to that
 * step. A list records which callbacks fired and in what order.
 */
package com.mellador.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.mellador.common.activity.PrivacyActivity;
import com.mellador.common.activity.RequestActivity;
import com.mellador.common.listener.ActionCallback;
import com.mellador.example.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Consent on the first launch, none asked on the second.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {

    /**
     * Builds the game, runs the main looper's posted work and returns the intent of the next
     * started activity, or null if none.
     */
    private static Intent launchGame() {
        Robolectric.buildActivity(GameActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void firstLaunchAsksConsentSecondDoesNot() {
        final List<String> calls = new ArrayList<>();
        // Registering a second callback replaces the first, so "replaced callback" must never be
        // recorded.
        CommonSdk.registerCallback(() -> calls.add("replaced callback"));
        CommonSdk.registerCallback(() -> calls.add("callback"));
        ActionCallback removed = () -> calls.add("removed listener");
        BaseApplication.getInstance().addListener(() -> calls.add("listener"));
        // A listener added and then removed must not fire; the remaining one fires after the
        // callback.
        BaseApplication.getInstance().addListener(removed);
        BaseApplication.getInstance().removeListener(removed);
        assertFalse(CommonSdk.isPrivacyAccept());

        Intent intent = launchGame();
        assertEquals(PrivacyActivity.class.getName(), intent.getComponent().getClassName());
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
        TextView msg = privacy.findViewById(R.id.msg);
        assertTrue(msg.getText().toString().startsWith("我们最近更新了服务协议和隐私政策"));
        Spanned text = (Spanned) msg.getText();
        // The message carries exactly two clickable spans.
        assertEquals(2, text.getSpans(0, text.length(), ClickableSpan.class).length);

        // Cancelling only raises a reminder alert; the activity stays open and no callback runs.
        privacy.findViewById(R.id.union_btn_cancel).performClick();
        assertEquals("您需要同意使用条款和隐私政策才能继续游戏", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(privacy.isFinishing());
        assertTrue(calls.isEmpty());

        // Confirming finishes the activity, stores consent and runs the callback before the
        // listener.
        privacy.findViewById(R.id.union_btn_sure).performClick();
        assertTrue(privacy.isFinishing());
        assertTrue(CommonSdk.isPrivacyAccept());
        assertEquals(Arrays.asList("callback", "listener"), calls);
        // Runs the start posted to the main looper so it can be read below.
        shadowOf(Looper.getMainLooper()).idle();
        // the permission step follows
        assertEquals(RequestActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // Second launch with consent stored: no privacy activity, but the callback and listener,
        // still registered, fire again in the same order.
        calls.clear();
        assertEquals(RequestActivity.class.getName(), launchGame().getComponent().getClassName());
        assertEquals(Arrays.asList("callback", "listener"), calls);
    }
}
