package com.heytap.cloud.sdk.cloudstorage.common;

import com.heytap.cloud.sdk.cloudstorage.http.ResponseInfo;

/**
 * 文件上传完成回调. resultCode: 1 success, 2 failure, 3 cancelled, 4 paused.
 */
public interface ICompleteCallback {
    /**
     * option is the upload this result belongs to.
     */
    void onComplete(OCUploadOption option, int resultCode, String msg, ResponseInfo response);
}
