/*
 * Holds the settings for one file upload: a priority, a file path and three callbacks, all fixed
 * at construction with no setters. isValid requires a non-empty path, a status-check callback and
 * a priority of 1 or 2, while the progress and complete callbacks are optional. equals and
 * hashCode compare all five fields by value, so two options built from the same path and the same
 * callback objects count as equal, for example as set members or map keys.
 */
package com.heytap.cloud.sdk.cloudstorage.common;

import android.text.TextUtils;

/**
 * @className：OCUploadOption
 * @description：上传文件配置参数
 */
public class OCUploadOption {
    //优先级，1：高优先级；2：低优先级
    private int mPriority;
    //文件路径，file://{fileName}
    private String mFilePath;
    //文件进度回调
    private IProgressCallback mProgressCallback;
    //文件上传完成回调
    private ICompleteCallback mCompleteCallback;
    //文件上传需要满足条件回调
    private ICheckUploadStatus mCheckUploadStatus;

    public int getPriority() {
        return mPriority;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public IProgressCallback getProgressCallback() {
        return mProgressCallback;
    }

    public ICompleteCallback getCompleteCallback() {
        return mCompleteCallback;
    }

    public ICheckUploadStatus getCheckUploadStatus() {
        return mCheckUploadStatus;
    }

    /**
     * * priority：优先级，1: 高优先级；2：低优先级
     * * filePath：文件路径，file://{fileName}
     * * checkUploadStatus：文件上传需要满足条件回调[ICheckUploadStatus]
     * * completeCallback：文件上传完成回调[ICompleteCallback]
     * * progressCallback：文件上传进度回调[IProgressCallback]
     */
    public OCUploadOption(int priority, String filePath, IProgressCallback progressCallback,
        ICompleteCallback completeCallback, ICheckUploadStatus checkUploadStatus) {
        mPriority = priority;
        mFilePath = filePath;
        mProgressCallback = progressCallback;
        mCompleteCallback = completeCallback;
        mCheckUploadStatus = checkUploadStatus;
    }

    /**
     * 文件上传条件是否满足
     */
    public boolean isValid() {
        // Example: priority 3 with a valid path and a status callback gives false, while priority
        // 2 with a null progress callback still gives true. TextUtils.isEmpty treats both null and
        // "" as empty.
        if (!TextUtils.isEmpty(mFilePath) && mCheckUploadStatus != null && (mPriority == 1 || mPriority == 2)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OCUploadOption)) return false;

        OCUploadOption that = (OCUploadOption) o;

        if (mPriority != that.mPriority) return false;
        // Null is checked on each side, so two options whose paths are both null compare equal
        // instead of throwing.
        if (mFilePath != null ? !mFilePath.equals(that.mFilePath) : that.mFilePath != null) return false;
        if (mProgressCallback != null ? !mProgressCallback.equals(that.mProgressCallback)
                : that.mProgressCallback != null)
            return false;
        if (mCompleteCallback != null ? !mCompleteCallback.equals(that.mCompleteCallback)
                : that.mCompleteCallback != null)
            return false;
        return mCheckUploadStatus != null ? mCheckUploadStatus.equals(that.mCheckUploadStatus)
                : that.mCheckUploadStatus == null;
    }

    @Override
    public int hashCode() {
        // Starts from the priority and folds in each field with the usual 31 multiplier, using 0
        // for null, so equal options always hash alike.
        int result = mPriority;
        result = 31 * result + (mFilePath != null ? mFilePath.hashCode() : 0);
        result = 31 * result + (mProgressCallback != null ? mProgressCallback.hashCode() : 0);
        result = 31 * result + (mCompleteCallback != null ? mCompleteCallback.hashCode() : 0);
        result = 31 * result + (mCheckUploadStatus != null ? mCheckUploadStatus.hashCode() : 0);
        return result;
    }

}
