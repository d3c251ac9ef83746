/*
 * Routes SDK log messages at five levels to a registered ILogCallback or, when none is set, to
 * android.util.Log, putting "OCloudSdk." in front of every tag. Verbose, debug and info output is
 * dropped unless setQeAssert, called directly or through initCloudStorageLogSwitch, has turned the
 * switch on. Warnings and errors are always emitted. All state is static, so the switch and the
 * hook apply process-wide.
 */
package com.heytap.cloud.sdk.cloudstorage.utils;

import android.util.Log;

import com.heytap.cloud.sdk.cloudstorage.common.ILogCallback;

public class CloudStorageLogUtil {
    private static final String HEAD_ROOT = "OCloudSdk.";

    /**
     * Readable through isQeAssert; setQeAssert keeps it equal to sVerbose.
     */
    private static boolean sQeAssert = false;

    /**
     * Gates only v, d and i.
     */
    private static boolean sVerbose = false;

    /**
     * When true, print puts the thread name in front of the message, as in "[main]upload ok".
     */
    private static boolean sDebugThread = false;

    private static final byte LOG_LEVEL_VERBOSE = 1;

    private static final byte LOG_LEVEL_DEBUG = 2;

    private static final byte LOG_LEVEL_INFO = 3;

    private static final byte LOG_LEVEL_WARN = 4;

    private static final byte LOG_LEVEL_ERROR = 5;

    /**
     * When non-null, messages at every level go to this hook instead of android.util.Log.
     */
    private static ILogCallback sLogHook;

    /**
     * 外部调用初始化日志打印开关
     */
    public static void initCloudStorageLogSwitch(boolean cloudStorageLogSwitch) {
        // Behaves the same as setQeAssert and turns verbose, debug and info output on or off
        // together.
        setQeAssert(cloudStorageLogSwitch);
    }

    public static void v(String tag, String msg) {
        if (sVerbose) {
            print(LOG_LEVEL_VERBOSE, HEAD_ROOT, tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (sVerbose) {
            print(LOG_LEVEL_DEBUG, HEAD_ROOT, tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (sVerbose) {
            print(LOG_LEVEL_INFO, HEAD_ROOT, tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        print(LOG_LEVEL_WARN, HEAD_ROOT, tag, msg);
    }

    public static void w(String tag, String msg, Throwable error) {
        // The throwable is appended through its toString, for example "read failed:
        // java.io.IOException: disk full".
        String errorMsg = msg + ": " + error;
        print(LOG_LEVEL_WARN, HEAD_ROOT, tag, errorMsg);
    }

    public static void e(String tag, String msg) {
        print(LOG_LEVEL_ERROR, HEAD_ROOT, tag, msg);
    }

    public static void e(String tag, String msg, Throwable error) {
        String errorMsg = msg + ": " + error;
        print(LOG_LEVEL_ERROR, HEAD_ROOT, tag, errorMsg);
    }

    private static void print(int level, String prefix, String tag, String msg) {
        // A tag of "Device" becomes "OCloudSdk.Device".
        String specialTag = prefix + tag;
        final String myMsg;
        if (sDebugThread) {
            myMsg = "[" + Thread.currentThread().getName() + "]" + msg;
        } else {
            myMsg = msg;
        }
        // The byte constants widen to int for the comparison; a level outside 1 to 5 prints
        // nothing.
        if (LOG_LEVEL_VERBOSE == level) {
            printV(specialTag, myMsg);
        } else if (LOG_LEVEL_DEBUG == level) {
            printD(specialTag, myMsg);
        } else if (LOG_LEVEL_INFO == level) {
            printI(specialTag, myMsg);
        } else if (LOG_LEVEL_WARN == level) {
            printW(specialTag, myMsg);
        } else if (LOG_LEVEL_ERROR == level) {
            printE(specialTag, myMsg);
        }
    }

    private static void printV(String tag, String msg) {
        if (null != sLogHook) {
            sLogHook.v(tag, msg);
        } else {
            Log.v(tag, msg);
        }
    }

    private static void printD(String tag, String msg) {
        if (null != sLogHook) {
            sLogHook.d(tag, msg);
        } else {
            Log.d(tag, msg);
        }
    }

    private static void printI(String tag, String msg) {
        if (null != sLogHook) {
            sLogHook.i(tag, msg);
        } else {
            Log.i(tag, msg);
        }
    }

    private static void printW(String tag, String msg) {
        if (null != sLogHook) {
            sLogHook.w(tag, msg);
        } else {
            Log.w(tag, msg);
        }
    }

    private static void printE(String tag, String msg) {
        if (null != sLogHook) {
            sLogHook.e(tag, msg);
        } else {
            Log.e(tag, msg);
        }
    }

    public static boolean isQeAssert() {
        return sQeAssert;
    }

    /**
     * 设置日志打印开关
     */
    public static void setQeAssert(boolean qeAssert) {
        sQeAssert = qeAssert;
        sVerbose = qeAssert;
    }

    /**
     * Passing null sends output back to android.util.Log.
     */
    public static void setLogHook(ILogCallback hook) {
        sLogHook = hook;
    }
}
