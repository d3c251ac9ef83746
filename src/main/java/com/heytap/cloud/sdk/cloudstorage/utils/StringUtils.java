package com.heytap.cloud.sdk.cloudstorage.utils;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class StringUtils {

    public static JSONObject buildJsonResp(byte[] body) throws JSONException {
        // Throws when the body is not a JSON object.
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    /**
     * A null entry appears as the text null.
     */
    public static String join(String[] array, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(array[i]);
        }
        return sb.toString();
    }

    /**
     * The inside of a JSON array of the strings: each quoted, a null entry as null.
     */
    public static String jsonJoin(String[] array) {
        String[] quoted = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            quoted[i] = array[i] == null ? null : JSONObject.quote(array[i]);
        }
        // Example: {"a", null} gives "a",null; wrap it in brackets to get a JSON array.
        return join(quoted, ",");
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
