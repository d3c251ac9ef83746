package com.heytap.cloud.sdk.cloudstorage.utils;

import android.content.Context;
import android.os.SystemProperties;

/**
 * Reads system properties; the context is not needed on this platform.
 */
public final class SystemPropertiesGet {

    public static String get(Context context, String key) {
        // An unset property gives the empty string.
        return get(context, key, "");
    }

    public static String get(Context context, String key, String def) {
        return SystemProperties.get(key, def);
    }
}
