package com.oplus.logback;

import android.util.Log;

import com.heytap.cloud.sdk.cloudstorage.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * File helpers for the log-back stages.
 */
public class FileToolUtil {
    private static final String TAG = "FileToolUtil";

    private static final int BUFFER_SIZE = 8192;

    public static boolean isExistFile(String path) {
        return new File(path).exists();
    }

    /**
     * Copies src over dst. Returns false on any failure; a half-written dst is then removed, an
     * existing dst is left alone when src cannot be opened.
     */
    public static boolean copyFileTo(String src, String dst) {
        try (FileInputStream in = new FileInputStream(src)) {
            try (FileOutputStream out = new FileOutputStream(dst)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                // read returns -1 at the end; 0 cannot occur with a non-empty buffer.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } catch (IOException e) {
                deleteFileOnly(dst);
                // Rethrown so that the outer catch logs once and returns false.
                throw e;
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copyFileTo " + src + " to " + dst + " failed. " + e.getMessage());
            return false;
        }
    }

    public static String makePath(String dir, String name) {
        // A plain '/' join, so a dir ending in '/' gives a double slash.
        return dir + "/" + name;
    }

    /**
     * Makes the directory, parents included, when it is missing.
     */
    public static void creatFilePath(String dir) {
        FileUtil.ensureDirectory(dir);
    }

    /**
     * Deletes path only when it is a plain file; a directory is never touched.
     */
    public static boolean deleteFileOnly(String path) {
        File file = new File(path);
        // False for a missing path or a directory.
        return file.isFile() && file.delete();
    }

    /**
     * Deletes the oldest files by last-modified time until max are left, and returns the files it
     * deleted. A file that fails to delete is logged and not returned. The list is not changed.
     */
    public static ArrayList<File> delCountFiles(ArrayList<File> files, int max) {
        ArrayList<File> deleted = new ArrayList<File>();
        ArrayList<File> sorted = new ArrayList<File>(files);
        // Sorted oldest first, so the lowest indexes are the ones deleted.
        Collections.sort(sorted, Comparator.comparingLong(File::lastModified));
        // Example: with 10 files and max 7, the 3 oldest are deleted; when max is at or above the
        // size, none are.
        for (int i = 0; i < sorted.size() - max; i++) {
            File file = sorted.get(i);
            if (deleteFileOnly(file.getPath())) {
                deleted.add(file);
            } else {
                Log.e(TAG, "delCountFiles failed to delete " + file.getPath());
            }
        }
        return deleted;
    }
}
