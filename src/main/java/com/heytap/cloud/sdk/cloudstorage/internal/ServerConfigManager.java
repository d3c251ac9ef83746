/*
 * Holds the process-wide server configuration (host, bucket, manufacturer, server version and app
 * public key) and fetches it from the config endpoint when needed. Callers use updateServerConfig
 * with a Handler. A cached, valid config is returned at once unless a refresh is forced. Otherwise
 * a request runs on the handler's thread, and failed requests are re-posted on the same handler
 * after a delay. Successful replies are parsed by the synchronized string overload, which saves
 * the values to shared preferences and only then replaces the cached config. Error replies
 * elsewhere in the SDK can also feed a new config in through the JSONObject overload.
 */
package com.heytap.cloud.sdk.cloudstorage.internal;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.heytap.cloud.sdk.cloudstorage.common.ErrorInfo;
import com.heytap.cloud.sdk.cloudstorage.common.OCloudSyncManager;
import com.heytap.cloud.sdk.cloudstorage.http.FileSyncModel;
import com.heytap.cloud.sdk.cloudstorage.http.HttpUrlProvider;
import com.heytap.cloud.sdk.cloudstorage.http.ResponseInfo;
import com.heytap.cloud.sdk.cloudstorage.utils.ApkInfoHelper;
import com.heytap.cloud.sdk.cloudstorage.utils.CloudStorageLogUtil;
import com.heytap.cloud.sdk.cloudstorage.utils.SharedPrefUtils;
import com.heytap.cloud.sdk.cloudstorage.utils.StringMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: manages the ServerConfig used by requests
 */
public class ServerConfigManager {
    private static final String TAG = "ServerConfigManager";

    /**
     * Delay between retries, 5000 ms.
     */
    private static final int retryDelayMs = 5 * 1000;

    /**
     * Null until the first config that passes isAvailable is parsed. Invalid replies never replace
     * it.
     */
    private ServerConfig mServerConfig;

    private ServerConfigManager() {

    }

    /**
     * The holder class is loaded on the first getInstance call, and the JVM initialises it once.
     * This gives a single lazily created instance without locking.
     */
    private static class SingletonHolder {
        private static ServerConfigManager instance = new ServerConfigManager();
    }

    public static ServerConfigManager getInstance() {
        return ServerConfigManager.SingletonHolder.instance;
    }

    public ServerConfig getServerConfig() {
        return mServerConfig;
    }

    /**
     * With a usable cache and force false, complete runs synchronously on the caller's thread.
     * Otherwise it runs later from the network callback, starting with retry count 0.
     */
    public void updateServerConfig(Handler handler, boolean force, IQueryHandler complete) {
        if (mServerConfig != null && mServerConfig.isAvailable() && !force) {
            complete.onSuccess(mServerConfig);
        } else {
            post(handler, 0, complete);
        }
    }

