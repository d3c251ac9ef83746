/*
 * With the keep property set to 1, a log is uploaded while its plain copy stays in de_upload. A
 * folder placed in de_upload fails encryption, stays put and yields a uevent with cause 502.
 */
package com.oplus.logback;

import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import java.io.File;

import org.junit.Test;

public class EncryptTest extends PipelineTestBase {

    @Test
    public void keepSettingKeepsThePlainCopyAndAFailureBroadcasts502() throws Exception {
        SystemProperties.set(LogbackCoreService.PROPERTY_DELETE_DEPATH, "1");
        // A folder can't be encrypted, so it fails in the same stage.
        File broken = new File(DE_UPLOAD, "broken_WithMdLog");
        broken.mkdir();
        File log = drop(MODEM_LOG, "keep_NoMdLog.log", 2000);

        runUntil(() -> stored(log.getName()) && uevents("causeId", "502").contains(broken.getName()));
        assertTrue(new File(DE_UPLOAD, log.getName()).exists());
        assertTrue(broken.isDirectory());
    }
}
