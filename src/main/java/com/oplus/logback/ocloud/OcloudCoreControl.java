/*
 * Uploads log packages from one fixed directory to a cloud storage SDK, one file at a time, and
 * keeps the current file's state in a saved UploadFileRecord so an unfinished upload is resumed on
 * a later start. StartUploadStatus is the entry point: it re-initialises the SDK, checks battery
 * level and Wi-Fi, then either resumes the saved file or picks the largest pending file. The SDK's
 * completion callback does not update state itself. It sends a result broadcast that this object's
 * own receiver catches, re-broadcasts and hands to onComplete, which records result code, attempt
 * count and elapsed time. mLock guards the pending list shared by collection, selection and
 * removal.
 */
package com.oplus.logback.ocloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.heytap.cloud.sdk.cloudstorage.common.ICheckUploadStatus;
import com.heytap.cloud.sdk.cloudstorage.common.ICompleteCallback;
import com.heytap.cloud.sdk.cloudstorage.common.IProgressCallback;
import com.heytap.cloud.sdk.cloudstorage.common.OCUploadOption;
import com.heytap.cloud.sdk.cloudstorage.common.OCloudSdkOptions;
import com.heytap.cloud.sdk.cloudstorage.common.OCloudSyncAgent;
import com.heytap.cloud.sdk.cloudstorage.http.ResponseInfo;
import com.oplus.logback.FileToolUtil;
import com.oplus.logback.LogbackBroadcast;
import com.oplus.logback.LogbackCoreService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public final class OcloudCoreControl {
    private static final String TAG = "OcloudCoreControl";
    // The upload path of en ez subpackage files is /data/oplus/psw/logback/en_upload/
    private static final String OcloudEnUploadFile = "/data/oplus/psw/logback/en_upload";
    /**
     * Used both to send the SDK result and to receive it, so every result passes through the
     * receiver registered in the constructor.
     */
    private static final String ACTION_UPLOAD_FILE_RESULT = "com.oplus.sts.upload.RESULT";
    /**
     * A saved file whose attempt count has reached this value is deleted instead of retried;
     * pauses do not add to the count.
     */
    private static final int mMaxUploadTimes = 5;
    private static final String PROPERTY_SYS_OCLOUD_URL = "persist.sys.ocloud.url";
    /**
     * Read once when the class loads, so a later change to the property is not seen by this
     * process; an empty value makes initOcloud fail and blocks all uploads.
     */
    private static final String OCLOUD_URL = SystemProperties.get(PROPERTY_SYS_OCLOUD_URL, "");
    /**
     * upload refuses any file whose parent directory is not exactly this path.
     */
    private static final String UPLOAD_PATH_SAFE = "/data/oplus/psw/logback/en_upload";
    private static OcloudCoreControl instance = null;
    /**
     * Static flag set by init and initOcloud and checked by upload, cancelUpload and pauseUpload;
     * each StartUploadStatus call clears it before re-initialising.
     */
    private static boolean mOcloudInitSuccessed = false;
    /**
     * These match UploadFileRecord's codes; onComplete compares the SDK result code against them.
     */
    private static final int RESULT_CODE_SUCCESS = 1;
    private static final int RESULT_CODE_FAIL = 2;
    private static final int RESULT_CODE_CANCEL = 3;
    private static final int RESULT_CODE_PAUSE = 4;
    /**
     * Latest progress reported by the SDK for any upload; sendUploadResult copies it into the
     * result broadcast.
     */
    private static double mProgress = 0;

    /**
     * Battery percentage at or below which uploads are paused while plugged in;
     * BATTERY_LEVEL_THRESHOLD is the bar when unplugged.
     */
    private static final int CHARGING_BATTERY_LEVEL_THRESHOLD = 10;
    private static final int BATTERY_LEVEL_THRESHOLD = 20;

    /**
     * Elapsed-realtime marks around one attempt; onComplete adds their difference to the saved
     * total upload time.
     */
    private long mStartUploadTime;
    private long mEndUploadTime;
    /**
     * Path last handed to the SDK; the no-argument cancelUpload and pauseUpload act on it, and it
     * is null until the first upload.
     */
    private String mCurrentUploadFilePath;

    private boolean mIsCharging = false;
    private Object mLock = new Object();

    private LogbackCoreService mLogbackCoreService = null;

    /**
     * Files found in the upload directory but not yet started; rebuilt by
     * collectPendingUploadFiles and shrunk by getNextUploadFile.
     */
    private ArrayList<UploadFileRecord> mPendingUploadFiles;
    private ResultCallbackReceiver mResultCallbackReceiver;

    private class ResultCallbackReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive ResultCallbackReceiver" + intent.getAction());
            if (ACTION_UPLOAD_FILE_RESULT.equals(intent.getAction())) {
                // Missing extras give -1 for the code and progress, and onComplete treats -1 as a
                // failure.
                int resultCode = intent.getIntExtra("resultCode", -1);
                String message = intent.getStringExtra("message");
                String filePath = intent.getStringExtra("filePath");
                double progress = intent.getDoubleExtra("progress", -1);

                LogbackBroadcast.sendBroadCastOcloud(mContext, filePath, resultCode, message, progress);

                dealUploadResult(filePath, resultCode, message, progress);
            }
        }
    }

    private Context mContext;

    /**
     * Registering here means the receiver exists before any upload can report; broadcasts from
     * senders without the named permission are not delivered to it.
     */
    public OcloudCoreControl(Context context) {
        mContext = context;

        mPendingUploadFiles = new ArrayList<UploadFileRecord>();
        mResultCallbackReceiver = new ResultCallbackReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPLOAD_FILE_RESULT);
        mContext.registerReceiver(mResultCallbackReceiver, filter,
                "oplus.permission.OPLUS_COMPONENT_SAFE", null);
        Log.d(TAG, "OcloudCoreControl registerReceiver intent = " + ACTION_UPLOAD_FILE_RESULT);
    }

    /**
     * Lazily creates one shared instance under the class lock; the context given on later calls is
     * ignored.
     */
    public static OcloudCoreControl getInstance(Context Cxt) {
        synchronized (OcloudCoreControl.class) {
            if (instance == null) {
                instance = new OcloudCoreControl(Cxt);
            }
            return instance;
        }
    }

    /**
     * Example: unplugged at 20% pauses while 21% goes on; plugged in, 10% pauses and 11% goes on.
     * A missing BatteryManager also pauses. Only an active Wi-Fi network starts an upload; any
     * other network, or none, pauses the current file.
     */
    public void StartUploadStatus() {
        if (!init()) {
            Log.d(TAG, "init ocloud fail");
            return;
        }

        mIsCharging = isChargingNow(mContext);
        Log.d(TAG, "StartUploadStatus mIsCharging:" + mIsCharging);

        BatteryManager batteryManager = mContext.getSystemService(BatteryManager.class);
        int level;
        if (batteryManager != null) {
            level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            if (mIsCharging) {
                if (level <= CHARGING_BATTERY_LEVEL_THRESHOLD) {
                    Log.d(TAG, "mIsCharging upload Return! battery level <= " + level);
                    pauseUpload();
                    return;
                }
            } else {
                if (level <= BATTERY_LEVEL_THRESHOLD) {
                    Log.d(TAG, "on mIsCharging upload Return! battery level <= " + level);
                    pauseUpload();
                    return;
                }
            }
        } else {
            Log.d(TAG, "upload Return! batteryManager null ");
            pauseUpload();
            return;
        }

        int activeNetType = getActiveNetworkInfoType(mContext);
        Log.d(TAG, "StartUploadStatus activeNetType: " + activeNetType);
        if (activeNetType == ConnectivityManager.TYPE_WIFI) {
            startUpload();
        } else {
            pauseUpload();
        }
    }

    /**
     * Resumes the saved file when its last result is not success and it has fewer than five
     * attempts. A file at five attempts is deleted first, and the directory is then scanned for
     * the largest pending file.
     */
    private void startUpload() {
        Log.d(TAG, "startUpload");
        UploadFileRecord preFile = UploadFileRecord.getLastUploadFileRecord(mContext);
        if (preFile != null && preFile.getUploadTimes() >= mMaxUploadTimes) {
            try {
                File file = new File(preFile.getFilePath());
                file.delete();
                Log.d(TAG, "delete for upload times to much: " + preFile.toString());
            } catch (Exception e) {
            }
            preFile = null;
        }

        // A freshly saved record has result code 0, which is not success, so a file interrupted
        // before any result is resumed here.
        if (preFile != null &&
                preFile.getResultCode() != UploadFileRecord.RESULT_CODE_SUCCESS &&
                preFile.getUploadTimes() < mMaxUploadTimes) {
            Log.d(TAG, "previous file upload task is not finished:" + preFile.toString());
            mCurrentUploadFilePath = preFile.getFilePath();
            upload(mCurrentUploadFilePath);
            mStartUploadTime = SystemClock.elapsedRealtime();
        } else {
            collectPendingUploadFiles();
            UploadFileRecord uploadFile = getNextUploadFile();
            if (uploadFile != null) {
                // Saved before upload starts, with code 0 and no attempts, so if the process ends
                // mid-upload the next start resumes this file.
                UploadFileRecord.saveCurrentUploadFileRecord(mContext, uploadFile);
                Log.d(TAG, "a new file ready to upload" + uploadFile.toString());
                mCurrentUploadFilePath = uploadFile.getFilePath();
                upload(mCurrentUploadFilePath);
                mStartUploadTime = SystemClock.elapsedRealtime();
            }
        }
    }

    private void dumpFiles(ArrayList<UploadFileRecord> files) {
        Iterator<UploadFileRecord> it;
        UploadFileRecord file;
        Log.d(TAG, "dumpFiles ");
        it = files.iterator();
        while(it.hasNext()){
            file = it.next();
            if (file != null) {
                Log.d(TAG, file.toString());
            }
        }
    }

    /**
     * Builds a new list without any record whose path equals filePath, so every duplicate of that
     * path is dropped, and null entries are dropped as well.
     */
    private void removeUploadFileRecord(String filePath) {
        synchronized (mLock) {
            ArrayList<UploadFileRecord> newList = new ArrayList<UploadFileRecord>();
            if (mPendingUploadFiles == null) {
                return;
            }

            int count = mPendingUploadFiles.size();
            if (count == 0) {
                return;
            }

            Iterator<UploadFileRecord> it = mPendingUploadFiles.iterator();
            UploadFileRecord record;
            while (it.hasNext()) {
                record = it.next();
                if (record != null) {
                    if (!record.getFilePath().equals(filePath)) {
                        newList.add(record);
                    }
                }
            }

            mPendingUploadFiles.clear();
            mPendingUploadFiles = newList;
            dumpFiles(mPendingUploadFiles);
        }
    }

    /**
     * Returns a copy of the largest pending record and removes it from the list. Ties keep the
     * first one found, and if every size is 0 index 0 is taken. Example: sizes 5, 9, 9 pick index
     * 1.
     */
    private UploadFileRecord getNextUploadFile() {
        synchronized (mLock) {
            UploadFileRecord uploadFile = new UploadFileRecord();
            long sizeLargest = 0;
            int largestIndex = 0;
            if (mPendingUploadFiles == null || mPendingUploadFiles.size() <= 0) {
                Log.d(TAG, "no file need to upload");
                return null;
            }

            // Pick the largest pending file first
            for (int i = 0; i < mPendingUploadFiles.size(); i++) {
                if (mPendingUploadFiles.get(i).getSize() > sizeLargest) {
                    sizeLargest = mPendingUploadFiles.get(i).getSize();
                    largestIndex = i;
                }
            }

            uploadFile.setTo(mPendingUploadFiles.get(largestIndex));
            // removeUploadFileRecord takes mLock again; Java monitors are reentrant, so this
            // thread does not block on itself.
            removeUploadFileRecord(uploadFile.getFilePath());
            return uploadFile;
        }
    }

    private void cancelUpload() {
        cancelUpload(mCurrentUploadFilePath);
    }

    private void pauseUpload() {
        pauseUpload(mCurrentUploadFilePath);
    }

    /**
     * Any code other than success, cancel or pause counts as failure and cancels the SDK task;
     * every outcome but a pause, cancel included, increments the attempt count.
     */
    private void onComplete(String filePath, int resultCode, String message, double progress) {
        Log.d(TAG, "onComplete resultCode=" + resultCode + " msg=" + message + " pro=" +  progress);
        if (resultCode == RESULT_CODE_CANCEL) {
            Log.v(TAG, "onComplete : cancel");
        } else if (resultCode == RESULT_CODE_PAUSE) {
            Log.v(TAG, "onComplete : pause");
        } else if (resultCode == RESULT_CODE_SUCCESS) {
            Log.v(TAG, "onComplete : success");
        } else {
            Log.v(TAG, "onComplete : fail");
            cancelUpload();
        }

        // Updates the saved current record instead of looking one up by filePath; nothing is saved
        // when that record is missing or its file no longer exists.
        mEndUploadTime = SystemClock.elapsedRealtime();
        UploadFileRecord recordFile = UploadFileRecord.getLastUploadFileRecord(mContext);
        if (recordFile != null) {
            recordFile.setResultCode(resultCode);
            // Example: a saved total of 3000 ms plus an attempt from 10000 to 12500 ms gives 5500
            // ms.
            recordFile.setTotalUploadTime(recordFile.getTotalUploadTime() + mEndUploadTime - mStartUploadTime);
            if (resultCode != RESULT_CODE_PAUSE) {
                recordFile.incUploadTimes();
            }
            recordFile.setProgress(progress);
            recordFile.setMessage(message);
            UploadFileRecord.saveCurrentUploadFileRecord(mContext, recordFile);
        }

        // Deleting the file on success makes getLastUploadFileRecord return null next time, so
        // startUpload moves on to scanning.
        if (resultCode == RESULT_CODE_SUCCESS) {
            Log.d(TAG, "upload sucess,delete file: " + filePath);
            FileToolUtil.deleteFileOnly(filePath);
            mLogbackCoreService = LogbackCoreService.make(mContext);
            mLogbackCoreService.sendLogOcloudUploadEvent();
        }
    }

    private void dealUploadResult(String filePath, int resultCode, String message, double progress) {
        onComplete(filePath, resultCode, message, progress);
    }

    /**
     * Replaces the pending list with each regular file in the directory whose name ends in "en",
     * using its current length and code 0. A missing directory leaves the old list as it was,
     * while an empty directory clears it.
     */
    private void collectPendingUploadFiles() {
        Log.d(TAG, "collectUploadFiles");
        File f = new File(OcloudEnUploadFile);
        synchronized (mLock) {
            if (!f.isDirectory()) {
                return;
            }
            StringBuilder logInfo = new StringBuilder();
            File[] files = f.listFiles();
            mPendingUploadFiles.clear();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    logInfo.append(file.getAbsolutePath() + "\n");
                    if (file.isDirectory()) {
                        continue;
                    }
                    if (!file.getName().endsWith("en")) {
                        continue;
                    }
                    UploadFileRecord uploadFile =
                            new UploadFileRecord(file.getAbsolutePath(), file.length(), 0);
                    mPendingUploadFiles.add(uploadFile);
                    Log.d(TAG, "add to upload list:" + uploadFile.toString());
                }
            } else {
                Log.d(TAG, "have no files ");
            }
        }
    }

    /**
     * Reads the sticky battery intent without registering a receiver; any nonzero plug type counts
     * as charging.
     */
    private boolean isChargingNow(Context context) {
        boolean isCharging = false;
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus != null) {
            try {
                isCharging = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isCharging;
    }

    /**
     * Returns the ConnectivityManager type of the active network, or -1 when there is none.
     */
    public int getActiveNetworkInfoType(Context context) {
        ConnectivityManager connManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        int type = -1;
        if (connManager != null) {
            NetworkInfo info = connManager.getActiveNetworkInfo();
            if (info != null) {
                type = info.getType();
            }
        }
        return type;
    }

    /**
     * Example: "/a/b/c.en" gives "c.en".
     */
    public String getFileName(String fullFileName) {
        // The name starts after the last "/", or at 0 when there is none.
        int beginIndex = fullFileName.lastIndexOf("/") + 1;
        Log.d(TAG, "beginIndex: " + beginIndex + " filePathlength:" + fullFileName.length());
        return fullFileName.substring(beginIndex, fullFileName.length());
    }
    /**
     * 初始化上传文件
     */
    private boolean init() {
        mOcloudInitSuccessed = false;

        String deviceId = refreshDeviceID(mContext);

        mOcloudInitSuccessed = initOcloud(mContext, deviceId);
        return mOcloudInitSuccessed;
    }

    private String getCurrentTime(String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(new Date(System.currentTimeMillis()));
    }

    // Uses the IMEI of the first SIM slot, falling back to the current time
    private String refreshDeviceID(Context context) {
        // Fallback is a 14-digit local timestamp, used when there is no context, no phone-state
        // permission or no IMEI.
        String deviceID = getCurrentTime("yyyyMMddHHmmss");
        if (context == null) {
            return deviceID;
        }
        if (context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            return deviceID;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // A SIM count of 0 keeps the timestamp ID; every slot's IMEI is read but only slot 0's
            // is used.
            int len = tm.getSimCount();
            String[] imeis = new String[len];
            for (int i = 0; i < len; i++) {
                // getImei can return null; the time-based ID is kept then.
                imeis[i] = tm.getImei(i);
            }
            if (len > 0 && imeis[0] != null) {
                deviceID = imeis[0];
            }
        }

        return deviceID;
    }


    /**
     * Fails without calling the SDK when the client ID or the URL property is empty. Otherwise it
     * sets the ID, the URL as DNS host and the default locale's country as region, then
     * initialises the agent. Any exception from init is printed and reported as false.
     */
    private boolean initOcloud(Context context, String clientId) {
        /* Configure the cloud settings */
        if (clientId == null || clientId.equals("")) {
            Log.v(TAG, "Ocloud init deviceId is error");
            return false;
        }

        if (OCLOUD_URL == null || OCLOUD_URL.equals("")) {
            Log.v(TAG, "Ocloud init ocloudUrl is error");
            return false;
        }

        boolean isRelease = OCloudSyncAgent.isRelease();

        OCloudSdkOptions options = new OCloudSdkOptions();
        options.setDeviceId(clientId);

        options.setDNSHost(OCLOUD_URL);

        String region = Locale.getDefault().getCountry();
        Log.d(TAG, "Locale:" + region);
        options.setRegionMark(region);

        options.setVerboseLog(false);

        try {
             // Initialize OCloudSyncAgent
            OCloudSyncAgent.init(context, options);
            mOcloudInitSuccessed = true;
        } catch (Exception e) {
            e.printStackTrace();
            mOcloudInitSuccessed = false;
        }
        Log.v(TAG , "initOcloud isRelease : " + isRelease + " Ocloud init successed: " +
                mOcloudInitSuccessed);
        return mOcloudInitSuccessed;
    }


    /**
     * Upload file only
     */
    public void upload(String filepath) {
        Log.d(TAG, "upload!!!");
        // The directory part, without its trailing slash, must equal UPLOAD_PATH_SAFE exactly, so
        // a file in a subdirectory of it is refused.
        String pathName = filepath.substring(0, filepath.lastIndexOf("/"));
        if (!pathName.equals(UPLOAD_PATH_SAFE)) {
            Log.d(TAG, "oloud cannot upload this filepath: " + pathName);
            return;
        }
        // Without a successful init in this process the call is dropped without any result being
        // reported.
        if (!mOcloudInitSuccessed) {
            Log.d(TAG, "mOcloudInitSuccessed flase fail");
            return;
        }

        Log.d(TAG, "upload filepath: " + filepath);
        /* Upload completion callback interface class */
        ICompleteCallback completeCallback = new ICompleteCallback(){
            @Override
            public void onComplete(OCUploadOption option, int resultCode, String msg, ResponseInfo response) {
                Log.d(TAG, "onComplete : resultCode : " + resultCode);
                Log.d(TAG, "onComplete : msg : " + msg);
                Log.d(TAG, "onComplete : ResponseInfo : " + response);
                // A file added again while it still uploads is refused as a duplicate (-112); that
                // refusal is not the running upload's result.
                if (response != null && response.mStatusCode == -112) {
                    return;
                }
                // Reports through a broadcast instead of calling onComplete directly, so the
                // result is handled by the receiver, which was registered without a handler and so
                // runs on the main thread.
                sendUploadResult(option.getFilePath(), resultCode, msg);
            }
        };
        /* Check upload status interface class */
        ICheckUploadStatus checkUploadStatus = new ICheckUploadStatus() {
            @Override
            public boolean onCheckUploadStatus() {
                // check while upload
                return true;
            }
        };
        /* Upload progress callback interface class */
        IProgressCallback progressCallback = new IProgressCallback() {
            @Override
            public void onProgress(String path, double progress) {
                mProgress = progress;
            }
        };

        /* Create OCUpload object */
        OCUploadOption uploadOption = new OCUploadOption(1, filepath, progressCallback,
                completeCallback, checkUploadStatus);
        /* Add files to be uploaded */
        OCloudSyncAgent.addUploadFile(uploadOption);
    }

    /**
     * Does nothing before a successful init or for a null or empty path.
     */
    public void cancelUpload(String filePath) {
        if (!mOcloudInitSuccessed) {
            return;
        }
        if (filePath == null || filePath.equals("")) {
            return;
        }
        OCloudSyncAgent.cancelUpload(filePath);
    }

    /**
     * Same guards as cancelUpload, so a pause before the first upload does nothing.
     */
    public void pauseUpload(String filePath) {
        if (!mOcloudInitSuccessed) {
            return;
        }
        if (filePath == null || filePath.equals("")) {
            return;
        }
        OCloudSyncAgent.pauseUpload(filePath);
    }

    /**
     * Delivered only to the named package and to receivers holding the permission. The progress
     * sent is the last value reported for any upload, not necessarily for this file.
     */
    private void sendUploadResult(String filePath, int resultCode, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_UPLOAD_FILE_RESULT);
        intent.setPackage("com.oplus.subsys");
        intent.putExtra("filePath", filePath);
        intent.putExtra("resultCode", resultCode);
        intent.putExtra("message", message);
        intent.putExtra("progress", mProgress);
        mContext.sendBroadcast(intent, "oplus.permission.OPLUS_COMPONENT_SAFE");
        Log.d(TAG, "sendUploadResult...");

    }
}
