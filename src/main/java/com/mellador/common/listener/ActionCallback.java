/*
 * Callback with a single no-argument action method, onAction.
 */
package com.mellador.common.listener;

public interface ActionCallback {
    public void onAction();
}
