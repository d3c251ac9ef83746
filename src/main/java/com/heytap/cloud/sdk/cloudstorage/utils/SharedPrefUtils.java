/*
 * Stores and reads four SDK settings in one private SharedPreferences file named
 * "OCloudSdkConfig": a manufacturer int, a bucket string, a server version long and an app public
 * key string. Each put opens a fresh editor and commits a single key synchronously. Reads fall
 * back to -1, "", 0 and "" when a key was never stored.
 */
package com.heytap.cloud.sdk.cloudstorage.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPrefUtils {
    private static final String name = "OCloudSdkConfig";

    private static final String TAG = "SharedPrefUtils";

    private static final String MANUFACTURER = "manufacturer";
    private static final String BUCKET = "bucket";
    private static final String SERVER_VERSION = "serverVersion";
    private static final String PUBLIC_KEY = "publicKey";

    public static void putManufacturer(final Context context, int manufacturer) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(MANUFACTURER, manufacturer);
        // commit blocks the calling thread until the write finishes, unlike apply.
        editor.commit();
    }


    public static int getManufacturer(final Context context) {

        // -1 means no manufacturer has been stored yet.
        return getSharedPreferences(context).getInt(MANUFACTURER, -1);
    }

    public static void putBucket(final Context context, String bucket) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(BUCKET, bucket);
        editor.commit();
    }

    public static String getBucket(final Context context) {

        return getSharedPreferences(context).getString(BUCKET, "");
    }

    public static void putServerVersion(final Context context, long serverVersion) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(SERVER_VERSION, serverVersion);
        editor.commit();
    }

    public static long getServerVersion(final Context context) {

        // 0 is returned until a server version has been stored.
        return getSharedPreferences(context).getLong(SERVER_VERSION, 0);
    }

    public static void putAppPublicKey(final Context context, String publicKey) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(PUBLIC_KEY, publicKey);
        editor.commit();
    }

    public static String getAppPublicKey(final Context context) {

        return getSharedPreferences(context).getString(PUBLIC_KEY, "");
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        return getSharedPreferences(context).edit();
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        // MODE_PRIVATE limits the file to the calling app's own user id.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

}
