package com.heytap.cloud.sdk.cloudstorage.http;

import com.heytap.cloud.sdk.cloudstorage.common.OCloudSyncManager;

/**
 * @Description dns host provider is from sdkOptions setting
 */
public class HostProvider {
    /**
     * Reads the DNS host from the SDK options held by the OCloudSyncManager singleton.
     */
    public static String getDnsHost() {
        return OCloudSyncManager.getInstance().getOCloudSdkOptions().getDNSHost();
    }
}
