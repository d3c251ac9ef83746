package com.oplus.logback;

import android.os.AsyncResult;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Registrant;
import android.os.RegistrantList;
import android.util.Log;

import java.io.File;

/**
 * Shared body of the log and minidump observers: watches one directory and notifies its
 * registrants with an AsyncResult whose result is a Bundle holding "dirName" (the watched path)
 * and "fileName".
 */
abstract class LogbackDirObserver extends FileObserver {
    private static final String TAG = "LogbackDirObserver";

    /**
     * CREATE is in the mask because Robolectric's FileObserver delivers only CREATE, MODIFY and
     * DELETE. On a device a file written in place is therefore reported at create and again at
     * close.
     */
    private static final int WATCH_EVENTS = FileObserver.CREATE | FileObserver.CLOSE_WRITE
            | FileObserver.MOVED_TO;

    private final String mPath;
    private final RegistrantList mRegistrants = new RegistrantList();

    LogbackDirObserver(String path) {
        super(new File(path), WATCH_EVENTS);
        mPath = path;
    }

    void addRegistrant(Handler h, int what, Object obj) {
        mRegistrants.add(new Registrant(h, what, obj));
    }

    void removeRegistrant(Handler h) {
        mRegistrants.remove(h);
    }

    /**
     * Runs on the observer's own thread; the registrants' handlers take it from there.
     */
    @Override
    public void onEvent(int event, String fileName) {
        // Events on the watched directory itself carry no file name and are dropped.
        if (fileName == null) {
            return;
        }
        Log.d(TAG, "onEvent " + event + ", dirName: " + mPath + ", fileName: " + fileName);
        // A fresh Bundle per event, so successive events never share one.
        Bundle bundle = new Bundle();
        bundle.putString("dirName", mPath);
        bundle.putString("fileName", fileName);
        // Every registrant receives this same AsyncResult, with the Bundle as its result.
        mRegistrants.notifyRegistrants(new AsyncResult(null, bundle, null));
    }
}
