/*
 * Small file-system helpers for the cloud SDK: recursively list regular files, delete the files
 * directly inside a folder, and make sure a path is a directory. They take plain path strings and
 * report no success or failure to the caller.
 */
package com.heytap.cloud.sdk.cloudstorage.utils;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {
    private static final String TAG = "FileUtil";

    //文件进度百分比换算单位
    public static final double PROGRESS_GAP = 0.99;

    /**
     * 获取指定文件夹下的所有文件
     */
    public static List<String> getAllFiles(String root) {
        List<String> lfs = new ArrayList<>();
        File rf = new File(root);
        File[] files = rf.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    List<String> fs = getAllFiles(f.getAbsolutePath());
                    lfs.addAll(fs);
                } else {
                    lfs.add(f.getAbsolutePath());
                }
            }
        }
        return lfs;
    }

    /**
     * Deletes only the files directly under root; subdirectories and everything inside them stay,
     * and failed deletes are ignored.
     */
    public static void clearFiles(String root) {
        File file = new File(root);
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.exists() && !f.isDirectory()) {
                    f.delete();
                }
            }
        }
    }

    /**
     * 确保文件夹存在
     */
    public static void ensureDirectory(String dirPath) {
        // An empty or null path does nothing.
        if (!TextUtils.isEmpty(dirPath)) {
            File dirFile = new File(dirPath);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            } else if (!dirFile.isDirectory()) {
                if (CloudStorageLogUtil.isQeAssert()) {
                    CloudStorageLogUtil.d(TAG, " ensureDirectory " + dirPath + " is actually a normal file! ");
                }
                // The blocking file is moved aside to the same path with the current millisecond
                // time appended, and the directory is then created in its place.
                File bkFile = new File(dirPath + System.currentTimeMillis());
                boolean isOk = dirFile.renameTo(bkFile);
                if (isOk) {
                    dirFile.mkdirs();
                } else {
                    if (CloudStorageLogUtil.isQeAssert()) {
                        CloudStorageLogUtil.d(TAG, " ensureDirectory " + dirPath + " is actually a normal file and rename failed! ");
                    }
                    // If the rename fails the file is deleted instead; if that also fails, no
                    // directory is created and only a debug log records it.
                    boolean isDelete = dirFile.delete();
                    if (isDelete) {
                        dirFile.mkdirs();
                    } else {
                        if (CloudStorageLogUtil.isQeAssert()) {
                            CloudStorageLogUtil.d(TAG, " ensureDirectory " + dirPath + " is actually a normal file and delete failed! ");
                        }
                    }
                }
            }
        }
    }
}
