/*
 * Reports an upload's pause and cancel state; both nested exceptions are IOExceptions.
 */
package com.heytap.cloud.sdk.cloudstorage.internal;

import java.io.IOException;

public interface ICancellationHandler {
    boolean isPaused();
    boolean isCancelled();
    class PausedException extends IOException {}

    class CancellationException extends IOException {}
}
