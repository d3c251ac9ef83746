package com.heytap.cloud.sdk.cloudstorage.utils;

import android.os.Looper;

public final class NetworkUtil {

    public static boolean isMainThread() {
        // True only on the main thread; a thread with no looper gives null, and so false.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
