package com.heytap.cloud.sdk.cloudstorage.http;

import android.text.TextUtils;

/**
 * Service addresses on the configured DNS host, as {@link HostProvider} gives it.
 */
public class HttpUrlProvider {
    private static final String SERVER_CONFIG = "/logservice/v1/get_server_config";
    private static final String ACCESS_TOKEN = "/logservice/v1/get_access_token";
    private static final String DELETE_INVALID_FILE = "/logservice/v1/delete_invalid_file";

    /**
     * The holder class creates the instance lazily and thread-safely on the first getInstance
     * call.
     */
    private static class SingletonHolder {
        private static HttpUrlProvider instance = new HttpUrlProvider();
    }

    public static HttpUrlProvider getInstance() {
        return SingletonHolder.instance;
    }

    public String getServerConfigUrl() {
        return getUrl(SERVER_CONFIG);
    }

    public String getAccessTokenUrl() {
        return getUrl(ACCESS_TOKEN);
    }

    public String getDeleteInvalidFileUrl() {
        return getUrl(DELETE_INVALID_FILE);
    }

    /**
     * Empty while no host is set, so callers report a missing url instead of posting to a bare
     * path.
     */
    private String getUrl(String path) {
        // The host is read on every call, so a host set later is used without rebuilding the
        // provider.
        String host = HostProvider.getDnsHost();
        return TextUtils.isEmpty(host) ? "" : host + path;
    }
}
