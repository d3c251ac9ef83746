/*
 * Uploads a 300 KiB file and checks that it succeeds with result 1, that progress ends at 1.0 and
 * that the file arrives byte for byte in the store.
 */
package com.heytap.cloud.sdk.cloudstorage.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmallUploadTest extends SyncAgentTestBase {

    @Test
    public void smallFileIsStoredAsSent() throws Exception {
        init();
        UploadProbe probe = new UploadProbe(UploadProbe.randomFile(tmp.getRoot(), "small.log.en", 300 * 1024));
        OCloudSyncAgent.addUploadFile(probe.option(1));

        assertEquals(1, probe.await());
        assertEquals(1.0, probe.progress.get(probe.progress.size() - 1), 0);
        assertStored(probe.file);
    }
}
