package com.heytap.cloud.sdk.cloudstorage.internal;

import com.heytap.cloud.sdk.cloudstorage.http.ResponseInfo;
import com.heytap.cloud.sdk.cloudstorage.utils.CloudStorageLogUtil;
import com.heytap.cloud.sdk.cloudstorage.utils.MD5Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * 续传记录: one file per key in the recorder directory.
 */
public final class FileRecorder implements IRecorder {
    private static final String TAG = "FileRecorder";
    // The same validity that recoveryFromRecord allows a record.
    static final long RECORD_EXPIRE_MS = 86400000L;

    private final String mDirectory;

    /**
     * An existing directory is reused as is; the constructor throws only when the directory cannot
     * be created.
     */
    public FileRecorder(String directory) throws IOException {
        mDirectory = directory;
        File f = new File(directory);
        if (!f.isDirectory() && !f.mkdirs()) {
            throw new IOException("mkdir failed: " + directory);
        }
    }

    @Override
    public void set(String key, byte[] value) {
        try {
            Files.write(getFile(key).toPath(), value);
        } catch (IOException e) {
            CloudStorageLogUtil.e(TAG, "set record failed. error = " + e.getMessage());
        }
    }

    @Override
    public byte[] get(String key) {
        // Null when there is no record for the key or it cannot be read.
        return read(getFile(key));
    }

    @Override
    public void del(String key) {
        getFile(key).delete();
    }

    @Override
    public void delAll() {
        // listFiles is null when the directory is gone or unreadable, and then nothing is removed.
        File[] files = new File(mDirectory).listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    @Override
    public void removeServerRecord(String fileKey, String fileLocalPath, String aesSecretKey, String accessToken) {
        // The outcome is only logged and is not retried here.
        ServerCacheManager.deleteServerExpiredFile(fileKey, fileLocalPath, aesSecretKey, accessToken, 0,
                new ServerCacheManager.DeleteCacheHandler() {
                    @Override
                    public void onSuccess() {
                        CloudStorageLogUtil.i(TAG, "server record removed, key = " + fileKey);
                    }

                    @Override
                    public void onFailure(ResponseInfo error) {
                        CloudStorageLogUtil.w(TAG, "remove server record failed, key = " + fileKey + ", " + error);
                    }
                });
    }

    /**
     * Drops each record older than its validity, and asks the server to drop that upload.
     */
    @Override
    public void checkAllRecord() {
        File[] files = new File(mDirectory).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // A missing or unreadable file gives null data; the String constructor then throws and
            // the catch deletes the file.
            byte[] data = read(f);
            try {
                JSONObject obj = new JSONObject(new String(data, StandardCharsets.UTF_8));
                // A record with no timestamp counts as written at 0, so it is always expired.
                if (System.currentTimeMillis() - obj.optLong("timestamp", 0L) <= RECORD_EXPIRE_MS) {
                    continue;
                }
                // The local record goes first, so a failing server call still leaves no stale
                // record.
                f.delete();
                removeServerRecord(obj.optString("key"), obj.optString("file_path"),
                        obj.optString("aes_secret_key"), obj.optString("access_token"));
            } catch (Exception e) {
                CloudStorageLogUtil.w(TAG, "drop unreadable record " + f.getName() + ": " + e);
                f.delete();
            }
        }
    }

    private File getFile(String key) {
        // The file name is the MD5 of the key, so any key maps to a fixed-length name.
        return new File(mDirectory, MD5Utils.calcMd5(key));
    }

    private static byte[] read(File f) {
        try {
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
