/*
 * Static facade through which callers reach the SDK, with no state of its own. Apart from
 * getSdkVersion and printLog, every method forwards to the singleton from
 * OCloudSyncManager.getInstance(). Single-file and list uploads, pause and cancel by file path,
 * and the bulk pause and cancel calls all go through that one manager instance. printLog instead
 * toggles the CloudStorageLogUtil switch directly.
 */
package com.heytap.cloud.sdk.cloudstorage.common;

import android.content.Context;

import com.heytap.cloud.sdk.cloudstorage.BuildConfig;
import com.heytap.cloud.sdk.cloudstorage.utils.CloudStorageLogUtil;

import java.util.List;

/**
 * @className：OCloudSyncAgent
 * @description：对外提供唯一接口调用类
 */
public class OCloudSyncAgent {
    private static final String TAG = "OCloudSyncAgent";

    public static String getSdkVersion() {
        // Reads the constant from the generated BuildConfig, so it works before init.
        return BuildConfig.VERSION_NAME;
    }

    /**
     * 初始化Sdk，必须调用此初始化，否则其余接口都不可用
     */
    public static void init(Context appContext, OCloudSdkOptions options) {
        // Checked first because getApplicationContext is called on the argument next. Only the
        // application context is handed on, not the given context itself.
        if (appContext == null) {
            throw new NullPointerException("appContext is null.");
        }
        OCloudSyncManager.getInstance().init(appContext.getApplicationContext(), options);
    }

    /**
     * 判断sdk是release模式还是debug模式
     *
     * @return true:release; false:debug
     */
    public static boolean isRelease() {
        return OCloudSyncManager.getInstance().isRelease();
    }

    public static void printLog(boolean isPrint){
        CloudStorageLogUtil.initCloudStorageLogSwitch(isPrint);
    }

    /**
     * 上传文件到云端
     */
    public static void addUploadFile(List<OCUploadOption> ocUploadOptions) {
        OCloudSyncManager.getInstance().addUploadFile(ocUploadOptions);
    }

    /**
     * 上传单个文件
     */
    public static void addUploadFile(OCUploadOption ocUploadOption) {
        OCloudSyncManager.getInstance().addUploadFile(ocUploadOption);
    }

    /**
     * 暂停文件上传
     */
    public static void pauseUpload(String filePath) {
        OCloudSyncManager.getInstance().pause(filePath);
    }

    /**
     * 暂停所有文件上传
     */
    public static void pauseAllUpload() {
        OCloudSyncManager.getInstance().pauseAll();
    }

    /**
     * 取消文件上传
     */
    public static void cancelUpload(String filePath) {
        OCloudSyncManager.getInstance().cancel(filePath);
    }


    /**
     * 取消所有文件上传
     */
    public static void cancelAllUpload() {
        OCloudSyncManager.getInstance().cancelAll();
    }

    /**
     * 取消所有低优先级的文件上传
     */
    public static void cancelAllLowUpload() {
        OCloudSyncManager.getInstance().cancelAllLow();
    }
}
