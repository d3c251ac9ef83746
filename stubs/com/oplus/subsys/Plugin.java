// Stands in for the host app's plug-in interface; the host app loads plugins through it.
package com.oplus.subsys;

import android.content.Context;

/**
 * The host calls onLoad once, then getInterface to reach what the plugin offers.
 */
public interface Plugin {
    void onLoad(Context context);

    Object[] getInterface();
}
