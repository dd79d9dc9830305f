// Stand-in for the Kuaishou ad SDK's AdScene: only the members this project calls.
package com.kwad.sdk.protocol.model;

public class AdScene {
    public final long posId;

    public AdScene(long posId) {
        this.posId = posId;
    }
}
