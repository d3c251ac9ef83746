/*
 * Runs uploads in turn against a service made to fail in set ways. Revoked tokens still end in a
 * stored file, and a damaged body ends in result 2 with nothing stored. One 503 on the small-file
 * endpoint is retried to success, and a switch-server answer repeated 20 times on the block
 * endpoint uses up the retries.
 */
package com.heytap.cloud.sdk.cloudstorage.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.heytap.cloud.sdk.cloudstorage.http.ResponseInfo;

import java.io.File;

import org.junit.Test;

public class UploadRetryTest extends SyncAgentTestBase {

    private int upload(String name, int size) throws Exception {
        UploadProbe probe = new UploadProbe(UploadProbe.randomFile(tmp.getRoot(), name, size));
        OCloudSyncAgent.addUploadFile(probe.option(1));
        return probe.await();
    }

    @Test
    public void retriesResendTheFileAndEndAtTheLimit() throws Exception {
        init();
        assertEquals(1, upload("first.en", 1000));

        service.revokeTokens();
        assertEquals(1, upload("stale.en", 2000));
        assertStored(new File(tmp.getRoot(), "stale.en"));

        service.damageNextBody();
        assertEquals(2, upload("damaged.en", 3000));
        assertFalse(new File(store, "damaged.en").exists());

        // A busy answer is retried once, with the file's own bytes.
        service.refuseNext("/logservice/v1/small_file_upload", 503, 1);
        assertEquals(1, upload("busy.en", 4000));
        assertStored(new File(tmp.getRoot(), "busy.en"));

        // A service that keeps asking for a server switch is given up on after the retries.
        service.refuseNext("/logservice/v1/ali/mkblk/", ResponseInfo.SWITCH_SERVER, 20);
        // 4 MiB plus one byte sends this file to the refused block endpoint, which the failed
        // result and the missing stored file bear out.
        assertEquals(2, upload("moving.en", 4 * 1024 * 1024 + 1));
        assertFalse(new File(store, "moving.en").exists());
    }
}
