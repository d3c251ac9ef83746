/*
 * Checks the upload order after a power-connected broadcast. A queued file whose saved record
 * already counts five upload attempts must be deleted and never stored. The two other queued files
 * must both be stored, and the larger one must be reported first.
 */
package com.oplus.logback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.oplus.logback.ocloud.UploadFileRecord;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class UploadOrderTest extends PipelineTestBase {

    /**
     * Writes a zero-filled file of size bytes, named name plus ".en", in EN_UPLOAD, so the files
     * differ only in name and length.
     */
    private static File en(String name, int size) throws Exception {
        File f = new File(EN_UPLOAD, name + ".en");
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    @Test
    public void fiveAttemptsDeleteTheFileAndTheLargestGoesFirst() throws Exception {
        File tired = en("tired_WithMdLog.log", 9000);
        UploadFileRecord record = new UploadFileRecord(tired.getPath(), tired.length(), UploadFileRecord.RESULT_CODE_FAIL);
        record.setUploadTimes(5);
        UploadFileRecord.saveCurrentUploadFileRecord(app, record);
        File small = en("small_NoMdLog.log", 1000);
        File large = en("large_NoMdLog.log", 3000);

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        runUntil(() -> stored("small_NoMdLog.log") && stored("large_NoMdLog.log"));
        assertFalse(tired.exists());
        assertFalse(stored("tired_WithMdLog.log"));
        // Index 0 is the first report whose ocloudResultCode is "1", so the 3000-byte file must be
        // reported ahead of the 1000-byte one.
        assertEquals(large.getPath(), uevents("ocloudResultCode", "1").get(0));
    }
}