    /**
     * @param handler        handler
     * @param retry          retry count
     * @param completeHandler update complete
     * @description: request server config with app package name, sdk version & server version
     * @return: void
     */
    private void post(final Handler handler,
                      final int retry, final IQueryHandler completeHandler) {
        // The request body is rebuilt on every attempt, so a retry sends whatever server version
        // is stored at that moment.
        Runnable request = new Runnable() {
            @Override
            public void run() {
                JSONObject requestBodyJson = new JSONObject();

                try {
                    Context context = OCloudSyncManager.getInstance().getAppContext();

                    requestBodyJson.put("appId",
                            ApkInfoHelper.getPackageName(OCloudSyncManager.getInstance().getAppContext()));
                    requestBodyJson.put("sdkVersion", 
                            "1.1.9");
                    // The stored server version is sent so the server can compare it with its own.
                    // It is updated in preferences by each successful parse.
                    requestBodyJson.put("serverVersion", 
                            SharedPrefUtils.getServerVersion(context));
                } catch (JSONException e) {
                    CloudStorageLogUtil.e(TAG, "reqUploadHost JSONException " + e);

                    completeHandler.onFailure(new ErrorInfo(-201,
                            "create request body exception: " + e.getMessage()));
                    return;
                }

                ICompletionHandler completionHandler = new ICompletionHandler() {
                    @Override
                    public void complete(ResponseInfo info, byte[] response) {
                        try {
                            // A reply with no JSON body fails at once and is not retried.
                            if (info.mBody == null) {
                                completeHandler.onFailure(new ErrorInfo(-201, info));
                                return;
                            }
                            // optInt returns 0 when "code" is absent, so such a reply never counts
                            // as success even if the HTTP status is OK.
                            int code = info.mBody.optInt("code");
                            if (info.isOK() && code == 200) {
                                // On success parseServerConfig has already replaced mServerConfig,
                                // so the new config is what gets passed on.
                                ErrorInfo error = parseServerConfig(info.mBody);
                                //update server config
                                if (error == null) {
                                    completeHandler.onSuccess(mServerConfig);
                                } else {
                                    completeHandler.onFailure(error);
                                }
                            } else {
                                CloudStorageLogUtil.e(TAG, "updateServerConfig failure , " + info.toString());

                                // Traffic-limited, 403 and unknown-host replies fail without
                                // retry. Other failures are retried.
                                if (info.isUnderTrafficLimit()) {
                                    completeHandler.onFailure(new ErrorInfo(-201, info));
                                } else if (code == 403
                                        || retry >= 3) {
                                    completeHandler.onFailure(new ErrorInfo(-201, info));
                                } else {
                                    if (info.mStatusCode != ResponseInfo.UNKNOWN_HOST) {
                                        // The retry re-runs the whole post on the same handler,
                                        // rebuilding the body and URL.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                post(handler,
                                                        retry + 1,
                                                        completeHandler);
                                            }
                                        }, retryDelayMs);
                                    } else {
                                        completeHandler.onFailure(new ErrorInfo(-201, info));
                                    }
                                }
                            }

                        } catch (Exception e) {
                            CloudStorageLogUtil.e(TAG, "request server config failure,  " + e.toString());

                            completeHandler.onFailure(new ErrorInfo(-201,
                                    "request server config exception. " + e.getMessage()));
                        }
                    }
                };
                StringMap headers = new StringMap();
                String url = HttpUrlProvider.getInstance().getServerConfigUrl();
                // With no config URL nothing is sent and the caller fails immediately.
                if (TextUtils.isEmpty(url)) {
                    completeHandler.onFailure(new ErrorInfo(-201,
                            "server config url is empty"));
                    return;
                }
                FileSyncModel.postAsync(null, url, requestBodyJson, "application/json", headers, null, completionHandler, null);
            }
        };
        // Even the first attempt is queued on the handler, so body building and sending happen on
        // its thread, never inline.
        handler.post(request);
    }

    /**
     * Returns null on success and an ErrorInfo otherwise. The config arrives as a JSON string in
     * the body's "data" field.
     */
    private ErrorInfo parseServerConfig(JSONObject body) {
        if (body == null) {
            CloudStorageLogUtil.w(TAG, "parseServerConfig jsonObject is null.");
            return new ErrorInfo(-201, "response body is null");
        }
        String data = body.optString("data");
        if (TextUtils.isEmpty(data)) {
            CloudStorageLogUtil.w(TAG, "parseServerConfig data is null.");
            return new ErrorInfo(-201, "body data is null");
        }
        return updateServerConfig(data);
    }

    /**
     * Takes the "config" string out of a response body, such as a public-key-expired error, and
     * applies it. A null body or missing "config" is ignored silently, and any parse error is
     * dropped because the result is not returned.
     */
    public void updateServerConfig(JSONObject json) {
        if (json == null) {
            return;
        }
        String config = json.optString("config");

        if (!TextUtils.isEmpty(config)) {
            ServerConfigManager.getInstance()
                    .updateServerConfig(config);
        }
    }

    /**
     * @param config json
     * @return error info, null on success
     * @description: update serve config
     */
    public synchronized ErrorInfo updateServerConfig(String config) {
        try {
            JSONObject jsonObject = new JSONObject(config);
            ServerConfig serverConfig = new ServerConfig();
            serverConfig.host = jsonObject.optString("hostName");
            serverConfig.manufacturer = jsonObject.optInt("manufacturer");
            serverConfig.bucket = jsonObject.optString("bucket");
            serverConfig.serverVersion = jsonObject.optLong("serverVersion");
            serverConfig.appPublicKey = jsonObject.optString("appPk");

            if (serverConfig.isAvailable()) {
                CloudStorageLogUtil.i(TAG, "updateServerConfig,  " + serverConfig);
                // Bucket and public key are trimmed in preferences but kept as received in
                // mServerConfig.
                SharedPrefUtils.putServerVersion(OCloudSyncManager.getInstance().getAppContext(), serverConfig.serverVersion);
                SharedPrefUtils.putBucket(OCloudSyncManager.getInstance().getAppContext(), serverConfig.bucket.trim());
                SharedPrefUtils.putAppPublicKey(OCloudSyncManager.getInstance().getAppContext(), serverConfig.appPublicKey.trim());
                SharedPrefUtils.putManufacturer(OCloudSyncManager.getInstance().getAppContext(), serverConfig.manufacturer);
                // Published once its public key is stored, which the token request reads.
                mServerConfig = serverConfig;
                return null;
            } else {
                CloudStorageLogUtil.w(TAG, "updateServerConfig,  " + serverConfig);
                return new ErrorInfo(-201,
                        "serverVersion is illegal, " + serverConfig);
            }
        } catch (Exception e) {
            CloudStorageLogUtil.e(TAG, "parsers json failure, " + e.toString());

            return new ErrorInfo(-201,
                    "parse server config exception. " + e.getMessage());
        }
    }

    /**
     * Plain value holder filled by the parser. Fields are set only within this outer class.
     */
    public static class ServerConfig {
        private String host;
        private int manufacturer;
        private String bucket;
        private long serverVersion;
        private String appPublicKey;

        public ServerConfig() {

        }

        /**
         * This constructor leaves manufacturer at 0. isAvailable needs manufacturer > 0, so a
         * config built here is never considered usable.
         */
        public ServerConfig(String host, String bucket, String appPublicKey) {
            this.host = host;
            this.bucket = bucket;
            this.appPublicKey = appPublicKey;
        }

        public String getHost() {
            return host;
        }

        public int getManufacturer() {
            return manufacturer;
        }

        public String getBucket() {
            return bucket;
        }

        public long getServerVersion() {
            return serverVersion;
        }

        public String getAppPublicKey() {
            return appPublicKey;
        }

        /**
         * Usable means host, bucket and key are non-empty, manufacturer is positive and
         * serverVersion is not negative. For example, a reply with no "serverVersion" passes,
         * since optLong gives 0. A reply with no "manufacturer" fails, since optInt gives 0.
         */
        public boolean isAvailable() {
            return !TextUtils.isEmpty(host)
                    && !TextUtils.isEmpty(bucket)
                    && !TextUtils.isEmpty(appPublicKey)
                    && manufacturer > 0 && serverVersion >= 0;
        }

        @Override
        public String toString() {
            return "ServerConfig{" +
                    "host='" + host + '\'' +
                    ", manufacturer=" + manufacturer +
                    ", bucket='" + bucket + '\'' +
                    ", version=" + serverVersion +
                    ", key='" + appPublicKey + '\'' +
                    '}';
        }
    }
}
