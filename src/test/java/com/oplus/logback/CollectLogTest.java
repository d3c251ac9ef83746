/*
 * Drops a matching modem log, a minidump and a plain text file into watched folders. The two
 * matching files end stored as .en, with en_upload emptied and a result-1 uevent for the log,
 * while the text file stays in place, neither copied nor uploaded.
 */
package com.oplus.logback;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class CollectLogTest extends PipelineTestBase {

    @Test
    public void matchingLogsEndUploadedAndOthersAreLeftAlone() throws Exception {
        File log = drop(MODEM_LOG, "md_WithMdLog_1.log", 3000);
        File dump = drop(QC_MINIDUMP, "qc_ramdump_reason_smem_1.bin", 5000);
        File other = drop(MODEM_LOG, "other.txt", 100);

        runUntil(() -> stored(log.getName()) && stored(dump.getName()) && EN_UPLOAD.list().length == 0);
        assertTrue(uevents("ocloudResultCode", "1").contains(EN_UPLOAD + "/" + log.getName() + ".en"));
        assertTrue(other.exists());
        assertFalse(new File(DE_UPLOAD, other.getName()).exists());
        assertFalse(stored(other.getName()));
    }
}
