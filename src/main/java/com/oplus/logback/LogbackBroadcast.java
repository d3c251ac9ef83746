/*
 * Builds and sends one permission-guarded broadcast describing a log file event: either a deletion
 * or failure cause, or the result of an Ocloud upload step. Each public sender first writes the
 * static fields, clearing the ones that do not apply to its kind of event, and then calls
 * sendBroadCastToNhs, which copies all five fields into string extras.
 */
package com.oplus.logback;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LogbackBroadcast {
    private static final String TAG = "LogbackBroadCast";

    /**
     * Static state shared by both senders; sendBroadCastToNhs sends whatever the most recent
     * sender stored, so calling it directly repeats the last event.
     */
    private static String mFileName = "";
    private static String mCauseIndex = "";
    private static String mOcloudResult = "";
    private static String mOcloudMessage = "";
    private static String mOcloudPro = "";
    private static final String ACTION_LOGBACK_UEVENT = "oplus.intent.action.LOGBACK_UEVENT_ACTION";
    private static final String EVENT_FILENAME = "fileName";
    private static final String EVENT_CAUSEID = "causeId";
    private static final String EVENT_OCLOUD_RESULTCODE = "ocloudResultCode";
    private static final String EVENT_OCLOUD_MESSAGE = "ocloudMessage";
    private static final String EVENT_OCLOUD_PRO = "ocloudPro";
    public static final String NEC_BROADCAST_PERMISSION = "oplus.permission.OPLUS_COMPONENT_SAFE";

    public static void sendBroadCastCause(Context mContext, String mFile, int deleteCause) {
        Log.d(TAG, "sendBroadCastCause mFileName: " + mFile);
        Log.d(TAG, "sendBroadCastCause mCauseIndex: " + deleteCause);

        // Clearing the Ocloud fields keeps values left by an earlier sendBroadCastOcloud out of a
        // cause event; e.g. cause 503 goes out with ocloudResultCode set to an empty string.
        mOcloudResult = "";
        mOcloudMessage = "";
        mOcloudPro = "";
        mFileName = mFile;
        mCauseIndex = String.valueOf(deleteCause);

        sendBroadCastToNhs(mContext);
    }

    public static void sendBroadCastOcloud(Context mContext, String mFile, int retCode, String msg, double pro) {
        Log.d(TAG, "broadcastLogbackEvent mFileName: " + mFile);
        Log.d(TAG, "broadcastLogbackEvent mOcloudResult: " + retCode);
        Log.d(TAG, "broadcastLogbackEvent mOcloudMessage: " + msg);
        Log.d(TAG, "broadcastLogbackEvent mOcloudPro: " + String.valueOf(pro));

        mCauseIndex = "";
        mFileName = mFile;
        mOcloudResult = String.valueOf(retCode);
        mOcloudMessage = msg;
        // The progress double is sent as its String.valueOf text, so 0.5 becomes "0.5".
        mOcloudPro = String.valueOf(pro);

        sendBroadCastToNhs(mContext);
    }

    public static void sendBroadCastToNhs(Context mContext) {
        Intent intent = new Intent(ACTION_LOGBACK_UEVENT);
        intent.putExtra(EVENT_FILENAME, mFileName);
        intent.putExtra(EVENT_CAUSEID, mCauseIndex);
        intent.putExtra(EVENT_OCLOUD_RESULTCODE, mOcloudResult);
        intent.putExtra(EVENT_OCLOUD_MESSAGE, mOcloudMessage);
        intent.putExtra(EVENT_OCLOUD_PRO, mOcloudPro);
        // Receivers must hold the named permission to get this intent.
        intent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
        mContext.sendBroadcast(intent, NEC_BROADCAST_PERMISSION);
    }
}
