/*
 * Keeps one shared access token, together with the AES key it was requested under, and fetches a
 * new one from the server when callers report that theirs has expired. Callers read the cached
 * value with getTokenInfo and ask for a refresh with updateAccessToken. The public refresh is
 * synchronized: it checks whether the cache already holds a newer token, and otherwise hands off
 * to the private fetch. The fetch builds a JSON request body, posts it and answers through the
 * query handler. A successful response replaces the shared TokenInfo, while a response asking for
 * a key or server change updates the server config and retries once.
 */
package com.heytap.cloud.sdk.cloudstorage.internal;

import android.content.Context;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;

import com.heytap.cloud.sdk.cloudstorage.common.ErrorInfo;
import com.heytap.cloud.sdk.cloudstorage.common.OCloudSyncManager;
import com.heytap.cloud.sdk.cloudstorage.http.FileSyncModel;
import com.heytap.cloud.sdk.cloudstorage.http.HttpHeaders;
import com.heytap.cloud.sdk.cloudstorage.http.HttpUrlProvider;
import com.heytap.cloud.sdk.cloudstorage.http.ResponseInfo;
import com.heytap.cloud.sdk.cloudstorage.utils.AESUtil;
import com.heytap.cloud.sdk.cloudstorage.utils.ApkInfoHelper;
import com.heytap.cloud.sdk.cloudstorage.utils.CloudStorageLogUtil;
import com.heytap.cloud.sdk.cloudstorage.utils.NetworkUtil;
import com.heytap.cloud.sdk.cloudstorage.utils.StringMap;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class AccessTokenManager {

    private static final String TAG = "AccessTokenManager";
    /**
     * The holder class delays creating the instance until getInstance first touches it, and class
     * initialization makes that creation happen once.
     */
    private static class SingletonHolder {
        private static AccessTokenManager instance = new AccessTokenManager();
    }
    /**
     * Latest token from a successful fetch; it stays null until the first fetch succeeds.
     */
    private TokenInfo mTokenInfo;

    private AccessTokenManager() {
    }

    public static AccessTokenManager getInstance() {
        return AccessTokenManager.SingletonHolder.instance;
    }

    /**
     * Immutable pairing of a token with the AES key used to request it, stamped with its creation
     * time so that requests can judge its age.
     */
    public static class TokenInfo {
        private final String aesSecretKey;
        private final String accessToken;
        private final long timestamp;
        
        public TokenInfo(String aesKey, String token) {
            this.aesSecretKey = aesKey;
            this.accessToken = token;
            // Epoch milliseconds at creation; BaseUploadRequest compares this with its validity
            // period to decide whether to fetch again.
            this.timestamp = System.currentTimeMillis();
        }
        
        public String getAesSecretKey() {
            return aesSecretKey;
        }
        
        public String getAccessToken() {
            return accessToken;
        }
        
        public long getTimestamp() {
            return timestamp;
        }
    }
    
    public synchronized TokenInfo getTokenInfo() {
        return mTokenInfo;
    }

    /**
     * Skips the network when another caller has already replaced the token this caller saw expire.
     * Example: with "B" cached, a caller passing "A" gets the cached B at once, while a caller
     * passing "B" or an empty string starts a new fetch. An empty cache always fetches. The
     * handler runs while the instance lock is held.
     */
    public synchronized void updateAccessToken(final IAccessTokenQueryHandler queryHandler, String expireAccessToken) {
        String curAccessToken = "";
        if (mTokenInfo != null) {
            curAccessToken = mTokenInfo.accessToken;
        }

        if (CloudStorageLogUtil.isQeAssert()) {
            CloudStorageLogUtil.i(TAG, "reqAccessToken. expireAccessToken = " + expireAccessToken + ", curAccessToken = " + curAccessToken);
        }

        if (mTokenInfo != null &&
                !TextUtils.isEmpty(curAccessToken) && !TextUtils.isEmpty(expireAccessToken) && !curAccessToken.equals(expireAccessToken)) {
            queryHandler.onSuccess(mTokenInfo);
        } else {
            updateAccessToken(0, queryHandler);
        }
    }

    private void updateAccessToken(final int retried, final IAccessTokenQueryHandler queryHandler) {
        if (CloudStorageLogUtil.isQeAssert()) {
            CloudStorageLogUtil.i(TAG, "reqAccessToken start. expireAccessToken");
        }

        // Network work must stay off the main thread, so calling the fetch there throws instead of
        // posting.
        if (NetworkUtil.isMainThread()) {
            throw new NetworkOnMainThreadException();
        }

        // A new AES key is derived for each fetch. It is encrypted into authToken and later stored
        // with the returned token, so headers signed afterwards use the same key that was sent.
        final String aesSecretKey = AESUtil.getRawKey(AESUtil.getSecretKeyNeed().getBytes(StandardCharsets.UTF_8));
        Context context = OCloudSyncManager.getInstance().getAppContext();
        JSONObject requestBodyJson = new JSONObject();
        try {
            requestBodyJson.put("appId", ApkInfoHelper.getPackageName(context));
            requestBodyJson.put("sdkVersion", "1.1.9");
            requestBodyJson.put("authToken", AESUtil.getEncryptSessionKey(aesSecretKey));
            requestBodyJson.put("apiVersion", "v2");
        } catch (Exception e) {
            CloudStorageLogUtil.e(TAG, "reqAccessToken "+e);
            queryHandler.onFailure(new ErrorInfo(-202, "create request body exception: " + e.getMessage()));
            return;
        }

        ICompletionHandler completionHandler = new ICompletionHandler() {
            @Override
            public void complete(ResponseInfo info, byte[] response) {
                try {
                    // Without a parsed body there is nothing to inspect, so this fails at once.
                    if (info.mBody == null) {
                        CloudStorageLogUtil.w(TAG, "reqAccessToken() response =  "+info);
                        queryHandler.onFailure(new ErrorInfo(-202, info));
                        return;
                    } else {
                        CloudStorageLogUtil.i(TAG, "reqAccessToken() response =  "+info.mBody.toString());
                    }

                    int code = info.mBody.optInt("code");
                    // Both an OK response and a body code of 200 are required. An empty or
                    // unparsable accessToken inside data falls through to the failure at the end.
                    if (info.isOK() && code == 200) {
                        String accessToken = "";
                        try {
                            accessToken = new JSONObject(info.mBody.optString("data")).optString("accessToken");
                        } catch (Exception e) {
                            CloudStorageLogUtil.w(TAG, "parsers json failure, "+ e.toString());
                        }
                        CloudStorageLogUtil.v(TAG, "reqAccessToken accessToken empty : "+TextUtils.isEmpty(accessToken));
                        if (!TextUtils.isEmpty(accessToken)) {
                            mTokenInfo = new TokenInfo(aesSecretKey, accessToken);
                            queryHandler.onSuccess(mTokenInfo);
                            return;
                        }
                    } else if (info.publicKeyExpire() || info.needSwitchServerAndUpdateConfig()) {
                        // retried starts at 0, so the server config is refreshed and the fetch
                        // repeated at most once; a second such response ends in failure.
                        if (retried < 1) {
                            ServerConfigManager.getInstance().updateServerConfig(info.mBody);
                            updateAccessToken(retried + 1, queryHandler);
                            return;
                        }
                    }
                } catch (Exception e) {
                    // Exceptions while reading the response are logged and then fall through to
                    // the common failure report below.
                    CloudStorageLogUtil.e(TAG, "parsers status code failure,  "+ e.toString());
                }

                CloudStorageLogUtil.w(TAG, "reqAccessToken failed ,  "+ info);
                queryHandler.onFailure(new ErrorInfo(-202, info));
            }
        };

        StringMap headers = HttpHeaders.addCommonHeaders();
        FileSyncModel.post(null, HttpUrlProvider.getInstance().getAccessTokenUrl(), requestBodyJson, "application/json", headers, completionHandler, null);
    }
}
