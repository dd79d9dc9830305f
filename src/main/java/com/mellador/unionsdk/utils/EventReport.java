/*
 * Builds an analytics event from an id and a parameter map, then sends it through the Umeng
 * MobclickAgent. Callers chain put, addParams and setDuration on the Builder, then call build and
 * report.
 */
package com.mellador.unionsdk.utils;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 统计事件，经友盟上报
 */
public class EventReport {
    private final String eventId;
    private final Map<String, Object> params;

    private EventReport(Builder builder) {
        this.eventId = builder.eventId;
        // The map is shared with the builder rather than copied, so changing the builder after
        // build also changes this report.
        this.params = builder.params;
    }

    public void report() {
        // If no context has been set in Utils, report does nothing.
        if (Utils.getContext() != null) {
            MobclickAgent.onEventObject(Utils.getContext(), eventId, params);
        }
    }

    public static class Builder {
        private final String eventId;
        private final Map<String, Object> params = new HashMap<>();

        public Builder(String eventId) {
            this.eventId = eventId;
        }

        /**
         * A repeated key overwrites the earlier value, and setDuration writes the key duration, so
         * whichever of the two is called last wins.
         */
        public Builder put(String key, Object value) {
            params.put(key, value);
            return this;
        }

        public Builder addParams(Map<String, Object> map) {
            if (map != null) {
                params.putAll(map);
            }
            return this;
        }

        public Builder setDuration(long duration) {
            params.put("duration", duration);
            return this;
        }

        public EventReport build() {
            return new EventReport(this);
        }
    }
}
