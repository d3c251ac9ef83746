/*
 * Checks that init without a device id throws, and that a proper init fetches a server config
 * pointing at the local service and sets the release, version and log flags. It also checks that a
 * client builder passed to CloudNetonClient after init is the one whose interceptor sees the next
 * request.
 */
package com.heytap.cloud.sdk.cloudstorage.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.heytap.cloud.sdk.cloudstorage.http.CloudNetonClient;
import com.heytap.cloud.sdk.cloudstorage.internal.ServerConfigManager;
import com.heytap.cloud.sdk.cloudstorage.utils.CloudStorageLogUtil;

import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Test;

public class SdkInitTest extends SyncAgentTestBase {

    @Test
    public void initNeedsADeviceIdAndFetchesTheServerConfig() throws Exception {
        assertThrows(OCloudSDKException.class, () -> OCloudSyncAgent.init(app, new OCloudSdkOptions()));

        init();
        // The server config arrives asynchronously after init, so this polls until it is set
        // instead of reading it at once.
        waitFor(() -> ServerConfigManager.getInstance().getServerConfig() != null);
        ServerConfigManager.ServerConfig config = ServerConfigManager.getInstance().getServerConfig();
        assertEquals(service.getBaseUrl(), config.getHost());
        assertTrue(config.isAvailable());
        assertTrue(OCloudSyncAgent.isRelease());
        assertEquals("1.1.9", OCloudSyncAgent.getSdkVersion());
        OCloudSyncAgent.printLog(true);
        assertTrue(CloudStorageLogUtil.isQeAssert());

        // A client builder handed in after init replaces the SDK's client.
        AtomicInteger calls = new AtomicInteger();
        CloudNetonClient.getInstance().init(app, new OkHttpClient.Builder().addInterceptor(chain -> {
            calls.incrementAndGet();
            return chain.proceed(chain.request());
        }));
        CloudNetonClient.getInstance().execute(new Request.Builder()
                .url(config.getHost() + "/logservice/v1/get_server_config")
                .post(RequestBody.create(null, "{}")).build()).close();
        // Exactly one call shows the request went through the new client; the client built at init
        // would leave the counter at zero.
        assertEquals(1, calls.get());
    }
}
