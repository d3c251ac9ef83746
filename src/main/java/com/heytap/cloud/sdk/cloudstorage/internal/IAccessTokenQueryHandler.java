/*
 * Receives the outcome of an access token request: the new token or the failing response.
 */
package com.heytap.cloud.sdk.cloudstorage.internal;

import com.heytap.cloud.sdk.cloudstorage.http.ResponseInfo;

public interface IAccessTokenQueryHandler {
    void onSuccess(AccessTokenManager.TokenInfo tokenInfo);
    void onFailure(ResponseInfo info);
}
