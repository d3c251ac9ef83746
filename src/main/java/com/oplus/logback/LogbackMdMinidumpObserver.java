package com.oplus.logback;

import android.content.Context;
import android.os.Handler;

/**
 * Watches one modem minidump directory; the QC and MTK directories each get their own instance.
 * Both register methods add to the same list, so each instance is meant for one of the two.
 */
public class LogbackMdMinidumpObserver extends LogbackDirObserver {
    /**
     * The context is not used.
     */
    public LogbackMdMinidumpObserver(String path, Context context) {
        // Nothing is reported until startWatching is called.
        super(path);
    }

    public void registerForQcMdMinidumpObserver(Handler h, int what, Object obj) {
        addRegistrant(h, what, obj);
    }

    /**
     * Either unregister method removes the handler, whichever register call added it.
     */
    public void unregisterForQcMdMinidumpObserver(Handler h) {
        removeRegistrant(h);
    }

    public void registerForMtkMdMinidumpObserver(Handler h, int what, Object obj) {
        addRegistrant(h, what, obj);
    }

    public void unregisterForMtkMdMinidumpObserver(Handler h) {
        removeRegistrant(h);
    }
}
