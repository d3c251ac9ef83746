package com.heytap.cloud.sdk.cloudstorage.common;

/**
 * 文件上传需要满足条件回调; false stops the upload with -228.
 */
public interface ICheckUploadStatus {
    /**
     * Return true to let the upload go on.
     */
    boolean onCheckUploadStatus();
}
