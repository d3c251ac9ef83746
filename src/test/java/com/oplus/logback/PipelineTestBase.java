package com.oplus.logback;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oplus.logservice.LogServiceStub;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Loads the plug-in as HostExample does, on clean log folders, and records every LOGBACK_UEVENT.
 * Each test class runs in its own JVM, so the plug-in's singletons start fresh.
 */
@RunWith(RobolectricTestRunner.class)
abstract class PipelineTestBase {
    /**
     * Fixed device paths rather than temporary folders, so each test empties them first.
     */
    static final File MODEM_LOG = new File("/data/oplus/psw/modem_log");
    static final File QC_MINIDUMP = new File("/data/oplus/psw/qc_modem_minidump");
    static final File DE_UPLOAD = new File("/data/oplus/psw/logback/de_upload");
    static final File EN_UPLOAD = new File("/data/oplus/psw/logback/en_upload");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final List<Intent> uevents = new CopyOnWriteArrayList<>();
    Application app;
    LogServiceStub service;
    File store;

    @Before
    public void loadPlugin() throws Exception {
        // Empties the shared folders of what earlier runs left; delete fails on a non-empty
        // folder, which stays.
        for (File dir : new File[] {MODEM_LOG, QC_MINIDUMP, DE_UPLOAD, EN_UPLOAD}) {
            File[] files = dir.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
        }
        app = RuntimeEnvironment.getApplication();
        // The service stores uploads here, where stored() looks.
        store = tmp.newFolder("store");
        service = HostExample.startHost(app, store, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                uevents.add(intent);
            }
        });
    }

    @After
    public void stopService() {
        service.stop();
    }

    /** Writes beside dir, then moves the file in whole, as a log writer does. */
    static File drop(File dir, String name, int size) throws Exception {
        // The .part file sits in the parent, outside the watched folder, so only the finished file
        // is seen.
        File part = new File(dir.getParentFile(), name + ".part");
        Files.write(part.toPath(), new byte[size]);
        return Files.move(part.toPath(), new File(dir, name).toPath(), StandardCopyOption.ATOMIC_MOVE).toFile();
    }

    boolean stored(String name) {
        // Uploads are stored under the encrypted name, with .en added.
        return new File(store, name + ".en").exists();
    }

    /** Files of the LOGBACK_UEVENTs whose extra has the value. */
    List<String> uevents(String extra, String value) {
        List<String> files = new CopyOnWriteArrayList<>();
        for (Intent intent : uevents) {
            if (value.equals(intent.getStringExtra(extra))) {
                files.add(intent.getStringExtra("fileName"));
            }
        }
        return files;
    }

    /** Runs the main loop, and the clock at ten times real speed, until the condition holds. */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 1200 rounds: 1200 × 250 ms is 300 s simulated, about 30 s real plus the checks.
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the main loop and clock for a simulated time. */
    static void runFor(long seconds) throws InterruptedException {
        // Four 250 ms steps per simulated second; 15 s, for example, is 60 steps.
        for (int i = 0; i < seconds * 4; i++) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
    }
}
