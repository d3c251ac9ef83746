/*
 * Creates a LogbackCoreService in onLoad, but only when the ocloud feature flag is on and
 * VersionUtil.isPREVersion() is true; getInterface returns it and throws until that has happened.
 * Both methods use one lock to guard the shared static field.
 */
package com.oplus.subsys;

import android.content.Context;
import android.util.Log;

import com.oplus.feature.TelephonyFeature;
import com.oplus.logback.LogbackCoreService;
import com.oplus.logback.VersionUtil;

public class OcloudPlugin implements Plugin {
    private static final String TAG = "OcloudPlugin";
    /**
     * Used only as a lock for reads and writes of mLogbackCoreService.
     */
    static final Object sLogbackCoreService = new Object();
    private static LogbackCoreService mLogbackCoreService;

    @Override
    public void onLoad(Context context) {
        Log.d(TAG, "OcloudPlugin onLoad support: " + TelephonyFeature.OPLUS_FEATURE_OCLOUD_SUPPORT);
        if (TelephonyFeature.OPLUS_FEATURE_OCLOUD_SUPPORT) {
            if (VersionUtil.isPREVersion()) {
                Log.d(TAG, "LogbackCoreService init...");
                synchronized (sLogbackCoreService) {
                    mLogbackCoreService= LogbackCoreService.make(context);
                }
            }
        }
    }

    @Override
    public Object[] getInterface() {
        synchronized (sLogbackCoreService) {
            if (mLogbackCoreService == null) {
                // Thrown if onLoad has not run, or ran with the feature off or on a non-PRE
                // version.
                throw new IllegalStateException("LogbackCoreService haven't been loaded yet!");
            }
            return new Object[]{mLogbackCoreService};
        }
    }
}
