/*
 * Places eleven modem logs in de_upload with rising timestamps, then drops an unrelated file to
 * start the copy stage. Only the oldest log is removed, announced in a single 505 uevent, which
 * leaves ten.
 */
package com.oplus.logback;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

public class TrimTest extends PipelineTestBase {

    @Test
    public void elevenModemLogsTrimToTenWithOneBroadcast() throws Exception {
        for (int i = 0; i < 11; i++) {
            File f = new File(DE_UPLOAD, "md_WithMdLog_" + i + ".log");
            Files.write(f.toPath(), new byte[10]);
            // Timestamps rise one second per index, so md_WithMdLog_0 is the oldest.
            f.setLastModified(1_000_000_000_000L + i * 1000L);
        }
        // Any file appearing starts the copy stage, which trims first.
        drop(MODEM_LOG, "unrelated.txt", 10);

        runUntil(() -> !uevents("causeId", "505").isEmpty());
        assertEquals(Collections.singletonList(DE_UPLOAD + "/md_WithMdLog_0.log"), uevents("causeId", "505"));
        assertEquals(10, DE_UPLOAD.list().length);
    }
}
