package com.heytap.cloud.sdk.cloudstorage.http;

import com.heytap.cloud.sdk.cloudstorage.common.OCloudSyncManager;
import com.heytap.cloud.sdk.cloudstorage.utils.StringMap;

/**
 * Device headers for requests that are not signed with an access token.
 */
public class HttpHeaders {
    /**
     * Each call returns a new map, so callers can add their own headers without touching anyone
     * else's.
     */
    public static StringMap addCommonHeaders() {
        StringMap headers = new StringMap();
        DnsModel.addCommonHeader(OCloudSyncManager.getInstance().getAppContext(), headers);
        return headers;
    }
}
