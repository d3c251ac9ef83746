/*
 * Base for one upload task. run() makes sure a fresh access token is at hand, fetching one through
 * AccessTokenManager when needed, and then calls the subclass's execute(). Subclasses send data
 * through the postAsync helpers, which stamp each request with common signed headers built from
 * the current token and server config. Results go through onComplete, which maps the response to a
 * status code for the completion callback. cancel and pause set volatile flags; the network layer
 * polls them through mCancellationHandler, and CheckAllUploadStatus turns them into completion
 * results.
 */
package com.heytap.cloud.sdk.cloudstorage.internal;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.heytap.cloud.sdk.cloudstorage.common.ErrorInfo;
import com.heytap.cloud.sdk.cloudstorage.common.ICheckUploadStatus;
import com.heytap.cloud.sdk.cloudstorage.common.ICompleteCallback;
import com.heytap.cloud.sdk.cloudstorage.common.IProgressCallback;
import com.heytap.cloud.sdk.cloudstorage.common.OCUploadOption;
import com.heytap.cloud.sdk.cloudstorage.common.OCloudSyncManager;
import com.heytap.cloud.sdk.cloudstorage.http.FileSyncModel;
import com.heytap.cloud.sdk.cloudstorage.http.ResponseInfo;
import com.heytap.cloud.sdk.cloudstorage.utils.ApkInfoHelper;
import com.heytap.cloud.sdk.cloudstorage.utils.CloudDeviceInfo;
import com.heytap.cloud.sdk.cloudstorage.utils.CloudStorageLogUtil;
import com.heytap.cloud.sdk.cloudstorage.utils.MD5Utils;
import com.heytap.cloud.sdk.cloudstorage.utils.MobileHelper;
import com.heytap.cloud.sdk.cloudstorage.utils.StringMap;
import com.heytap.cloud.sdk.cloudstorage.utils.UrlSafeBase64;

import java.io.File;

import org.json.JSONObject;

public abstract class BaseUploadRequest implements Runnable {

    private final static String TAG = "BaseUploadRequest";
    private ServerConfigManager.ServerConfig mServerConfig;
    /**
     * Snapshot of the manager's token taken at construction; updateTokenInfo replaces it after a
     * refresh.
     */
    private AccessTokenManager.TokenInfo mTokenInfo;
    private OCUploadOption mOption;
    protected File mF;
    protected int mPriority;
    protected String mFilePath;
    protected Context mContext;
    protected Handler mHandler;
    protected ICancellationHandler mCancellationHandler;
    /**
     * volatile so that a cancel or pause issued from another thread is seen by the uploading
     * thread.
     */
    private volatile boolean mIsCancel;
    private volatile boolean mIsPause;
    private ICompleteCallback mCompleteCallback;
    private IProgressCallback mProgressCallback;
    private ICheckUploadStatus mCheckUploadStatus;
    /**
     * Passed to every post and carries the file path; FileSyncModel.cancel uses it to stop this
     * request's transfers.
     */
    protected FileSyncModel.ResponseTag mResponseTag;

    /**
     * The token lifetime is 1,790 s in release builds and 110 s otherwise, counted from the
     * TokenInfo timestamp.
     */
    private final long RELEASE_ACCESS_TOKEN_VALIDITY_PERIOD = 1790 * 1000;
    private final long DEBUG_ACCESS_TOKEN_VALIDITY_PERIOD = 110 * 1000;

    public BaseUploadRequest(Handler handler, OCUploadOption option, Context context,
                             ServerConfigManager.ServerConfig serverConfig, ICompleteCallback internalCompleteCallback) {
        mHandler = handler;
        mOption = option;
        mPriority = option.getPriority();
        mFilePath = option.getFilePath();
        mProgressCallback = option.getProgressCallback();
        mCheckUploadStatus = option.getCheckUploadStatus();
        mCompleteCallback = internalCompleteCallback;
        mContext = context;
        mServerConfig = serverConfig;
        mTokenInfo = AccessTokenManager.getInstance().getTokenInfo();
        mResponseTag = new FileSyncModel.ResponseTag();
        mResponseTag.mFilePath = mFilePath;
        mF = new File(mFilePath);

        // Lets the HTTP layer poll the pause and cancel flags of this request.
        mCancellationHandler = new ICancellationHandler() {
            @Override
            public boolean isPaused() {
                return BaseUploadRequest.this.isPaused();
            }

            @Override
            public boolean isCancelled() {
                return BaseUploadRequest.this.isCancelled();
            }
        };
    }

    protected BaseUploadRequest getBaseRequest() {
        return this;
    }

    /**
     * Plain concatenation, so node must end where url begins: node "a/" and url "b" give "a/b".
     */
    protected String getUrl(String node, String url)  {
        return node + url;
    }

