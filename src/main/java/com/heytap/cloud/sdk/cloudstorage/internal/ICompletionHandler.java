/*
 * Receives a finished request's response info and its raw body bytes.
 */
package com.heytap.cloud.sdk.cloudstorage.internal;

import com.heytap.cloud.sdk.cloudstorage.http.ResponseInfo;

public interface ICompletionHandler {
    public void complete(ResponseInfo info, byte[] response);
}
