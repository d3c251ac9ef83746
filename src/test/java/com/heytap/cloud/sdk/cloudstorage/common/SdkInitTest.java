package com.heytap.cloud.sdk.cloudstorage.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.heytap.cloud.sdk.cloudstorage.internal.ServerConfigManager;
import com.heytap.cloud.sdk.cloudstorage.utils.CloudStorageLogUtil;

import org.junit.Test;

public class SdkInitTest extends SyncAgentTestBase {

    @Test
    public void initNeedsADeviceIdAndFetchesTheServerConfig() throws Exception {
        assertThrows(OCloudSDKException.class, () -> OCloudSyncAgent.init(app, new OCloudSdkOptions()));

        init();
        waitFor(() -> ServerConfigManager.getInstance().getServerConfig() != null);
        ServerConfigManager.ServerConfig config = ServerConfigManager.getInstance().getServerConfig();
        assertEquals(service.getBaseUrl(), config.getHost());
        assertTrue(config.isAvailable());
        assertTrue(OCloudSyncAgent.isRelease());
        assertEquals("1.1.9", OCloudSyncAgent.getSdkVersion());
        OCloudSyncAgent.printLog(true);
        assertTrue(CloudStorageLogUtil.isQeAssert());
    }
}
