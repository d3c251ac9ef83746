package com.heytap.cloud.sdk.cloudstorage.common;

/**
 * Log hook; when set, the SDK prints through it instead of the Android log.
 */
public interface ILogCallback {
    /**
     * There is one method per Android log level, from verbose to error.
     */
    void v(String tag, String msg);

    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);
}
