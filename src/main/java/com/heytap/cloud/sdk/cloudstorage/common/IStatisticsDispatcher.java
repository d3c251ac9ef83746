package com.heytap.cloud.sdk.cloudstorage.common;

import android.content.Context;

import java.util.Map;

/**
 * Receives the SDK's statistics events, such as upload errors.
 */
public interface IStatisticsDispatcher {
    /**
     * key names the event, and values holds its fields as strings.
     */
    void onCommon(Context context, String key, Map<String, String> values);
}
