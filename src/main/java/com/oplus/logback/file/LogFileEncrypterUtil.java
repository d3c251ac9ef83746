package com.oplus.logback.file;

import android.content.Context;
import android.util.Log;

import com.oplus.logback.FileToolUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a log file into "name.en": a random 16-byte IV, then the file under AES/CBC with the
 * key below, which the log back end holds too.
 */
public class LogFileEncrypterUtil {
    private static final String TAG = "LogFileEncrypterUtil";

    static final String CIPHER = "AES/CBC/PKCS5Padding";
    static final String AES_KEY = "oplus.logback.k1";
    static final int IV_LENGTH = 16;
    private static final String EN_SUFFIX = ".en";
    private static final int BUFFER_SIZE = 8192;

    /**
     * The context is not used.
     */
    public LogFileEncrypterUtil(Context context) {
    }

    /**
     * Writes destDir/name.en and leaves srcFile in place. Returns false on any failure, and then
     * no partial .en is left.
     */
    public boolean encodeLogFile(String srcFile, String destDir) {
        // An existing destDir/name.en is overwritten.
        File destFile = new File(destDir, new File(srcFile).getName() + EN_SUFFIX);
        try (FileInputStream in = new FileInputStream(srcFile)) {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV for each file; it is stored in clear ahead of the cipher text so the file
            // can be decrypted.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv));

            // Opened outside the try-with-resources; closing cipherOut also closes it.
            FileOutputStream out = new FileOutputStream(destFile);
            // Closing writes the final padded block, so a 100-byte file becomes 16 + 112 = 128
            // bytes.
            try (OutputStream cipherOut = new CipherOutputStream(out, cipher)) {
                // Written to the raw stream before any cipher output, so the file starts with the
                // 16 IV bytes.
                out.write(iv);
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    cipherOut.write(buffer, 0, count);
                }
            } catch (IOException e) {
                FileToolUtil.deleteFileOnly(destFile.getPath());
                throw e;
            }
            return true;
        } catch (IOException | GeneralSecurityException e) {
            Log.e(TAG, "encodeLogFile " + srcFile + " failed. " + e.getMessage());
            return false;
        }
    }
}