    public OCUploadOption getOption() {
        return mOption;
    }

    @Override
    public void run() {
        // A token is reused only if it is non-empty and younger than the period. Example in
        // release: a token stamped at 1,000,000 ms and checked at 2,800,000 ms is 1,800,000 ms
        // old, which is at least 1,790,000, so a new one is requested.
        long curTimestamp = System.currentTimeMillis();
        long accessTokenValidityPeriod = RELEASE_ACCESS_TOKEN_VALIDITY_PERIOD;
        if (!OCloudSyncManager.getInstance().isRelease()) {
            accessTokenValidityPeriod = DEBUG_ACCESS_TOKEN_VALIDITY_PERIOD;
        }
        
        boolean needGetAccessTokenAgain = false;
        if (mTokenInfo == null) {
            needGetAccessTokenAgain = true;
        } else {
            CloudStorageLogUtil.i(TAG, "lastAccessTokenTimestamp = "+mTokenInfo.getTimestamp());
            needGetAccessTokenAgain = (curTimestamp - mTokenInfo.getTimestamp()) >= accessTokenValidityPeriod;
        }
        
        if (CloudStorageLogUtil.isQeAssert()) {
            CloudStorageLogUtil.i(TAG, "curTimestamp = "+curTimestamp+", needGetAccessTokenAgain = "+needGetAccessTokenAgain+", accessTokenValidityPeriod = "+accessTokenValidityPeriod);
            OCloudSyncManager.getInstance().onCommon("key_error_msg", "needGetAccessTokenAgain = "+needGetAccessTokenAgain+", accessTokenValidityPeriod = "+accessTokenValidityPeriod+
                    ", filePath = "+mFilePath+", size="+mF.length());
        }

        if (!TextUtils.isEmpty(getAccessToken()) && !needGetAccessTokenAgain) {
            execute();
        } else {
            if (CloudStorageLogUtil.isQeAssert()) {
                CloudStorageLogUtil.i(TAG, "(TextUtils.isEmpty(mAccessToken) || needGetAccessTokenAgain) = true");
                OCloudSyncManager.getInstance().onCommon("key_error_msg", "(TextUtils.isEmpty(mAccessToken) || needGetAccessTokenAgain) = true, filePath = "+mFilePath);
            }
            IAccessTokenQueryHandler queryHandler = new IAccessTokenQueryHandler() {
                @Override
                public void onSuccess(AccessTokenManager.TokenInfo tokenInfo) {
                    updateTokenInfo(tokenInfo);
                    execute();
                }
    
                @Override
                public void onFailure(ResponseInfo info) {
                    onComplete(info);
                }
            };
            // The current token is passed as the expired one, so if another request has already
            // refreshed the shared token, the manager returns that one instead of fetching. A
            // failure completes the upload with the error response.
            AccessTokenManager.getInstance().updateAccessToken(queryHandler, getAccessToken());
        }
    }

    protected abstract void execute();

    protected void updateTokenInfo(AccessTokenManager.TokenInfo tokenInfo) {
        mTokenInfo = tokenInfo;
    }

    protected void updateServerConfig(ServerConfigManager.ServerConfig config) {
        mServerConfig = config;
    }

    /**
     * This JSON variant is always sent as octet-stream; the next overload lets the caller choose
     * the type. Both add the common headers first.
     */
    protected void postAsync(String url, StringMap headers, JSONObject jsonObject,
                             IProgressHandler progressHandler, ICompletionHandler completeHandler) {
        addCommonHeaders(headers);
        FileSyncModel.postAsync(mResponseTag, url, jsonObject, "application/octet-stream", headers, progressHandler, completeHandler, mCancellationHandler);
    }

    protected void postAsync(String url, StringMap headers, String mimeType, JSONObject bodyJson,
                             IProgressHandler progressHandler, ICompletionHandler completeHandler) {
        addCommonHeaders(headers);
        FileSyncModel.postAsync(mResponseTag, url, bodyJson, mimeType, headers, progressHandler, completeHandler, mCancellationHandler);
    }

    protected void postAsync(String url, StringMap headers, byte[] data,
                             IProgressHandler progressHandler, ICompletionHandler completeHandler) {
        // A null array is posted with size 0.
        postAsync(url, headers, data, data == null ? 0 : data.length, progressHandler, completeHandler);
    }

    protected void postAsync(String url, StringMap headers, byte[] data, int size,
                             IProgressHandler progressHandler, ICompletionHandler completeHandler) {
        addCommonHeaders(headers);
        FileSyncModel.postAsync(mResponseTag, url, data, size, "application/octet-stream", headers, progressHandler, completeHandler, mCancellationHandler);
    }

