/*
 * Pauses a three-block upload halfway and queues the same file again. The new upload's first
 * progress report must start near where the pause left off and its last must reach 1.0, with
 * identical bytes stored and nothing left pending on the server.
 */
package com.heytap.cloud.sdk.cloudstorage.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResumableUploadTest extends SyncAgentTestBase {

    @Test
    public void largeFileIsAssembledAndResumesAfterAPause() throws Exception {
        init();
        // Three blocks, the last a short tail.
        UploadProbe paused = new UploadProbe(UploadProbe.randomFile(tmp.getRoot(), "large.en", 9 * 1024 * 1024 + 123));
        paused.atProgress(0.5, () -> OCloudSyncAgent.pauseUpload(paused.file.getPath()));
        OCloudSyncAgent.addUploadFile(paused.option(1));
        assertEquals(4, paused.await());
        Thread.sleep(200);

        UploadProbe resumed = new UploadProbe(paused.file);
        OCloudSyncAgent.addUploadFile(resumed.option(1));
        assertEquals(1, resumed.await());
        // A fresh upload would start near 0, so a first value of at least 0.45 shows the earlier
        // blocks were not sent again.
        assertTrue("resumed from " + resumed.progress.get(0), resumed.progress.get(0) >= 0.45);
        assertEquals(1.0, resumed.progress.get(resumed.progress.size() - 1), 0);
        assertStored(paused.file);
        assertEquals(0, service.getPendingUploadCount());
    }
}
