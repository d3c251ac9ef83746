package com.heytap.cloud.sdk.cloudstorage.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

public class UploadRetryTest extends SyncAgentTestBase {

    @Test
    public void staleTokenIsRefreshedButADamagedBodyFails() throws Exception {
        init();
        UploadProbe first = new UploadProbe(UploadProbe.randomFile(tmp.getRoot(), "first.en", 1000));
        OCloudSyncAgent.addUploadFile(first.option(1));
        assertEquals(1, first.await());

        service.revokeTokens();
        UploadProbe stale = new UploadProbe(UploadProbe.randomFile(tmp.getRoot(), "stale.en", 2000));
        OCloudSyncAgent.addUploadFile(stale.option(1));
        assertEquals(1, stale.await());
        assertStored(stale.file);

        service.damageNextBody();
        UploadProbe damaged = new UploadProbe(UploadProbe.randomFile(tmp.getRoot(), "damaged.en", 3000));
        OCloudSyncAgent.addUploadFile(damaged.option(1));
        assertEquals(2, damaged.await());
        assertFalse(new File(store, "damaged.en").exists());
    }
}
