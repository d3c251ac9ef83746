/*
 * Holds the state of one file upload (path, size, last result code, attempt count, total time,
 * progress and message) and saves a single current record in a private shared-preferences file.
 * OcloudCoreControl uses the static load and save methods to resume an unfinished upload across
 * restarts. The Parcelable form carries every field except the message.
 */
package com.oplus.logback.ocloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.File;

public class UploadFileRecord implements Parcelable {
    public static final String TAG = "UploadFileRecord";
    private String mFilePath;
    private long mSize;
    private int mResultCode;
    private int mUploadTimes;
    private long mTotalUploadTime;
    private double mProgress;
    private String mMsg;

    public String getMessage() {
        return mMsg;
    }

    public void setMessage(String msg) {
        mMsg = msg;
    }

    public double getProgress() {
        return mProgress;
    }

    public void setProgress(double progress) {
        mProgress = progress;
    }

    public long getTotalUploadTime() {
        return mTotalUploadTime;
    }

    public void setTotalUploadTime(long time) {
        mTotalUploadTime = time;
    }

    public int getUploadTimes() {
        return mUploadTimes;
    }

    public void incUploadTimes() {
        mUploadTimes++;
    }

    public void setUploadTimes(int times) {
        mUploadTimes = times;
    }

    /**
     * A saved code of -1 makes getLastUploadFileRecord return null, so a record carrying
     * RESULT_CODE_FILE_DELETED is never resumed.
     */
    public static final int RESULT_CODE_SUCCESS = 1;
    public static final int RESULT_CODE_FAIL = 2;
    public static final int RESULT_CODE_CANCEL = 3;
    public static final int RESULT_CODE_PAUSE = 4;
    public static final int RESULT_CODE_FILE_DELETED = -1;

    /**
     * Must read fields in the order writeToParcel writes them; the message is not parcelled, so it
     * is null after unparcelling.
     */
    protected UploadFileRecord(Parcel in) {
        mFilePath = in.readStringNoHelper();
        mSize = in.readLong();
        mResultCode = in.readInt();
        mTotalUploadTime = in.readLong();
        mUploadTimes = in.readInt();
        mProgress = in.readDouble();
    }

    public static final Creator<UploadFileRecord> CREATOR = new Creator<UploadFileRecord>() {
        @Override
        public UploadFileRecord createFromParcel(Parcel in) {
            return new UploadFileRecord(in);
        }

        @Override
        public UploadFileRecord[] newArray(int size) {
            return new UploadFileRecord[size];
        }
    };

    public String getFilePath() {
        return mFilePath;
    }

    public long getSize() {
        return mSize;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public void setSize(long size) {
        mSize = size;
    }
    public void setResultCode(int code) {
        mResultCode = code;
    }
    public UploadFileRecord() {

    }

    /**
     * Attempt count, total time and progress start at 0, and the message starts as null.
     */
    public UploadFileRecord(String filePath, long size, int resultCode) {
         mFilePath = filePath;
         mSize = size;
         mResultCode = resultCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringNoHelper(mFilePath);
        dest.writeLong(mSize);
        dest.writeInt(mResultCode);
        dest.writeLong(mTotalUploadTime);
        dest.writeInt(mUploadTimes);
        dest.writeDouble(mProgress);
    }

    /**
     * Copies every field, the message included, into this record.
     */
    public void setTo(UploadFileRecord file) {
        mFilePath = file.getFilePath();
        mSize = file.getSize();
        mResultCode = file.getResultCode();
        mUploadTimes = file.getUploadTimes();
        mTotalUploadTime = file.getTotalUploadTime();
        mProgress = file.getProgress();
        mMsg = file.getMessage();
    }

    @Override
    public String toString() {
        return "[ file:" + mFilePath +
                " size:" + mSize +
                " code:" + mResultCode +
                " times:" + mUploadTimes +
                " total_upload_time:" + mTotalUploadTime +
                " progress:" + mProgress + " ]";
    }

    /**
     * Returns null when the saved path does not exist, when the result code is missing or -1, or
     * when the size is 0. Progress is saved as a float, so it comes back with float precision. An
     * exception while reading is printed and yields null, since the record is only built after
     * every value is read.
     */
    public static UploadFileRecord getLastUploadFileRecord(Context context) {
        SharedPreferences sp = context.getSharedPreferences("upload_file_record", Context.MODE_PRIVATE);
        UploadFileRecord uploadFile = null;
        try {
            String filePath = sp.getString("filePath", "");
            File file = new File(filePath);
            if (!file.exists()) {
                Log.d(TAG, "pre file: " + filePath + " is no exists.");
                return null;
            }
            long size = sp.getLong("size", 0);
            int resultCode = sp.getInt("res_code", -1);
            long totalUploadTime = sp.getLong("total_upload_time", 0);
            int uploadTimes = sp.getInt("upload_times", 0);
            double progress = sp.getFloat("progress", -1);
            String msg = sp.getString("message", "null");
            if (resultCode == -1 || size == 0) {
                return null;
            }
            uploadFile = new UploadFileRecord(filePath, size, resultCode);
            uploadFile.setTotalUploadTime(totalUploadTime);
            uploadFile.setUploadTimes(uploadTimes);
            uploadFile.setProgress(progress);
            uploadFile.setMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uploadFile;
    }

    /**
     * Overwrites the single saved record and narrows progress to float; commit writes
     * synchronously, so a following getLastUploadFileRecord sees the new values.
     */
    public static void saveCurrentUploadFileRecord(Context context, UploadFileRecord record) {
        SharedPreferences sp = context.getSharedPreferences("upload_file_record", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("filePath", record.getFilePath());
        editor.putInt("res_code", record.getResultCode());
        editor.putLong("size", record.getSize());
        editor.putInt("upload_times", record.getUploadTimes());
        editor.putLong("total_upload_time", record.getTotalUploadTime());
        editor.putFloat("progress", (float)record.getProgress());
        editor.putString("message", record.getMessage());
        editor.commit();
    }
}
