package com.oplus.logback;

import android.os.SystemProperties;
import android.util.Log;

/**
 * Tells a pre-release (PRE) build from a release build by its build property.
 */
public class VersionUtil {
    private static final String TAG = "VersionUtil";

    public static final String PROPERTY_RELEASE_TYPE = "ro.build.release_type";
    private static final String RELEASE_TYPE_PRE = "pre";

    /**
     * True when the release type reads "pre", in any case; an unset property counts as release.
     */
    public static boolean isPREVersion() {
        // The "" default makes a missing property compare unequal to "pre".
        String releaseType = SystemProperties.get(PROPERTY_RELEASE_TYPE, "");
        Log.d(TAG, "isPREVersion releaseType: " + releaseType);
        return RELEASE_TYPE_PRE.equalsIgnoreCase(releaseType);
    }
}
