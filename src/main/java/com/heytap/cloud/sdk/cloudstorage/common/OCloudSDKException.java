/*
 * Unchecked exception for SDK errors, with or without a message.
 */
package com.heytap.cloud.sdk.cloudstorage.common;

public class OCloudSDKException extends RuntimeException {

    public OCloudSDKException() {
        super();
    }

    public OCloudSDKException(String linkMsg) {
        super(linkMsg);
    }
}
