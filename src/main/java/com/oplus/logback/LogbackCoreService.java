/*
 * Watches configured modem log and modem minidump directories and moves each new file through
 * staged work on one background handler thread: copy into the de_upload directory, encrypt into
 * en_upload, then start an Ocloud upload. Observer callbacks arrive as EVENT_*_OBSERVER messages
 * and are turned into EVENT_COPY_OLC_LOG; the copy and encrypt stages each post the next stage
 * with a 5 second delay. Before copying and before encrypting, the target directory is pruned when
 * it holds more than ten matching files. Power-connected and date-changed broadcasts also start
 * the encrypt stage. Failures and pruned files are reported through LogbackBroadcast with a
 * numeric cause.
 */
package com.oplus.logback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;

import com.oplus.logback.file.LogFileEncrypterUtil;
import com.oplus.logback.ocloud.OcloudCoreControl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class LogbackCoreService {
    private static final String TAG = "LogbackCoreService";

    private static LogbackCoreService sInstance = null;
    /**
     * Parsed in init into mObserverFileMap, which maps a business key such as modem_log to the
     * directory to watch.
     */
    private static final String OcloudConfigFile = "/system_ext/etc/ocloud_file_observer_config.xml";
    private static HandlerThread sHandlerThread;

    private static final String QC_MODEM_MINIDUMP_BUSINESS = "qc_modem_minidump";
    private static final String MTK_MODEM_MINIDUMP_BUSINESS = "mtk_modem_minidump";
    private static final String MODEM_LOG_BUSINESS = "modem_log";
    public static final String PROPERTY_DELETE_DEPATH = "persist.sys.deldepath";
    public static final long ONE_HOUR_MISEC = 2160000 * 100;

    /**
     * Staging directories: de_upload holds copied plaintext files awaiting encryption, and
     * en_upload holds encrypted output awaiting upload. Both are created at construction.
     */
    private static final String OcloudDeUploadPath = "/data/oplus/psw/logback/de_upload";
    private static final String OcloudEnUploadPath = "/data/oplus/psw/logback/en_upload";
    private static final String StsLogbackPath = "/data/oplus/psw/logback";

    /**
     * Name fragments used by olcLogCore and the list helpers; a file is handled only when its name
     * contains one of them.
     */
    private static final String MODEM_MINIDUMP_PATTERN = "ramdump_reason_smem";
    private static final String MODEM_LOG_PATTERN1 = "WithMdLog";
    private static final String MODEM_LOG_PATTERN2 = "NoMdLog";
    public static final int DEL_MAX_MODEMLOG_FILE_NUM = 10;
    public static final int DEL_MAX_MINIDUMP_FILE_NUM = 10;

    /**
     * Delay before the encrypt and upload stages, and before a copy posted through
     * sendOlcLogCopyEvent.
     */
    private static final long TRIGGER_DELAY_TIME = 5000;
    private static final int DELAY_PACKDONE = 1000;
    private static final int OBSERVER_FILE = 300;
    /**
     * Cause codes passed to LogbackBroadcast.sendBroadCastCause for an encryption failure, a copy
     * failure and a file removed by pruning.
     */
    private static final int EN_UTIL_FAIL = 502;
    private static final int OLC_FILE_COPY_FAIL = 503;
    private static final int MAX_DELETE_FAIL = 505;

    /**
     * Default value of persist.sys.deldepath; only this value lets enLogbackFile delete the
     * plaintext copy after encryption.
     */
    private static final int DEL_DEPATH_OK = 0;

    /**
     * Handler message codes 301 to 306; the three observer codes are given to the observers at
     * registration and come back wrapped in an AsyncResult.
     */
    private static final int EVENT_BASE              = 300;
    private static final int EVENT_COPY_OLC_LOG      = EVENT_BASE + 1;
    private static final int EVENT_LOG_ENCRYPTER     = EVENT_BASE + 2;
    private static final int EVENT_UPLOAD_OCLOUD     = EVENT_BASE + 3;
    private static final int EVENT_MODEM_LOG_OBSERVER = EVENT_BASE + 4;
    private static final int EVENT_QC_MD_MINIDUMP_OBSERVER = EVENT_BASE + 5;
    private static final int EVENT_MTK_MD_MINIDUMP_OBSERVER = EVENT_BASE + 6;

    private final Context mContext;
    private LogbackEventHandler mHandler;
    private OcloudCoreControl mOcloud = null;
    /**
     * Filled by init from the config file and read by the constructor; it stays null until init
     * runs.
     */
    private HashMap<String, String> mObserverFileMap = null;

    private LogbackModemLogObserver mLogbackModemLogObserver;
    private LogbackMdMinidumpObserver mQcLogbackMdMinidumpObserver;
    private LogbackMdMinidumpObserver mMtkLogbackMdMinidumpObserver;

    /**
     * Reads persist.sys.deldepath with default 0; any other value keeps files in de_upload after
     * they are encrypted.
     */
    public int getDelDepathStaus() {
        return SystemProperties.getInt(PROPERTY_DELETE_DEPATH, DEL_DEPATH_OK);
    }

    /**
     * Both actions do the same thing: if either staging directory exists, schedule an encrypt
     * pass, which gives leftover files another try. Exceptions are caught and logged so the
     * receiver does not throw.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            try {
                String action = intent.getAction();
                Log.d(TAG, "onReceive " + action);
                if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                    Log.d(TAG, "ACTION_POWER_CONNECTED");
                    if (isExistOcloudFilePath()) {
                        sendLogEncrypterEvent();
                    }
                } else if (action.equals(Intent.ACTION_DATE_CHANGED)){
                    Log.d(TAG, "ACTION_DATE_CHANGED");
                    if (isExistOcloudFilePath()) {
                        sendLogEncrypterEvent();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "BroadcastReceiver failed. " + e.getMessage());
                e.printStackTrace();
            }
        }
    };

    /**
     * Must run first in the constructor: it creates the handler thread and the handler that the
     * observer registrations target, and it parses the config map that createLogbackPath and the
     * observer loop iterate.
     */
    private void init() {
        Log.d(TAG, "LogbackCoreService int...");
        sHandlerThread = new HandlerThread("LogbackCoreService");
        sHandlerThread.start();

        mHandler = new LogbackEventHandler(mContext, sHandlerThread.getLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        mContext.registerReceiver(mReceiver, filter);

        mObserverFileMap = LogbackXmlParser.parse(OcloudConfigFile);
    }

   /**
    * Runs every stage on sHandlerThread's looper, so copy, encrypt and upload passes never overlap
    * each other even when triggers pile up.
    */
   private class LogbackEventHandler extends Handler {
        private final Context mCtx;
        public LogbackEventHandler(Context ctx, Looper looper) {
            super(looper);
            mCtx = ctx;
        }

        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage..." + msg.what);
            AsyncResult ar;
            Bundle data;
            switch (msg.what) {
                case EVENT_COPY_OLC_LOG:
                    Log.d(TAG, "EVENT_COPY_OLC_LOG");
                    // Pruning runs before the copy, so the incoming file is not yet counted toward
                    // the limit of ten.
                    delLogbackMaxFile(OcloudDeUploadPath);

                    Bundle bundle = (Bundle)msg.obj;
                    String dirName = bundle.getString("dirName");
                    String fileName = bundle.getString("fileName");
                    olcLogCore(dirName, fileName);
                    // Each copy schedules its own encrypt pass 5 seconds later, and that pass
                    // encrypts every file then in de_upload, not just this one.
                    sendLogEncrypterEvent();
                    break;
                case EVENT_LOG_ENCRYPTER:
                    delLogbackMaxFile(OcloudEnUploadPath);
                    enLogbackFile();
                    // The upload is scheduled even when some files failed to encrypt.
                    sendLogOcloudUploadEvent();
                    break;
                case EVENT_UPLOAD_OCLOUD:
                    // mOcloud is set at the end of the constructor, after file watching has begun,
                    // so the null check covers that window.
                    if (mOcloud != null) {
                        mOcloud.StartUploadStatus();
                    }
                    break;
                case EVENT_MODEM_LOG_OBSERVER:
                    // Observer payloads are an AsyncResult whose result is a Bundle carrying
                    // dirName and fileName, the same keys sendOlcLogCopyEvent uses, so the Bundle
                    // is forwarded unchanged. Unlike sendOlcLogCopyEvent, this posts without
                    // delay.
                    ar = (AsyncResult)msg.obj;
                    data = (Bundle)ar.result;
                    Log.d(TAG, "EVENT_MODEM_LOG_OBSERVER, dirName: " + data.getString("dirName") + ", fileName: " + data.getString("fileName"));
                    sendMessage(obtainMessage(EVENT_COPY_OLC_LOG, data));
                    break;
                case EVENT_QC_MD_MINIDUMP_OBSERVER:
                    ar = (AsyncResult)msg.obj;
                    data = (Bundle)ar.result;
                    Log.d(TAG, "EVENT_QC_MD_MINIDUMP_OBSERVER, dirName: " + data.getString("dirName") + ", fileName: " + data.getString("fileName"));
                    sendMessage(obtainMessage(EVENT_COPY_OLC_LOG, data));
                    break;
                case EVENT_MTK_MD_MINIDUMP_OBSERVER:
                    ar = (AsyncResult)msg.obj;
                    data = (Bundle)ar.result;
                    Log.d(TAG, "EVENT_MTK_MD_MINIDUMP_OBSERVER, dirName: " + data.getString("dirName") + ", fileName: " + data.getString("fileName"));
                    sendMessage(obtainMessage(EVENT_COPY_OLC_LOG, data));
                    break;
            }
        }
    }

    /**
     * An observer is non-null only when its business key was in the config map, so watching starts
     * just for configured directories.
     */
    private void startFileWatching() {
        if (mLogbackModemLogObserver != null) {
            Log.d(TAG, "start watching modem log");
            mLogbackModemLogObserver.startWatching();
        }
        if (mQcLogbackMdMinidumpObserver != null) {
            Log.d(TAG, "start watching QC modem minidump");
            mQcLogbackMdMinidumpObserver.startWatching();
        }
        if (mMtkLogbackMdMinidumpObserver != null) {
            Log.d(TAG, "start watching MTK modem minidump");
            mMtkLogbackMdMinidumpObserver.startWatching();
        }
    }

    /**
     * Order matters here: init supplies mHandler and mObserverFileMap, and each observer must be
     * built before its register call, because the register methods do nothing while the observer
     * is null. Config keys other than the three business names get a directory but no observer.
     */
    private LogbackCoreService(Context ctx) {
        mContext = ctx;

        init();
        createLogbackPath(mObserverFileMap);

        ArrayList<String> watchedFiles = new ArrayList<String>();
        for (String key: mObserverFileMap.keySet()) {
            String observerPath = mObserverFileMap.get(key);
            Log.d(TAG, "key: " + key + ", observerPath: " + observerPath);
            if (MODEM_LOG_BUSINESS.equals(key)) {
                mLogbackModemLogObserver = new LogbackModemLogObserver(observerPath, mContext);
                registerForModemLogObserver(mHandler, EVENT_MODEM_LOG_OBSERVER, null);
            } else if (QC_MODEM_MINIDUMP_BUSINESS.equals(key)) {
                mQcLogbackMdMinidumpObserver = new LogbackMdMinidumpObserver(observerPath, mContext);
                registerForQcMdMinidumpObserver(mHandler, EVENT_QC_MD_MINIDUMP_OBSERVER, null);
            } else if (MTK_MODEM_MINIDUMP_BUSINESS.equals(key)) {
                mMtkLogbackMdMinidumpObserver = new LogbackMdMinidumpObserver(observerPath, mContext);
                registerForMtkMdMinidumpObserver(mHandler, EVENT_MTK_MD_MINIDUMP_OBSERVER, null);
             }
        }
        startFileWatching();

        mOcloud = OcloudCoreControl.getInstance(mContext);
    }

    /**
     * Process-wide singleton guarded by the class lock; the Context from the first call is kept
     * and later contexts are ignored.
     */
    public static LogbackCoreService make(Context ctx) {
        synchronized(LogbackCoreService.class) {
            if (sInstance == null) {
                sInstance = new LogbackCoreService(ctx);
            }
            return sInstance;
        }
    }

    /**
     * Forwards to the observer when one exists; otherwise the registration is silently dropped.
     * The same holds for the other register and unregister methods.
     */
    public void registerForModemLogObserver(Handler h, int what, Object obj) {
        if (mLogbackModemLogObserver != null) {
            Log.d(TAG, "registerForModemLogObserver what: " + what);
            mLogbackModemLogObserver.registerForModemLogObserver(h, what, obj);
        }
    }

    public void unregisterForModemLogObserver(Handler h) {
        if (mLogbackModemLogObserver != null) {
            Log.d(TAG, "unregisterForModemLogObserver");
            mLogbackModemLogObserver.unregisterForModemLogObserver(h);
        }
    }

    public void registerForQcMdMinidumpObserver(Handler h, int what, Object obj) {
        if (mQcLogbackMdMinidumpObserver != null) {
            Log.d(TAG, "registerForQcMdMinidumpObserver what: " + what);
            mQcLogbackMdMinidumpObserver.registerForQcMdMinidumpObserver(h, what, obj);
        }
    }

    public void unregisterForQcMdMinidumpObserver(Handler h) {
        if (mQcLogbackMdMinidumpObserver != null) {
            Log.d(TAG, "unregisterForQcMdMinidumpObserver");
            mQcLogbackMdMinidumpObserver.unregisterForQcMdMinidumpObserver(h);
        }
    }

    public void registerForMtkMdMinidumpObserver(Handler h, int what, Object obj) {
        if (mMtkLogbackMdMinidumpObserver != null) {
            Log.d(TAG, "registerForMtkMdMinidumpObserver what: " + what);
            mMtkLogbackMdMinidumpObserver.registerForMtkMdMinidumpObserver(h, what, obj);
        }
    }

    public void unregisterForMtkMdMinidumpObserver(Handler h) {
        if (mMtkLogbackMdMinidumpObserver != null) {
            Log.d(TAG, "unregisterForMtkMdMinidumpObserver");
            mMtkLogbackMdMinidumpObserver.unregisterForMtkMdMinidumpObserver(h);
        }
    }

    /**
     * The Bundle keys here must match the ones read in the EVENT_COPY_OLC_LOG case.
     */
    public void sendOlcLogCopyEvent(final String dirName, final String fileName) {
        Log.d(TAG, "sendOlcLogCopyEvent entered!");
        Message message = Message.obtain();
        message.what = EVENT_COPY_OLC_LOG;
        Bundle bundle = new Bundle();
        bundle.putString("dirName", dirName);
        bundle.putString("fileName", fileName);
        message.obj = bundle;
        mHandler.sendMessageDelayed(message, TRIGGER_DELAY_TIME);
    }

    /**
     * Each call posts a separate delayed message; nothing coalesces repeated calls.
     */
    public void sendLogEncrypterEvent() {
        Log.d(TAG, "sendLogEncrypterEvent entered!");
        Message message = Message.obtain();
        message.what = EVENT_LOG_ENCRYPTER;
        mHandler.sendMessageDelayed(message, TRIGGER_DELAY_TIME);
    }

    public void sendLogOcloudUploadEvent() {
        Log.d(TAG, "sendLogOcloudUploadEvent entered!");
        Message message = Message.obtain();
        message.what = EVENT_UPLOAD_OCLOUD;
        mHandler.sendMessageDelayed(message, TRIGGER_DELAY_TIME);
    }

    /**
     * Matches on the absolute path, not just the name, so a directory path containing WithMdLog or
     * NoMdLog would match every file in it.
     */
    private ArrayList<File> getModemLogList(String filePath) {
        ArrayList<File> modemLogList = new ArrayList<File>();

        File directory = new File(filePath);
        File[] files = directory.listFiles();
        Log.d(TAG, filePath + " file count: " + files.length);
        for (File file : files) {
              String fp = file.getAbsolutePath();
              if (fp.indexOf(MODEM_LOG_PATTERN1) != -1 || fp.indexOf(MODEM_LOG_PATTERN2) != -1) {
                Log.d(TAG, "getModemLogList ModemLog: " + fp);
                modemLogList.add(file);
              }
        }
        return modemLogList;
    }

    /**
     * Same scan as getModemLogList, keeping entries whose absolute path contains the minidump
     * fragment.
     */
    private ArrayList<File> getModemMinidumpList(String filePath) {
        ArrayList<File> modemMinidumpList = new ArrayList<File>();

        File directory = new File(filePath);
        File[] files = directory.listFiles();
        Log.d(TAG, filePath + " file count: " + files.length);
        for (File file : files) {
              String fp = file.getAbsolutePath();
              if (fp.indexOf(MODEM_MINIDUMP_PATTERN) != -1) {
                Log.d(TAG, "getModemMinidumpList ModemMinidump: " + fp);
                modemMinidumpList.add(file);
              }
        }
        return modemMinidumpList;
    }

    /**
     * Applies the cap of ten separately to modem logs and minidumps in the given directory. For
     * example, 13 modem log files exceed 10, so FileToolUtil.delCountFiles is asked to cut the
     * list to 10, and each file it returns is reported with cause 505 as filePath plus its name.
     */
    public void delLogbackMaxFile(String filePath) {
        ArrayList<File> modemLogList = getModemLogList(filePath);
        if (modemLogList.size() > DEL_MAX_MODEMLOG_FILE_NUM) {
            Log.e(TAG, "delLogbackMaxFile modem log files out of size: " + modemLogList.size());

            ArrayList<File> delFileList = FileToolUtil.delCountFiles(modemLogList, DEL_MAX_MODEMLOG_FILE_NUM);
            for (File delFile : delFileList) {
                String deleteFileName = filePath + '/' + delFile.getName();
                LogbackBroadcast.sendBroadCastCause(mContext, deleteFileName, MAX_DELETE_FAIL);
            }
        } else {
            Log.d(TAG, "delLogbackMaxFile modem log not need to delete, count: " + modemLogList.size());
        }

        ArrayList<File> modemMinidumpList = getModemMinidumpList(filePath);
        if (modemMinidumpList.size() > DEL_MAX_MODEMLOG_FILE_NUM) {
            Log.e(TAG, "delLogbackMaxFile modem minidump files out of size: " + modemMinidumpList.size());

            ArrayList<File> delFileList = FileToolUtil.delCountFiles(modemMinidumpList, DEL_MAX_MODEMLOG_FILE_NUM);
            for (File delFile : delFileList) {
                String deleteFileName = filePath + '/' + delFile.getName();
                LogbackBroadcast.sendBroadCastCause(mContext, deleteFileName, MAX_DELETE_FAIL);
            }
        } else {
            Log.d(TAG, "delLogbackMaxFile modem minidump not need to delete, count: " + modemMinidumpList.size());
        }
    }

    /**
     * True when FileToolUtil.isExistFile reports either staging directory; this gates the encrypt
     * pass in the receiver.
     */
    private boolean isExistOcloudFilePath() {
        if (FileToolUtil.isExistFile(OcloudDeUploadPath)) {
            Log.d(TAG, "OcloudDeUploadPath exist");
            return true;
        } else if (FileToolUtil.isExistFile(OcloudEnUploadPath)) {
            Log.d(TAG, "OcloudEnUploadPath exist");
            return true;
        }
        return false;
    }

    /**
     * Files whose name holds none of the three fragments are skipped without a broadcast. For
     * example, dirName /x and fileName a_NoMdLog.tar copy /x/a_NoMdLog.tar to
     * de_upload/a_NoMdLog.tar; a failed copy is reported with cause 503 and the source path.
     */
    public void olcLogCore(final String dirName, final String fileName) {
        if (fileName.indexOf(MODEM_LOG_PATTERN1) != -1 || fileName.indexOf(MODEM_LOG_PATTERN2) != -1 || fileName.indexOf(MODEM_MINIDUMP_PATTERN) != -1) {
            String srcFile = dirName + '/' + fileName;
            String detFile = OcloudDeUploadPath + '/' + fileName;
            Log.d(TAG, "OlcLogCore mFile: " + srcFile);
            Log.d(TAG, "OlcLogCore mFile: " + detFile);
            if (!FileToolUtil.copyFileTo(srcFile, detFile)) {
                Log.e(TAG, "copyFileTo fail");
                LogbackBroadcast.sendBroadCastCause(mContext, srcFile, OLC_FILE_COPY_FAIL);
            }
        }
    }

    //将未加密目录中的文件逐个加密到加密目录，成功后按属性决定是否删除原文件。
    public void enLogbackFile() {
        // listFiles returns null when de_upload is missing or unreadable, which ends the pass with
        // only a log line.
        File srcFile = new File(OcloudDeUploadPath);
        File[] files = srcFile.listFiles();
        if (files != null) {
            LogFileEncrypterUtil logFileEncrypter = new LogFileEncrypterUtil(mContext.getApplicationContext());
            for (File file : files) {
                  Log.d(TAG, "de path file name: " + file.getName());
                  String encrypterFile = FileToolUtil.makePath(OcloudDeUploadPath, file.getName());
                  // A file that fails stays in de_upload and is retried by the next encrypt pass;
                  // its failure broadcast carries only the bare name, not a full path.
                  if(logFileEncrypter.encodeLogFile(encrypterFile, OcloudEnUploadPath)) {
                     Log.d(TAG, "delete depath status: " + getDelDepathStaus());
                     // The property is read again here rather than reusing the logged value; with
                     // any nonzero setting the plaintext copy remains and is encrypted again on
                     // each later pass.
                     if (getDelDepathStaus() == DEL_DEPATH_OK) {
                          file.delete();
                     }
                     Log.d(TAG, "encodeLogFile sucess filename: " + file.getName());
                  } else {
                     Log.d(TAG, "encodeLogFile fail filename: " + file.getName());
                     LogbackBroadcast.sendBroadCastCause(mContext, file.getName(), EN_UTIL_FAIL);
                  }
            }
        } else {
            Log.d(TAG, "de path has no file");
        }
    }

    /**
     * Creates the root, both staging directories and each watched directory from the map; the map
     * must be non-null because its keys are iterated.
     */
    public void createLogbackPath(HashMap<String, String> fileMap) { //创建文件夹
        Log.d(TAG, "createLogbackPath ...");
        FileToolUtil.creatFilePath(StsLogbackPath);
        FileToolUtil.creatFilePath(OcloudDeUploadPath);
        FileToolUtil.creatFilePath(OcloudEnUploadPath);

        for (String key : fileMap.keySet()) {
            String filepath = fileMap.get(key);
            Log.d(TAG, "createLogbackPath filepath: " + filepath);
            FileToolUtil.creatFilePath(filepath);
        }
    }
}
