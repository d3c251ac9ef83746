/*
 * Reports whether the device has an active network that is connected, looking it up through the
 * app context held by the sync manager singleton.
 */
package com.heytap.cloud.sdk.cloudstorage.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.heytap.cloud.sdk.cloudstorage.common.OCloudSyncManager;

public final class AndroidNetwork {
    public static boolean isNetWorkReady() {
        Context context = OCloudSyncManager.getInstance().getAppContext();
        // A missing context or an exception from the lookup both count as ready, so callers go on
        // and try the request.
        if (context == null) {
            return true;
        }
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
            return (activeInfo != null && activeInfo.isConnected());
        } catch (Exception e) {
            return true;
        }
    }
}
