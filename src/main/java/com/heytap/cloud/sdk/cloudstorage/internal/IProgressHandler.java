/*
 * Receives upload progress as the bytes sent so far against the total bytes.
 */
package com.heytap.cloud.sdk.cloudstorage.internal;

public interface IProgressHandler {
    void onProgress(long uploadBytes, long totalBytes);
}
