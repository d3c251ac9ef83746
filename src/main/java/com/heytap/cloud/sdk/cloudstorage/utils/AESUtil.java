package com.heytap.cloud.sdk.cloudstorage.utils;

import android.util.Base64;

import com.heytap.cloud.sdk.cloudstorage.common.OCloudSyncManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Session-key encryption of upload bodies. The key is 32 hex characters (AES-128); bodies use
 * AES/CTR from a zero counter, so a cipher text keeps the length and byte positions of its plain
 * text and any prefix can be sent alone. The key itself travels RSA-encrypted with the server's
 * public key.
 */
public final class AESUtil {
    private static final String TAG = "AESUtil";
    private static final String CIPHER = "AES/CTR/NoPadding";
    private static final String SESSION_KEY_CIPHER = "RSA/ECB/PKCS1Padding";

    /**
     * A fresh random seed for {@link #getRawKey}.
     */
    public static String getSecretKeyNeed() {
        // 32 random bytes give a 64-character hex seed.
        byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        return toHex(seed);
    }

    /**
     * Example: any seed gives 32 hex characters, the first 16 bytes of its SHA-256.
     */
    public static String getRawKey(byte[] seed) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed);
            byte[] key = new byte[16];
            System.arraycopy(digest, 0, key, 0, key.length);
            return toHex(key);
        } catch (Exception e) {
            CloudStorageLogUtil.e(TAG, "getRawKey failed. error = " + e);
            return "";
        }
    }

    /**
     * The key encrypted with the server's public key (appPk of the server config), in Base64.
     */
    public static String getEncryptSessionKey(String key) throws Exception {
        // Any failure to load or use the public key propagates to the caller.
        String appPk = SharedPrefUtils.getAppPublicKey(OCloudSyncManager.getInstance().getAppContext());
        PublicKey publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(appPk, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance(SESSION_KEY_CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64.encodeToString(cipher.doFinal(key.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static byte[] encrypt(String key, File file) {
        try {
            // The whole file is read into memory before it is encrypted.
            return encrypt(key, Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            CloudStorageLogUtil.e(TAG, "encrypt file failed. error = " + e);
            return null;
        }
    }

    /**
     * Null when the key is not a valid session key.
     */
    public static byte[] encrypt(String key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(fromHex(key), "AES"),
                    new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        } catch (Exception e) {
            CloudStorageLogUtil.e(TAG, "encrypt failed. error = " + e);
            return null;
        }
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Two lower-case digits per byte, so 16 bytes become 32 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static byte[] fromHex(String hex) {
        // An odd trailing character is ignored; for example, "abc" yields one byte.
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // A non-hex pair throws here, and encrypt then returns null.
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
