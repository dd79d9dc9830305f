/*
 * RequestActivity calls onPermissionRequest before asking, then onPermissionResult whatever the
 * user chooses.
 */
package com.mellador.common.listener;

/**
 * Steps of the permission flow, told by CommonSdk and RequestActivity.
 */
public interface SdkStateCallback {
    public void onPermissionGranted();

    public void onPermissionRequest();

    public void onPermissionResult();
}
