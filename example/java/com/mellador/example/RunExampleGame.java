/*
 * Drives the example game under Robolectric as a scripted player and prints each step beside the
 * SDK's own log. wholeSdk runs the manifest's application through the privacy screen, the
 * permission request and the real-name dialog before any ads. unionSdkAlone swaps in the union
 * SDK's application and opens its privacy screen and calls initAdv by hand. Both runs end in play,
 * which registers an ad callback, waits for the ads to load and asks for a reward video. Every
 * wait goes through idle, so work queued on the main looper by other threads also gets real time
 * to run.
 */
package com.mellador.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;

import com.mellador.common.R;
import com.mellador.stubs.AdConfigServer;
import com.mellador.unionsdk.SdkCallback;
import com.mellador.unionsdk.UnionSdkUtils;
import com.mellador.unionsdk.i.UnionAdCallback;
import com.mellador.unionsdk.utils.AdPlayEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Starts the example game under Robolectric and plays the player's part, printing the SDK's log:
 * wholeSdk with com.mellador.common.BaseApplication (the manifest's), unionSdkAlone with the union
 * SDK's alone.
 * Not a test: the README's start commands name it.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExampleGame {

    @Before
    public void start() throws Exception {
        // Sends android.util.Log output to stdout, so the SDK's log lines appear between the
        // printed steps.
        ShadowLog.stream = System.out;
        AdConfigServer.start();
    }

    /**
     * Runs in wall-clock time and drains the main looper every 20 ms. For example, idle(100) gives
     * about five drains, so callbacks posted from background threads in that time still run on the
     * main thread.
     */
    private static void idle(long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Takes the next activity the application started and builds it with that same intent, so any
     * extras it carries reach the screen. This expects an activity to have been started; with
     * none, getComponent is called on null.
     */
    private static <T extends Activity> T next(Class<T> screen) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("== the SDK opens " + intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void play() throws Exception {
        // Registered before the waits, so every AdPlayEvent sent while loading or playing is
        // printed.
        UnionSdkUtils.getInstance().registerCallback(new UnionAdCallback() {
            @Override
            public void onEvent(AdPlayEvent event) {
                System.out.println("== the game hears " + event);
            }
        });
        // Gives the configuration fetch and the preloads three seconds before the show is asked
        // for.
        idle(3000);
        System.out.println("== the game asks for a reward video");
        UnionSdkUtils.showRewardVideo("101");
        idle(2000);
    }

    @Test
    public void wholeSdk() throws Exception {
        System.out.println("== the player starts the game");
        // setup() takes the activity through create, start and resume.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        idle(100);
        // Pausing the game here means the resume after the permission step reaches it as a fresh
        // onResume.
        game.pause();
        System.out.println("== the player agrees to the privacy terms");
        next(com.mellador.common.activity.PrivacyActivity.class).findViewById(R.id.union_btn_sure).performClick();
        idle(100);
        Activity request = next(com.mellador.common.activity.RequestActivity.class);
        // The permissions RequestActivity actually asked for, so the grant matches what it
        // checked.
        String[] asked = shadowOf(request).getLastRequestedPermission().requestedPermissions;
        System.out.println("== the player grants " + asked.length + " permissions");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Delivers the result as the platform would. 1024 is the request code RequestActivity
        // uses, and new int[n] is all zeros, which equals PackageManager.PERMISSION_GRANTED for
        // every entry.
        ReflectionHelpers.callInstanceMethod(Activity.class, request, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, 1024), ClassParameter.from(Intent.class, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[asked.length])));
        // The resume now finds privacy accepted and no real-name auth, so the auth dialog is
        // expected as the latest dialog.
        game.resume();
        Dialog auth = ShadowDialog.getLatestDialog();
        System.out.println("== the player authenticates with their real name");
        ((EditText) auth.findViewById(R.id.et_name)).setText("张三");
        ((EditText) auth.findViewById(R.id.et_id_number)).setText("110105199003071239");
        // The click runs the dialog's validation and, on success, the ad init.
        auth.findViewById(R.id.btn_auth).performClick();
        play();
    }

    @Test
    @Config(application = com.mellador.unionsdk.BaseApplication.class)
    public void unionSdkAlone() throws Exception {
        System.out.println("== the player starts the game");
        Robolectric.buildActivity(GameActivity.class).setup();
        System.out.println("== the game shows the privacy terms; the player agrees");
        // The lambda is cast to SdkCallback, which is Serializable, so it can travel as the "cb"
        // extra.
        Intent privacy = new Intent(RuntimeEnvironment.getApplication(), com.mellador.unionsdk.PrivacyActivity.class)
                .putExtra("cb", (SdkCallback) () -> com.mellador.unionsdk.BaseApplication.getInstance().initUmengIfNeeded());
        Robolectric.buildActivity(com.mellador.unionsdk.PrivacyActivity.class, privacy).setup().get()
                .findViewById(R.id.union_btn_sure).performClick();
        System.out.println("== the game inits the ads");
        // Called directly, because no auth step here triggers the ad init.
        UnionSdkUtils.initAdv();
        play();
    }
}
