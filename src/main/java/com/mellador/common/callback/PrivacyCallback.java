/*
 * Declares a single no-argument notification, implemented by code waiting on consent.
 */
package com.mellador.common.callback;

/**
 * Told by CommonSdk once privacy consent is stored or found stored.
 */
public interface PrivacyCallback {
    public void onPrivacyAccept();
}
