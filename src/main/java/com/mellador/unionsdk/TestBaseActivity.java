/*
 * Minimal Activity base that only forwards onCreate; PrivacyActivity extends it.
 */
package com.mellador.unionsdk;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class TestBaseActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
