package com.heytap.cloud.sdk.cloudstorage.common;

import com.heytap.cloud.sdk.cloudstorage.http.ResponseInfo;

/**
 * A failure found on the client side, or a failed response wrapped with the stage's error code.
 */
public class ErrorInfo extends ResponseInfo {

    public ErrorInfo(int code, String msg) {
        // No response behind this failure, so host, path and ip are empty, port is -1, and
        // duration and sent are 0.
        super(null, null, code, "", "", "", -1, 0, 0, msg);
    }

    /**
     * Keeps the response's status, so a pause, cancel or network break still reads as one; an OK
     * response that the stage could not use takes the stage's code instead.
     */
    public ErrorInfo(int code, ResponseInfo info) {
        // Example: a 200 the stage could not use takes code, while a -2 pause stays -2.
        super(info.mBody, info.mHeaders, info.isOK() ? code : info.mStatusCode, info.mHost, info.mPath,
                info.mIp, info.mPort, info.mDuration, info.mSent, info.mError);
    }
}
