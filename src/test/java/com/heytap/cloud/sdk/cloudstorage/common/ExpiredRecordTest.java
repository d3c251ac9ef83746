/*
 * Pauses a large upload so its record stays on disk, backdates the record past one day, then runs
 * the record check; both the local record file and the server's pending upload must go.
 */
package com.heytap.cloud.sdk.cloudstorage.common;

import static org.junit.Assert.assertEquals;

import com.heytap.cloud.sdk.cloudstorage.internal.Configuration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class ExpiredRecordTest extends SyncAgentTestBase {

    @Test
    public void recordOlderThanADayIsDroppedHereAndOnTheServer() throws Exception {
        init();
        UploadProbe paused = new UploadProbe(UploadProbe.randomFile(tmp.getRoot(), "old.en", 5 * 1024 * 1024));
        // Pausing at 30 % leaves a partly sent upload that the server still counts as pending.
        paused.atProgress(0.3, OCloudSyncAgent::pauseAllUpload);
        OCloudSyncAgent.addUploadFile(paused.option(1));
        assertEquals(4, paused.await());
        assertEquals(1, service.getPendingUploadCount());

        File[] records = new File(app.getFilesDir(), "recorders").listFiles();
        assertEquals(1, records.length);
        JSONObject record = new JSONObject(new String(Files.readAllBytes(records[0].toPath()), StandardCharsets.UTF_8));
        // 86400001 ms is one millisecond more than 24 hours, just past the one-day limit.
        record.put("timestamp", System.currentTimeMillis() - 86400001L);
        Files.write(records[0].toPath(), record.toString().getBytes(StandardCharsets.UTF_8));

        // What SDK init runs on its worker thread.
        new Configuration.Builder().build().mRecorder.checkAllRecord();
        waitFor(() -> service.getPendingUploadCount() == 0);
        assertEquals(0, records[0].getParentFile().listFiles().length);
    }
}
