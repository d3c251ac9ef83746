package com.heytap.cloud.sdk.cloudstorage.common;

/**
 * 文件上传进度回调, progress from 0 to 1.0.
 */
public interface IProgressCallback {
    void onProgress(String path, double progress);
}