    /**
     * Fills the caller's map in place with timestamp, device, app, bucket, file name and token
     * headers; the file path is sent as URL-safe Base64. OCLOUD-SIGN is the MD5 of key + token +
     * bucket + raw path + device id + version code + key, so the signature changes whenever any of
     * these values changes. Without a token, both the key and the token are empty strings.
     */
    protected void addCommonHeaders(StringMap map) {
        long ts = System.currentTimeMillis();
        map.put("TimeStamp", String.valueOf(ts));

        String imei = CloudDeviceInfo.getDeviceId();
        map.put("OCLOUD-IMEI", imei);
        map.put("OCLOUD-MODEL", MobileHelper.getSystemModel());
        int clientVerNum = ApkInfoHelper.getVersionCode(mContext);
        map.put("OCLOUD-VERSION", clientVerNum);
        map.put("OCLOUD-SDK-VERSION", "1.1.9");
        map.put("OCLOUD-APPID", ApkInfoHelper.getPackageName(mContext));
        map.put("OCLOUD-BUCKET", getBucket());
        String encodedFilePath = UrlSafeBase64.encodeToString(mFilePath);
        map.put("OCLOUD-FILENAME", encodedFilePath);
        map.put("OCLOUD-ACCESSTOKEN", getAccessToken());

        String key = getAesSecretKey();
        String signContent = key + getAccessToken() + getBucket() + mFilePath + imei + clientVerNum + key;
        map.put("OCLOUD-SIGN", MD5Utils.calcMd5(signContent));
    }

    /**
     * Status codes passed to the callback are 1 when the response is OK, 3 when deleted, 4 when
     * paused and 2 for anything else. Deleted and paused also cancel in-flight transfers by tag.
     * Without a completion callback nothing happens.
     */
    protected void onComplete(ResponseInfo info) {
        if (mCompleteCallback != null) {
            if (CloudStorageLogUtil.isQeAssert()) {
                CloudStorageLogUtil.d(TAG, "onComplete = "+mFilePath+", resultCode = "+info.mStatusCode+", info"+info);
            }

            if (info.isOK()) {
                mCompleteCallback.onComplete(mOption, 1, info.mError, info);
            } else if (info.isDeleted()) {
                mCompleteCallback.onComplete(mOption, 3, info.mError, info);
                FileSyncModel.cancel(mResponseTag);
            } else if (info.isPaused()) {
                mCompleteCallback.onComplete(mOption, 4, info.mError, info);
                FileSyncModel.cancel(mResponseTag);
            } else {
                mCompleteCallback.onComplete(mOption, 2, info.mError, info);
            }
        }
    }

    protected void onProgress(double percent) {
        if (mProgressCallback != null) {
            mProgressCallback.onProgress(mFilePath, percent);
        }
    }

    /**
     * Needs the server config given to the constructor or to updateServerConfig.
     */
    protected String getBucket() {
        return mServerConfig.getBucket();
    }

    protected String getHost() {
        return mServerConfig.getHost();
    }

    protected String getPublicKey() {
        return mServerConfig.getAppPublicKey();
    }
    
    protected String getAesSecretKey() {
        if (mTokenInfo == null) {
            return "";
        } else {
            return mTokenInfo.getAesSecretKey();
        }
    }

    protected String getAccessToken() {
        if (mTokenInfo == null) {
            return "";
        }
        return mTokenInfo.getAccessToken();
    }

    public int getPriority() {
        return mPriority;
    }

    public String getFilePath() {
        return mFilePath;
    }
    
    public void cancel() {
        mIsCancel = true;
    }
    
    public void pause() {
        mIsPause = true;
    }

    public boolean isPaused() {
        return mIsPause;
    }

    public boolean isCancelled() {
        return mIsCancel;
    }

    /**
     * A missing status checker counts as false, so the upload then completes with error -228.
     */
    private boolean checkUploadStatus() {
        boolean bStatus = false;
        if (mCheckUploadStatus != null) {
            bStatus = mCheckUploadStatus.onCheckUploadStatus();
        }
        if (!bStatus) {
            onComplete(new ErrorInfo(-228, "Check upload status: false"));
        }
        return bStatus;
    }
    
    private boolean checkPause() {
        if (isPaused()) {
            onComplete(ResponseInfo.paused());
            return true;
        }
        return false;
    }

    private boolean checkCancel() {
        if (isCancelled()) {
            onComplete(ResponseInfo.deleted());
            return true;
        }
        return false;
    }

    /**
     * Checks run in the order pause, cancel, external status. The first one that stops the upload
     * also reports completion, so a caller only needs to return on false. A request that is both
     * paused and cancelled reports paused.
     */
    protected Boolean CheckAllUploadStatus() {
        if (checkPause()) {
            return false;
        } else if (checkCancel()) {
            return false;
        } else if (!checkUploadStatus()) {
            return false;
        } else {
            return true;
        }
    }
}
