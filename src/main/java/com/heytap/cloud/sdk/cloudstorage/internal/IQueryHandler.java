/*
 * Callback for a server config query: the fetched config on success, the server response on
 * failure.
 */
package com.heytap.cloud.sdk.cloudstorage.internal;

import com.heytap.cloud.sdk.cloudstorage.http.ResponseInfo;

public interface IQueryHandler {
    void onSuccess(ServerConfigManager.ServerConfig config);

    void onFailure(ResponseInfo info);
}
