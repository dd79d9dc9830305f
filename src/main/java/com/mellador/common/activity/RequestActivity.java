/*
 * Transparent screen that asks for the phone-state, fine-location and both storage permissions,
 * then closes. Each step is reported to CommonSdk.stateCallback. Below Android M, and when all
 * four are already held, it reports onPermissionGranted and finishes without asking. Otherwise it
 * reports onPermissionRequest, asks only for the missing ones, and on any answer reports
 * onPermissionResult and finishes. The caller therefore goes on whether or not the permissions
 * were granted.
 */
package com.mellador.common.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.mellador.common.CommonSdk;

import java.util.ArrayList;
import java.util.List;

/**
 * 申请权限，结果告知 CommonSdk.stateCallback 后关闭
 */
public class RequestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent, full-size window keeps the screen invisible while the system's permission
        // dialog shows over the game.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // Runtime permissions only exist from M on; earlier, permissions come with install, so it
        // counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissionsIfNeeded();
        } else {
            // stateCallback may be unset, so every report is guarded and the screen still closes.
            if (CommonSdk.stateCallback != null) {
                CommonSdk.stateCallback.onPermissionGranted();
            }
            finish();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissionsIfNeeded() {
        // Collects only the permissions not yet held, so a second run asks for nothing already
        // granted.
        List<String> reqList = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            reqList.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            reqList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            reqList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            reqList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (reqList.size() == 0) {
            // 权限都已授予，直接回调
            if (CommonSdk.stateCallback != null) {
                CommonSdk.stateCallback.onPermissionGranted();
            }
            finish();
        } else {
            if (CommonSdk.stateCallback != null) {
                CommonSdk.stateCallback.onPermissionRequest();
            }
            // 1024 is the request code. onRequestPermissionsResult does not check it, since this
            // screen makes only this one request.
            requestPermissions(reqList.toArray(new String[reqList.size()]), 1024);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Denials are not inspected; the callback hears the same onPermissionResult either way.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 授予与否都继续后续流程
        if (CommonSdk.stateCallback != null) {
            CommonSdk.stateCallback.onPermissionResult();
        }
        finish();
    }
}
