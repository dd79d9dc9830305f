/*
 * Declares one no-argument method, so a lambda can implement it.
 */
package com.mellador.common.listener;

/**
 * Called by PrivacyActivity when the user agrees.
 */
public interface PrivacyListener {
    public void onPrivacyAgree();
}
