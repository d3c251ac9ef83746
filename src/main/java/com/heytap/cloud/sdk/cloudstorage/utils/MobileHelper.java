package com.heytap.cloud.sdk.cloudstorage.utils;

import android.os.Build;

public final class MobileHelper {

    public static String getSystemModel() {
        // The model name that the device build reports.
        return Build.MODEL;
    }
}
