/*
 * Collects one upload's callbacks for a test. option builds the OCUploadOption that sends both
 * progress and completion back to this object. onProgress records each value and can fire one
 * action once a mark is reached. onComplete stores the result code and completes the future that
 * await blocks on.
 */
package com.heytap.cloud.sdk.cloudstorage.common;

import com.heytap.cloud.sdk.cloudstorage.http.ResponseInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: one upload's callbacks, with an optional action run once progress passes a mark.
 */
class UploadProbe implements ICompleteCallback, IProgressCallback {
    final File file;
    final List<Double> progress = new CopyOnWriteArrayList<>();
    final CompletableFuture<ResponseInfo> done = new CompletableFuture<>();
    volatile int result;
    private volatile Runnable mAction;
    private volatile double mMark;

    UploadProbe(File file) {
        this.file = file;
    }

    static File randomFile(File dir, String name, int size) throws IOException {
        byte[] data = new byte[size];
        // Seeding with the size makes a file's contents repeatable across runs for any given size.
        new Random(size).nextBytes(data);
        File f = new File(dir, name);
        Files.write(f.toPath(), data);
        return f;
    }

    OCUploadOption option(int priority) {
        return new OCUploadOption(priority, file.getPath(), this, this, () -> true);
    }

    UploadProbe atProgress(double mark, Runnable action) {
        mMark = mark;
        mAction = action;
        return this;
    }

    /**
     * Waits up to 60 s, otherwise throwing TimeoutException; result is written before done
     * completes, so the returned code comes from that callback.
     */
    int await() throws Exception {
        done.get(60, TimeUnit.SECONDS);
        return result;
    }

    @Override
    public void onComplete(OCUploadOption option, int resultCode, String msg, ResponseInfo response) {
        result = resultCode;
        done.complete(response);
    }

    @Override
    public void onProgress(String path, double value) {
        progress.add(value);
        Runnable action = mAction;
        if (action != null && value >= mMark) {
            // Cleared before running, so later progress values past the mark do not run the action
            // again.
            mAction = null;
            action.run();
        }
    }
}
