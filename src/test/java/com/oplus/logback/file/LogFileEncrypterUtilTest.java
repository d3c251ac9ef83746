/*
 * Tests LogFileEncrypterUtil.encodeLogFile under Robolectric. A successful call writes the source
 * name plus ".en" into the destination folder. That file holds an IV of IV_LENGTH bytes followed
 * by the source encrypted with CIPHER under AES_KEY, and the source stays in place. A missing
 * source returns false and writes nothing.
 */
package com.oplus.logback.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogFileEncrypterUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void enFileDecryptsToSourceAndSourceStays() throws Exception {
        // Seed 1 gives the same 20,000 bytes on every run, so a failure can be reproduced.
        byte[] plain = new byte[20_000];
        new Random(1).nextBytes(plain);
        File src = tmp.newFile("x_WithMdLog.bin");
        Files.write(src.toPath(), plain);
        File dest = tmp.newFolder("en");

        assertTrue(new LogFileEncrypterUtil(RuntimeEnvironment.getApplication())
                .encodeLogFile(src.getPath(), dest.getPath()));

        byte[] en = Files.readAllBytes(new File(dest, "x_WithMdLog.bin.en").toPath());
        Cipher cipher = Cipher.getInstance(LogFileEncrypterUtil.CIPHER);
        // The IV is read from the first IV_LENGTH bytes of the output and the ciphertext from all
        // bytes after it, the layout the encrypter is expected to write.
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(LogFileEncrypterUtil.AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(en, 0, LogFileEncrypterUtil.IV_LENGTH));
        byte[] out = cipher.doFinal(en, LogFileEncrypterUtil.IV_LENGTH,
                en.length - LogFileEncrypterUtil.IV_LENGTH);
        assertArrayEquals(plain, out);
        assertTrue(src.exists());
    }

    @Test
    public void missingSourceFailsAndWritesNothing() throws Exception {
        File dest = tmp.newFolder("en");

        assertFalse(new LogFileEncrypterUtil(RuntimeEnvironment.getApplication())
                .encodeLogFile(new File(tmp.getRoot(), "gone").getPath(), dest.getPath()));
        // Checking the folder is empty, not just the return value, catches a partial ".en" file
        // left behind on failure.
        assertEquals(0, dest.list().length);
    }
}
