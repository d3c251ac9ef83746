package com.oplus.logback;

import android.content.Context;
import android.os.Handler;

/**
 * Watches the modem log directory named in the observer config.
 */
public class LogbackModemLogObserver extends LogbackDirObserver {
    /**
     * The context is not used.
     */
    public LogbackModemLogObserver(String path, Context context) {
        // The path comes from the observer config; watching begins with startWatching.
        super(path);
    }

    public void registerForModemLogObserver(Handler h, int what, Object obj) {
        addRegistrant(h, what, obj);
    }

    public void unregisterForModemLogObserver(Handler h) {
        removeRegistrant(h);
    }
}
