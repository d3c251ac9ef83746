/*
 * Checks the result code an upload reports when stopped at its first progress callback: 4 after a
 * per-file or global pause, 3 after a per-file or global cancel. It then shows that cancelling
 * low-priority uploads stops the priority-2 option while the priority-1 option still completes and
 * is stored.
 */
package com.heytap.cloud.sdk.cloudstorage.common;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class PauseCancelTest extends SyncAgentTestBase {

    /**
     * Runs one 1 MiB upload whose first progress report calls stop, and blocks until the
     * completion callback gives its result code.
     */
    private int stopAtFirstProgress(String name, Runnable stop) throws Exception {
        UploadProbe probe = new UploadProbe(UploadProbe.randomFile(tmp.getRoot(), name, 1024 * 1024));
        OCloudSyncAgent.addUploadFile(probe.atProgress(0, stop).option(1));
        return probe.await();
    }

    @Test
    public void pauseGivesFourCancelThreeAndLowCancelSparesHighPriority() throws Exception {
        init();
        assertEquals(4, stopAtFirstProgress("p.en", () -> OCloudSyncAgent.pauseUpload(tmp.getRoot() + "/p.en")));
        assertEquals(4, stopAtFirstProgress("pa.en", OCloudSyncAgent::pauseAllUpload));
        assertEquals(3, stopAtFirstProgress("c.en", () -> OCloudSyncAgent.cancelUpload(tmp.getRoot() + "/c.en")));
        assertEquals(3, stopAtFirstProgress("ca.en", OCloudSyncAgent::cancelAllUpload));

        UploadProbe high = new UploadProbe(UploadProbe.randomFile(tmp.getRoot(), "high.en", 1024 * 1024));
        UploadProbe low = new UploadProbe(UploadProbe.randomFile(tmp.getRoot(), "low.en", 1024 * 1024));
        low.atProgress(0, OCloudSyncAgent::cancelAllLowUpload);
        OCloudSyncAgent.addUploadFile(Arrays.asList(high.option(1), low.option(2)));
        assertEquals(3, low.await());
        assertEquals(1, high.await());
        assertStored(high.file);
    }
}
