package com.mellador.common;

import static org.junit.Assert.*;

import android.app.Application;

import com.mellador.common.utils.ContextHolder;
import com.mellador.example.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsWithUmKeyFromManifest() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BaseApplication);
        assertTrue(((BaseApplication) app).isUmInitialized());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) System.out.println(item.tag + ": " + item.msg);
        Robolectric.buildActivity(GameActivity.class).setup();
        assertNotNull(ContextHolder.getActivity());
    }
}
