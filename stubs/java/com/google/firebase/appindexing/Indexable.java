// Stand-in for Firebase App Indexing's Indexable (not served): a typed set of schema.org properties.
package com.google.firebase.appindexing;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class Indexable {

    private final String type;
    private final Map<String, Object[]> properties;

    private Indexable(String type, Map<String, Object[]> properties) {
        this.type = type;
        this.properties = properties;
    }

    public String getType() {
        return type;
    }

    /**
     * The values of a property (String or Indexable), or null when it was never set.
     */
    public Object[] get(String key) {
        Object[] values = properties.get(key);
        return values == null ? null : values.clone();
    }

    public String getUrl() {
        Object[] url = properties.get("url");
        return url == null ? null : (String) url[0];
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(type).append('{');
        for (Map.Entry<String, Object[]> entry : properties.entrySet()) {
            text.append(entry.getKey()).append('=').append(Arrays.toString(entry.getValue())).append(' ');
        }
        return text.append('}').toString();
    }

    public static class Builder {
        private final String type;
        private final Map<String, Object[]> properties = new LinkedHashMap<>();

        public Builder(String type) {
            this.type = type;
        }

        public Builder setName(String name) {
            return put("name", name);
        }

        public Builder setUrl(String url) {
            return put("url", url);
        }

        public Builder setImage(String url) {
            return put("image", url);
        }

        public Builder setDescription(String description) {
            return put("description", description);
        }

        /**
         * Replaces the property's previous values.
         */
        public Builder put(String key, String... values) {
            // No limit on the number or length of values is applied here, though the real
            // Indexable defines such limits.
            properties.put(key, values.clone());
            return this;
        }

        /**
         * Replaces the property's previous values; every nested Indexable must be there.
         */
        public Builder put(String key, Indexable... values) throws FirebaseAppIndexingInvalidArgumentException {
            for (Indexable value : values) {
                if (value == null) {
                    throw new FirebaseAppIndexingInvalidArgumentException("Null Indexable in property " + key);
                }
            }
            properties.put(key, values.clone());
            return this;
        }

        public Indexable build() {
            return new Indexable(type, new LinkedHashMap<>(properties));
        }
    }
}
