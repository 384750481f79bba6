// Stand-in for Google Analytics (play-services-analytics; its -impl is not served): builds hit
// parameter maps under Measurement Protocol keys ("&t" hit type, "&ec" event category, ...).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> params = new HashMap<>();

        HitBuilder(String hitType) {
            params.put("&t", hitType);
        }

        /**
         * Only this package and subclasses can call set here, while the library's HitBuilder.set
         * is public, so app code can set any parameter key itself.
         */
        @SuppressWarnings("unchecked")
        final T set(String key, String value) {
            if (value != null) {
                params.put(key, value);
            }
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {
        public TimingBuilder() {
            super("timing");
        }

        public TimingBuilder setCategory(String category) {
            return set("&utc", category);
        }

        public TimingBuilder setVariable(String variable) {
            return set("&utv", variable);
        }

        /** The time in milliseconds. */
        public TimingBuilder setValue(long value) {
            return set("&utt", Long.toString(value));
        }
    }
}
