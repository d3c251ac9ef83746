/*
 * A log left in de_upload is not picked up on its own within 15 simulated seconds. A
 * power-connected broadcast then starts the chain, which stores the log and removes the plain
 * file.
 */
package com.oplus.logback;

import static org.junit.Assert.assertFalse;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class RetriggerTest extends PipelineTestBase {

    @Test
    public void powerConnectedRunsTheChainOnALeftOverLog() throws Exception {
        File left = new File(DE_UPLOAD, "left_NoMdLog.log");
        Files.write(left.toPath(), new byte[1500]);
        runFor(15);
        assertFalse(stored(left.getName()));

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        runUntil(() -> stored(left.getName()) && !left.exists());
    }
}
