/*
 * Checks the permission step that follows stored consent: with permissions missing, launch starts
 * a request activity that asks for them and logs analytics events, and with all four granted no
 * activity is started at all.
 */
package com.mellador.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.mellador.common.activity.RequestActivity;
import com.mellador.common.utils.PrefUtils;
import com.mellador.example.GameActivity;
import com.mellador.unionsdk.ad.AdController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The permission step after consent, told to CommonSdk.stateCallback.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    @Before
    public void consentStored() {
        PrefUtils.putBoolean("PRIVACY_KEY", true);
    }

    /**
     * Builds and resumes the game, runs the work the launch posted to the main looper, and returns
     * the next activity the application was asked to start, or null when none was.
     */
    private static Intent launchGame() {
        Robolectric.buildActivity(GameActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void missingPermissionsAreAsked() {
        Intent intent = launchGame();
        RequestActivity request = Robolectric.buildActivity(RequestActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(request).getLastRequestedPermission();
        // Robolectric grants none of the four by default, so all four are asked.
        assertEquals(4, asked.requestedPermissions.length);
        assertTrue(StartTest.umLogged("event permission_request"));

        // Answers with the second permission denied (-1) and the rest granted (0); the activity
        // finishes even with this denial.
        request.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, -1, 0, 0});
        assertTrue(StartTest.umLogged("event permission_result"));
        assertTrue(request.isFinishing());
        // real-name authentication is still required: no ad init
        assertNull(AdController.getInstance());
    }

    @Test
    public void allGrantedGoesOnAtOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With all four held the request activity is skipped, so no intent is returned.
        assertNull(launchGame());
        assertTrue(StartTest.umLogged("event permission_granted"));
    }
}
