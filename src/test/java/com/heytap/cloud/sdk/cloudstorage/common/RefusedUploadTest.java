/*
 * Feeds the SDK uploads it must refuse: before init, after init with an empty DNS host, a folder,
 * a missing file, an empty file and no active network. Each refusal must arrive as result 2 on the
 * completion callback, with its own status code.
 */
package com.heytap.cloud.sdk.cloudstorage.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import java.io.File;

import org.junit.Test;

public class RefusedUploadTest extends SyncAgentTestBase {

    private int refusal(File file) throws Exception {
        UploadProbe probe = new UploadProbe(file);
        OCloudSyncAgent.addUploadFile(probe.option(1));
        assertEquals(2, probe.await());
        return probe.done.get().mStatusCode;
    }

    @Test
    public void badInputOrStateFailsThroughTheCallback() throws Exception {
        File file = UploadProbe.randomFile(tmp.getRoot(), "ok.en", 100);
        // This refusal comes before any init call in this test; the next one follows an init with
        // an empty DNS host.
        assertEquals(-102, refusal(file));
        OCloudSyncAgent.init(app, options().setDNSHost(""));
        assertEquals(-101, refusal(file));

        init();
        assertEquals(-113, refusal(tmp.newFolder("dir.en")));
        assertEquals(-114, refusal(new File(tmp.getRoot(), "missing.en")));
        assertEquals(-115, refusal(tmp.newFile("empty.en")));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(-103, refusal(file));
    }
}
