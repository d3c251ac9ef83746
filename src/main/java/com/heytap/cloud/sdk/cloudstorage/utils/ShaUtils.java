package com.heytap.cloud.sdk.cloudstorage.utils;

import android.text.TextUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ShaUtils {

    /**
     * Lower-case hex SHA-256 of the text; an empty or null text gives "".
     */
    public static String Sha256(String text) throws NoSuchAlgorithmException {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        // %064x pads with leading zeros, so the result is always 64 characters long.
        return String.format("%064x", new BigInteger(1, digest));
    }
}
