package com.heytap.cloud.sdk.cloudstorage.common;

/**
 * Supplies the device id when it is not set in the options.
 */
public interface IDeviceIdCallback {
    String getDeviceId();
}
