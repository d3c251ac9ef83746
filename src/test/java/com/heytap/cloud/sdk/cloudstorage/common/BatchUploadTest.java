/*
 * Queues three uploads in one call, the third naming the same file as the first; only the repeat
 * fails through its own callback, while both distinct files are stored intact.
 */
package com.heytap.cloud.sdk.cloudstorage.common;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class BatchUploadTest extends SyncAgentTestBase {

    @Test
    public void eachOptionIsQueuedAndARepeatedPathFails() throws Exception {
        init();
        UploadProbe a = new UploadProbe(UploadProbe.randomFile(tmp.getRoot(), "a.en", 5000));
        UploadProbe b = new UploadProbe(UploadProbe.randomFile(tmp.getRoot(), "b.en", 6000));
        // Reuses a's File, so the batch holds one path twice.
        UploadProbe again = new UploadProbe(a.file);
        OCloudSyncAgent.addUploadFile(Arrays.asList(a.option(1), b.option(2), again.option(1)));

        assertEquals(2, again.await());
        assertEquals(-112, again.done.get().mStatusCode);
        assertEquals(1, a.await());
        assertEquals(1, b.await());
        assertStored(a.file);
        assertStored(b.file);
    }
}
