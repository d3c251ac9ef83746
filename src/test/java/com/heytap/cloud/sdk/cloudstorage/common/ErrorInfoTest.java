/*
 * Checks that an ErrorInfo wrapping a ResponseInfo under a stage code reports the same paused,
 * deleted, network and retry states as the response it wraps.
 */
package com.heytap.cloud.sdk.cloudstorage.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.heytap.cloud.sdk.cloudstorage.http.ResponseInfo;

import org.junit.Test;

public class ErrorInfoTest {

    /**
     * Builds a response that differs only in its status, so each assertion below turns on that one
     * value.
     */
    private static ResponseInfo failed(int status) {
        return new ResponseInfo(null, null, status, "127.0.0.1", "/p", "", 80, 0, 0, "failed");
    }

    @Test
    public void wrappedFailureKeepsWhatItReadsAs() {
        assertTrue(new ErrorInfo(-221, ResponseInfo.paused()).isPaused());
        assertTrue(new ErrorInfo(-221, ResponseInfo.deleted()).isDeleted());
        ErrorInfo broken = new ErrorInfo(-221, failed(ResponseInfo.CONNECTION_BROKEN));
        // A broken connection counts as a broken network and as a case to retry.
        assertTrue(broken.isNetworkBroken() && broken.isConnectionBroken() && broken.needRetry());
        assertTrue(new ErrorInfo(-221, failed(ResponseInfo.NETWORK_TIMEOUT)).isNetworkBroken());
        // An answer that the stage could not use is a failure, not a success.
        assertFalse(new ErrorInfo(-223, failed(200)).isOK());
    }
}
