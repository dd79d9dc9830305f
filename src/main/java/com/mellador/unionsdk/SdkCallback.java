/*
 * Serializable so a lambda of it can travel as an Intent extra.
 */
package com.mellador.unionsdk;

import java.io.Serializable;

/**
 * PrivacyActivity's extra "cb": told when the user agrees.
 */
public interface SdkCallback extends Serializable {
    void onAccepted();
}
