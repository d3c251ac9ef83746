package com.heytap.cloud.sdk.cloudstorage.utils;

import android.content.Context;

public final class ApkInfoHelper {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * -1 when the package info cannot be read.
     */
    public static int getVersionCode(Context context) {
        // Parses the app's version string as a decimal integer.
        return Integer.parseInt(CloudDeviceInfo.getAPPVersion(context));
    }
}
