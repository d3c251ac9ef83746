/*
 * Takes a ready .en file through the upload conditions: at 15 % battery nothing uploads, charging
 * on mobile data still holds it back, and Wi-Fi lets it through. A 32 MiB file is then paused by a
 * switch to mobile and reported with result 4, without counting as an attempt. Back on Wi-Fi it
 * resumes despite a repeated trigger.
 */
package com.oplus.logback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.oplus.logback.ocloud.UploadFileRecord;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class UploadGateTest extends PipelineTestBase {

    /**
     * Swaps the active network for a connected one of the given type; only the type differs
     * between calls.
     */
    private void setNetwork(int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void lowBatteryOrNoWifiPausesInsteadOfUploading() throws Exception {
        File en = new File(EN_UPLOAD, "gate_WithMdLog.log.en");
        Files.write(en.toPath(), new byte[1200]);
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 15);
        // Each power-connected broadcast asks the plug-in to try again, so every changed condition
        // is followed by one.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // runFor rather than runUntil, because the check is that nothing is stored within 15
        // simulated seconds.
        runFor(15);
        assertFalse(stored("gate_WithMdLog.log"));

        // Charging lowers the bar to 10 %, but mobile data still holds the upload back.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        runFor(15);
        assertFalse(stored("gate_WithMdLog.log"));

        setNetwork(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        runUntil(() -> stored("gate_WithMdLog.log") && !en.exists());

        // The success starts the next file. Leaving Wi-Fi mid-upload pauses it; a pause is not an
        // attempt, and the file is kept.
        File big = new File(EN_UPLOAD, "big_WithMdLog.log.en");
        Files.write(big.toPath(), new byte[32 * 1024 * 1024]);
        // Waits until the service holds a partly received upload, so the network switch lands
        // mid-transfer.
        runUntil(() -> service.getPendingUploadCount() > 0);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        runUntil(() -> uevents("ocloudResultCode", "4").contains(big.getPath()));
        assertEquals(0, UploadFileRecord.getLastUploadFileRecord(app).getUploadTimes());
        assertTrue(big.exists());

        // Back on Wi-Fi it resumes, and a second trigger meanwhile leaves that upload running.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        runUntil(() -> stored("big_WithMdLog.log") && !big.exists());
    }
}
