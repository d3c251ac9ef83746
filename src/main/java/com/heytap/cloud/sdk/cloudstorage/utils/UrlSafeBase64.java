package com.heytap.cloud.sdk.cloudstorage.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class UrlSafeBase64 {

    /**
     * URL-safe Base64 of the UTF-8 text, on one line, so it can travel in a header.
     */
    public static String encodeToString(String text) {
        // Uses - and _ instead of + and /; the = padding is kept.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
