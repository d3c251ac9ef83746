// Stands in for the device's feature-flag class.
package com.oplus.feature;

public class TelephonyFeature {
    /**
     * Not final, so the host example and tests can switch it on.
     */
    public static boolean OPLUS_FEATURE_OCLOUD_SUPPORT = false;
}
