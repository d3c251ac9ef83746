/*
 * Deletes one expired file from the server's cache by posting its key as JSON, signed with headers
 * built from the local path, the AES key and an access token. The completion callback decides the
 * outcome. On success it reports onSuccess. If the access token or public key has expired, it
 * refreshes the token (and the server config when the key expired) and calls
 * deleteServerExpiredFile again with the retry count raised. Any other error is reported to the
 * caller's DeleteCacheHandler.
 */
package com.heytap.cloud.sdk.cloudstorage.internal;

import android.content.Context;
import android.text.TextUtils;

import com.heytap.cloud.sdk.cloudstorage.common.ErrorInfo;
import com.heytap.cloud.sdk.cloudstorage.common.OCloudSyncManager;
import com.heytap.cloud.sdk.cloudstorage.http.FileSyncModel;
import com.heytap.cloud.sdk.cloudstorage.http.HttpUrlProvider;
import com.heytap.cloud.sdk.cloudstorage.http.ResponseInfo;
import com.heytap.cloud.sdk.cloudstorage.utils.ApkInfoHelper;
import com.heytap.cloud.sdk.cloudstorage.utils.CloudDeviceInfo;
import com.heytap.cloud.sdk.cloudstorage.utils.CloudStorageLogUtil;
import com.heytap.cloud.sdk.cloudstorage.utils.MD5Utils;
import com.heytap.cloud.sdk.cloudstorage.utils.MobileHelper;
import com.heytap.cloud.sdk.cloudstorage.utils.SharedPrefUtils;
import com.heytap.cloud.sdk.cloudstorage.utils.StringMap;
import com.heytap.cloud.sdk.cloudstorage.utils.UrlSafeBase64;

import org.json.JSONObject;

/**
 * @Description: 通过该接口删除server缓存的过期文件
 */
public class ServerCacheManager {
    private static final String TAG = "ServerCacheManager";

    /**
     * retried is 0 on the first call and rises by one on each token-refresh round. fileLocalPath
     * and aesSecretKey are carried unchanged into every retry so the signature is rebuilt the same
     * way with the new token.
     */
    public static void deleteServerExpiredFile(final String fileKey,
                                               final String fileLocalPath,
                                               final String aesSecretKey,
                                               String accessToken,
                                               final int retried,
                                               final DeleteCacheHandler completeHandler) {
        // The request body holds only the file key, as {"key": fileKey}.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("key", fileKey);
        } catch (Exception e) {
            CloudStorageLogUtil.e(TAG, "deleteServerExpiredFile error = " + e);
            // A failure while building the body is reported at once with code -204, and no request
            // is sent.
            completeHandler.onFailure(new ErrorInfo(-204, "delete server expired file error"));
            return;
        }

        ICompletionHandler completionHandler = new ICompletionHandler() {
            @Override
            public void complete(ResponseInfo info, byte[] response) {

                try {
                    if (info.isOK()) {
                        completeHandler.onSuccess();
                    } else {
                        // Retries are allowed only while retried is 0, 1 or 2. For example, a call
                        // that starts at 0 and keeps getting token-expiry replies sends the
                        // request at 0, 1, 2 and 3. The fourth expiry then falls to the else
                        // branch and is reported as a failure, so at most four requests go out.
                        if ((info.accessTokenExpire() || info.publicKeyExpire()) && retried < 3) {
                            IAccessTokenQueryHandler queryHandler = new IAccessTokenQueryHandler() {
                                @Override
                                public void onSuccess(AccessTokenManager.TokenInfo value) {
                                    deleteServerExpiredFile(fileKey, fileLocalPath, aesSecretKey,
                                            value.getAccessToken(), retried + 1, completeHandler);
                                }

                                @Override
                                public void onFailure(ResponseInfo error) {
                                    completeHandler.onFailure(error);
                                }
                            };
                            // On public-key expiry the config carried in the error body is stored
                            // first, so the token refresh that follows can use it.
                            if (info.publicKeyExpire()) {
                                ServerConfigManager.getInstance().updateServerConfig(info.mBody);
                            }
                            // The refreshed token reaches the retry only through
                            // queryHandler.onSuccess. A refresh failure ends the whole delete with
                            // that error.
                            AccessTokenManager.getInstance().updateAccessToken(queryHandler, "");
                        } else {
                            // "data" is a string holding JSON text. failError inside it is only
                            // logged; the caller still receives the original ResponseInfo.
                            if (info.mBody != null) {
                                String data = info.mBody.optString("data");
                                if (!TextUtils.isEmpty(data)) {
                                    JSONObject jsonObject = new JSONObject(data);
                                    String error = jsonObject.optString("failError");
                                    CloudStorageLogUtil.e(TAG, "delete server expired file failure, error = " + error);
                                }
                            }
                            completeHandler.onFailure(info);
                        }
                    }

                } catch (Exception e) {
                    // An exception here, such as data that is not valid JSON, still ends in
                    // onFailure with the original info, so the caller is always answered.
                    CloudStorageLogUtil.e(TAG, "parsers status code failure,  " + e.toString());

                    completeHandler.onFailure(info);
                }
            }

        };

        StringMap headers = addCommonHeaders(fileLocalPath, aesSecretKey, accessToken);

        FileSyncModel.postAsync(null, HttpUrlProvider.getInstance().getDeleteInvalidFileUrl(),
                jsonObject, "application/json", headers, null, completionHandler, null);

    }

    /**
     * Builds the header set used for signing. The timestamp, device id, model, app version code,
     * package name and bucket are read fresh on each call. The file path is sent URL-safe
     * Base64-encoded.
     */
    private static StringMap addCommonHeaders(String file, String aesSecretKey, String accessToken) {
        StringMap header = new StringMap();
        Context context = OCloudSyncManager.getInstance().getAppContext();
        header.put("TimeStamp", String.valueOf(System.currentTimeMillis()));
        String imei = CloudDeviceInfo.getDeviceId();
        header.put("OCLOUD-IMEI", imei);
        header.put("OCLOUD-MODEL", MobileHelper.getSystemModel());
        int version = ApkInfoHelper.getVersionCode(context);
        header.put("OCLOUD-VERSION", version);
        header.put("OCLOUD-SDK-VERSION", "1.1.9");

        header.put("OCLOUD-APPID", ApkInfoHelper.getPackageName(context));
        header.put("OCLOUD-FILENAME", UrlSafeBase64.encodeToString(file));

        String bucket = SharedPrefUtils.getBucket(context);
        header.put("OCLOUD-BUCKET", bucket);
        header.put("OCLOUD-ACCESSTOKEN", accessToken);

        // The signature is the MD5 of one concatenated string: AES key, token, bucket, raw file
        // path, device id, version code, then the AES key again. Changing the order or any part
        // changes the digest. The raw path is used here, not the Base64 form sent in
        // OCLOUD-FILENAME.
        String sign = MD5Utils.calcMd5(aesSecretKey + accessToken + bucket + file + imei + version + aesSecretKey);
        header.put("OCLOUD-SIGN", sign);
        return header;
    }

    /**
     * Exactly one of these methods is called per delete. Failures carry either the server's
     * ResponseInfo or a local ErrorInfo.
     */
    public interface DeleteCacheHandler {
        void onSuccess();

        void onFailure(ResponseInfo error);
    }
}
