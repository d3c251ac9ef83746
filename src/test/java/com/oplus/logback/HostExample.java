/*
 * Runs a Robolectric process as the plug-in's host and keeps it going so it can be driven by hand,
 * while startHost also serves as the shared setup for the pipeline tests. startHost writes the
 * config, points the URL property at a LogServiceStub and forces the feature flag. It then fakes
 * Wi-Fi and 80 % battery and registers the uevent receiver, all before loading the plug-in. run
 * then alternates sending typed actions as broadcasts with advancing the main looper.
 */
package com.oplus.logback;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.SystemProperties;

import com.oplus.feature.TelephonyFeature;
import com.oplus.logservice.LogServiceStub;
import com.oplus.subsys.OcloudPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Plays the host app (README's start command): installs the observer config, starts the log
 * service stand-in, sets the device up, loads the plug-in and keeps the main loop and clock
 * running for host.seconds, printing each LOGBACK_UEVENT broadcast and sending each intent action
 * typed on standard input.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    static final String CONFIG = "/system_ext/etc/ocloud_file_observer_config.xml";
    static final String UEVENT = "oplus.intent.action.LOGBACK_UEVENT_ACTION";

    /**
     * Returns the started service so the caller can stop it; store is where the service's received
     * files land.
     */
    static LogServiceStub startHost(Application app, File store, BroadcastReceiver onUevent) throws Exception {
        new File(CONFIG).getParentFile().mkdirs();
        // Copies the shipped config from the working directory to the absolute CONFIG path,
        // replacing any earlier copy so that edits under etc take effect.
        Files.copy(Paths.get("etc/ocloud_file_observer_config.xml"), Paths.get(CONFIG),
                StandardCopyOption.REPLACE_EXISTING);
        // The port comes from the logservice.port system property and defaults to 0.
        LogServiceStub service = new LogServiceStub(store, Integer.getInteger("logservice.port", 0));
        SystemProperties.set("persist.sys.ocloud.url", service.getBaseUrl());
        SystemProperties.set(VersionUtil.PROPERTY_RELEASE_TYPE, "pre");
        TelephonyFeature.OPLUS_FEATURE_OCLOUD_SUPPORT = true;
        // Wi-Fi and 80 % charge are in place before onLoad, and those conditions let uploads
        // through in the gate tests.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        // The registration names LogbackBroadcast's permission as the one a sender must hold.
        app.registerReceiver(onUevent, new IntentFilter(UEVENT), LogbackBroadcast.NEC_BROADCAST_PERMISSION, null);

        OcloudPlugin plugin = new OcloudPlugin();
        plugin.onLoad(app);
        plugin.getInterface();
        return service;
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        startHost(app, new File("target/logservice"), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("LOGBACK_UEVENT file=" + intent.getStringExtra("fileName")
                        + " cause=" + intent.getStringExtra("causeId")
                        + " result=" + intent.getStringExtra("ocloudResultCode")
                        + " message=" + intent.getStringExtra("ocloudMessage")
                        + " progress=" + intent.getStringExtra("ocloudPro"));
            }
        });
        System.out.println("Host: watching " + LogbackXmlParser.parse(CONFIG).values()
                + "; type an intent action to broadcast it.");

        Queue<String> typed = new ConcurrentLinkedQueue<>();
        // Standard input is read on its own daemon thread into a concurrent queue, so a blocked
        // readLine never stalls the loop or keeps the JVM alive.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    typed.add(line.trim());
                }
            } catch (Exception e) {
                System.out.println("Host: standard input closed: " + e);
            }
        });
        reader.setDaemon(true);
        reader.start();

        // host.seconds defaults to 120, so the loop runs two minutes of wall time unless
        // overridden.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("host.seconds", 120);
        while (System.currentTimeMillis() < end) {
            for (String action; (action = typed.poll()) != null; ) {
                if (!action.isEmpty()) {
                    System.out.println("Host: broadcast " + action);
                    app.sendBroadcast(new Intent(action));
                }
            }
            // Each pass sleeps 100 ms and advances the looper clock by 100 ms, keeping simulated
            // time in step with real time.
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }
}
