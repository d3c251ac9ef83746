package com.heytap.cloud.sdk.cloudstorage.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request headers by name, in the order they were put.
 */
public final class StringMap {
    /**
     * The linked map keeps insertion order; putting an existing key replaces its value in place.
     */
    private final Map<String, Object> mMap = new LinkedHashMap<>();

    public interface Consumer {
        void accept(String key, Object value);
    }

    public StringMap put(String key, Object value) {
        // Returns this so that puts can be chained.
        mMap.put(key, value);
        return this;
    }

    public Object get(String key) {
        return mMap.get(key);
    }

    public void forEach(Consumer consumer) {
        for (Map.Entry<String, Object> entry : mMap.entrySet()) {
            consumer.accept(entry.getKey(), entry.getValue());
        }
    }

    /**
     * The entries as key=value pairs joined with '&', for logging.
     */
    public String formString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : mMap.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Values are neither escaped nor encoded, and a null value prints as null.
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }
}
