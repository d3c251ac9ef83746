package com.heytap.cloud.sdk.cloudstorage.internal;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Wraps a request body to report the bytes written and to stop the transfer when the upload is
 * paused or cancelled.
 */
public final class CountingRequestBody extends RequestBody {
    /**
     * 8 KiB per step is the finest granularity at which pause, cancel and progress are checked.
     */
    private static final int SEGMENT_SIZE = 8 * 1024;

    private final RequestBody mBody;
    private final IProgressHandler mProgress;
    private final ICancellationHandler mCancellationHandler;

    public CountingRequestBody(RequestBody body, IProgressHandler progress,
            ICancellationHandler cancellationHandler) {
        mBody = body;
        mProgress = progress;
        mCancellationHandler = cancellationHandler;
    }

    @Override
    public MediaType contentType() {
        return mBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return mBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Read once before writing; an unknown length (-1) is passed to onProgress as the total.
        final long total = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            private long mWritten = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                // Written in segments, so a pause or cancel is seen partway through a large body.
                while (byteCount > 0) {
                    if (mCancellationHandler != null) {
                        if (mCancellationHandler.isCancelled()) {
                            // Cancel is checked before pause, so an upload that is both reports as
                            // cancelled.
                            throw new ICancellationHandler.CancellationException();
                        }
                        if (mCancellationHandler.isPaused()) {
                            throw new ICancellationHandler.PausedException();
                        }
                    }
                    long n = Math.min(byteCount, SEGMENT_SIZE);
                    super.write(source, n);
                    byteCount -= n;
                    mWritten += n;
                    if (mProgress != null) {
                        mProgress.onProgress(mWritten, total);
                    }
                }
            }
        });
        mBody.writeTo(counting);
        // The wrapper buffers, so progress lags until segments are emitted; this flush pushes the
        // tail through write.
        counting.flush();
    }
}
