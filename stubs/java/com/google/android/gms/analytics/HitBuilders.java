// Stand-in for Google Analytics' HitBuilders (not served): builds hit parameter maps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> params = new HashMap<>();

        public EventBuilder() {
            set("&t", "event");
        }

        /**
         * A null paramName is stored in this stub, unlike Google Analytics, which skips it and
         * logs a warning.
         */
        public EventBuilder set(String paramName, String paramValue) {
            params.put(paramName, paramValue);
            return this;
        }

        public EventBuilder setAll(Map<String, String> params) {
            this.params.putAll(params);
            return this;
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

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }
}
