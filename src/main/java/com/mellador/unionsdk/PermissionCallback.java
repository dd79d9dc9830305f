/*
 * Serializable so an implementation can travel as an Intent extra.
 */
package com.mellador.unionsdk;

import java.io.Serializable;

/**
 * RequestActivity's extra "cb".
 */
public interface PermissionCallback extends Serializable {
    void onGranted();

    void onDenied();
}
