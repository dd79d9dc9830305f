/*
 * Asks the user for four runtime permissions behind a full-screen, transparent window. It reports
 * the outcome to the PermissionCallback passed in the "cb" extra. Below API 23 it reports
 * onGranted at once. Otherwise it requests only the permissions still missing. Each denial that
 * the system still lets the app explain leads to a rationale dialog, whose OK button requests
 * those permissions again. The cycle repeats until every requested permission is granted, which
 * calls onGranted, or until none can be re-asked, which calls onDenied.
 */
package com.mellador.unionsdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class RequestActivity extends Activity {

    /**
     * Takes a color resource id. On API 21 and above, it sets FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
     * and clears FLAG_TRANSLUCENT_STATUS before applying the status bar color.
     */
    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS |
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(color));
        }
    }

    private PermissionCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // MATCH_PARENT in both dimensions, so the transparent window fills the screen.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        setStatusBarColor(android.R.color.transparent);

        // The extra must be a PermissionCallback, or the cast throws.
        if (getIntent() != null && getIntent().getSerializableExtra("cb") != null) {
            callback = (PermissionCallback) getIntent().getSerializableExtra("cb");
        }

        //开始权限检查
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissionsIfNeeded();
        } else {
            if(callback != null){
                callback.onGranted();
                finish();
            }
        }
    }

    //获取需要的权限
    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissionsIfNeeded() {
        // Collects only the permissions not yet granted, in a fixed order: phone, location, read
        // storage, write storage.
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
            if (callback != null) {
                callback.onGranted();
                finish();
            }
        } else {
            //请求缺少的权限
            requestPermissionList(reqList);
        }
    }

    /**
     * An empty results array, as an interrupted request gives, counts as not granted.
     */
    private boolean allGranted(int[] grantResults) {
        // Starts true only for a non-empty array, and any DENIED entry turns it false. For
        // example, {GRANTED, DENIED} gives false, and {GRANTED, GRANTED} gives true.
        boolean ret = grantResults.length > 0;
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1024 is the request code used by requestPermissionList. A result with any other code
        // skips the success check and goes straight to the rationale handling.
        if (requestCode == 1024) {
            //权限全部授予，回调继续
            if (allGranted(grantResults)) {
                if (callback != null) {
                    callback.onGranted();
                    finish();
                }
                return;
            }
        }
        // For a permission already granted, shouldShowRequestPermissionRationale returns false, so
        // only denials the system still lets the app explain are kept. For example, phone denied
        // with "don't ask again" plus write storage denied normally leaves only write storage,
        // which then gets the dialog and a new request.
        List<String> shouldShowPermissions = new ArrayList<>();
        for (String permission : permissions) {
            boolean showReq = ActivityCompat.shouldShowRequestPermissionRationale(RequestActivity.this, permission);
            if (showReq) {
                shouldShowPermissions.add(permission);
            }
        }
        if(shouldShowPermissions.size() > 0){
            showPermissionRationale(shouldShowPermissions);
        }else{
            //没有可再次说明的权限，回调拒绝
            if(callback != null){
                callback.onDenied();
                finish();
            }
        }
    }

    //权限说明
    private void showPermissionRationale(final List<String> permissions) {
        // Only phone, fine location and write storage add a line; READ_EXTERNAL_STORAGE adds none.
        String toastStr = "游戏基本功能将使用您如下权限：\n";
        for(String permission : permissions){
            if(Manifest.permission.READ_PHONE_STATE.equals(permission)){
                toastStr += "•电话：获取设备唯一标识\n";
            }
            if(Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)){
                toastStr += "•定位：获取设备定位信息\n";
            }
            if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)){
                toastStr += "•存储：游戏需要存储信息\n";
            }
        }
        toastStr += "拒绝权限会导致游戏无法进行";
        // The dialog cannot be cancelled, so OK, which re-requests the listed permissions, is the
        // only way on; its result arrives back in onRequestPermissionsResult.
        AlertDialog alertDialog = new AlertDialog.Builder(RequestActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setCancelable(false)
                .setMessage(toastStr)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissionList(permissions);
                    }
                })
                .create();
        alertDialog.show();
    }

    //请求所有权限
    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissionList(List<String> permissions){
        // Copies the list into an array for requestPermissions, always with request code 1024.
        String[] reqPerms = new String[permissions.size()];
        permissions.toArray(reqPerms);
        requestPermissions(reqPerms, 1024);
    }
}
