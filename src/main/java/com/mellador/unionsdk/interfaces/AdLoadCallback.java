/*
 * A load outcome listener passed to adapter load methods; on success it says whether a queued ad
 * was reused instead of making a new request.
 */
package com.mellador.unionsdk.interfaces;

import com.mellador.unionsdk.model.Platform;

/**
 * A load told back by an adapter.
 */
public interface AdLoadCallback {
    /**
     * @param isCached true when nothing was requested because an ad was already queued
     */
    void onLoadSuccess(Platform platform, boolean isCached);

    void onLoadFailed(Platform platform);

    void reload();
}
