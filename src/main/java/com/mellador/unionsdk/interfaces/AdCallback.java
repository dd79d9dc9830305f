/*
 * A per-show listener that adapters store in their show methods and call from SDK callbacks.
 */
package com.mellador.unionsdk.interfaces;

/**
 * A show told back by an adapter: shown, failed to show, closed.
 */
public interface AdCallback {
    void onAdShow(String posId, String adId);

    void onAdShowFail(String posId, String adId);

    void onAdClose(String posId, String adId);
}
