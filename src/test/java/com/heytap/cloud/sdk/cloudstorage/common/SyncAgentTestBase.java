/*
 * Base for the SDK tests. Before each test it creates a store folder, starts a LogServiceStub
 * writing into it, publishes the service's URL in a system property and keeps the application
 * context; after each test it stops the service. Subclasses call init to start the SDK with a
 * fixed device id and that URL, then check results with assertStored and waitFor.
 */
package com.heytap.cloud.sdk.cloudstorage.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemProperties;

import com.oplus.logservice.LogServiceStub;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the log service stand-in and points persist.sys.ocloud.url at it. The SDK keeps
 * process-wide state, so each test class runs in its own JVM and inits the SDK once.
 */
@RunWith(RobolectricTestRunner.class)
abstract class SyncAgentTestBase {
    static final String URL_PROPERTY = "persist.sys.ocloud.url";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    LogServiceStub service;
    File store;
    Context app;

    @Before
    public void startService() throws Exception {
        store = tmp.newFolder("store");
        service = new LogServiceStub(store, 0);
        SystemProperties.set(URL_PROPERTY, service.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopService() {
        service.stop();
    }

    OCloudSdkOptions options() {
        // The DNS host is read back from the property set in startService, so it names this test's
        // service.
        return new OCloudSdkOptions().setDeviceId("test-device").setDNSHost(SystemProperties.get(URL_PROPERTY));
    }

    void init() {
        OCloudSyncAgent.init(app, options());
    }

    void assertStored(File source) throws Exception {
        assertArrayEquals(Files.readAllBytes(source.toPath()),
                Files.readAllBytes(new File(store, source.getName()).toPath()));
    }

    /**
     * Polls every 50 ms for at most 200 tries, about 10 s, then asserts once more, so a condition
     * that never holds fails the test.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
