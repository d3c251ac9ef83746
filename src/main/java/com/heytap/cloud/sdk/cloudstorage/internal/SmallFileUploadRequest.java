/*
 * Uploads one small file in a single POST to the host's small-file path. The file is AES-encrypted
 * with its CRC32 in a header, and progress is capped below 100% until the server accepts it. A
 * failed first attempt is classified. Network loss with no connectivity and non-retryable errors
 * end the upload with -221. Token or public-key expiry, or a broken connection, refreshes the
 * token and re-encrypts. A server-switch reply forces a config refresh and resends to the new
 * host. Any other retryable error resends the same bytes. Each path allows only one retry, whose
 * result is final.
 */
package com.heytap.cloud.sdk.cloudstorage.internal;

import android.content.Context;
import android.os.Handler;

import com.heytap.cloud.sdk.cloudstorage.common.ErrorInfo;
import com.heytap.cloud.sdk.cloudstorage.common.ICompleteCallback;
import com.heytap.cloud.sdk.cloudstorage.common.OCUploadOption;
import com.heytap.cloud.sdk.cloudstorage.http.AndroidNetwork;
import com.heytap.cloud.sdk.cloudstorage.http.ResponseInfo;
import com.heytap.cloud.sdk.cloudstorage.utils.AESUtil;
import com.heytap.cloud.sdk.cloudstorage.utils.CloudStorageLogUtil;
import com.heytap.cloud.sdk.cloudstorage.utils.Crc32;
import com.heytap.cloud.sdk.cloudstorage.utils.StringMap;

/**
 * Base-class state such as mF, mHandler, the access token and the AES key is read and updated
 * through inherited members.
 */
public class SmallFileUploadRequest extends BaseUploadRequest {

    private static final String TAG = "SmallFileUploadRequest";

    /**
     * Appended to the current host by getUrl to form the upload URL.
     */
    private static final String OCLOUD_URL_SMALL_FILE_UPLOAD = "/logservice/v1/small_file_upload";

    public SmallFileUploadRequest(Handler handler, OCUploadOption uploadOption,
                                  ServerConfigManager.ServerConfig serverConfig, Context context, ICompleteCallback completeCallback) {
        super(handler, uploadOption, context, serverConfig, completeCallback);
    }

    @Override
    protected void execute() {
        post();
    }

    /**
     * Encryption runs before any network call. If it fails, getEncryptBody has already reported
     * the error and post simply returns.
     */
    private void post() {
        if (!CheckAllUploadStatus()) {
            return;
        }

        final String filePath = mF.getAbsolutePath();

        // Built once from the host at this moment. The token and plain retries reuse it, and only
        // the server-switch path rebuilds it.
        final String url = getUrl(getHost(), OCLOUD_URL_SMALL_FILE_UPLOAD);

        // Shared by the first attempt and every retry. getEncryptBody overwrites its CRC32 entry
        // whenever it re-encrypts.
        final StringMap headers = new StringMap();
        final byte[] content = getEncryptBody(headers);
        if (content == null) {
            return;
        }
        IProgressHandler progressHandler = new IProgressHandler() {

            @Override
            public void onProgress(long progress, long totals) {
                // The fraction is capped at 0.99 so only a success reports completion. For
                // example, 500 of 1000 bytes gives 0.5, and 1000 of 1000 gives 0.99 until
                // onProgress(1.0) runs after the server replies OK.
                double percent = (double) progress / totals;
                if (percent > 0.99) {
                    percent = 0.99;
                }
                getBaseRequest().onProgress(percent);
            }

        };

        ICompletionHandler completeHandler = new ICompletionHandler() {
            @Override
            public void complete(ResponseInfo info, byte[] response) {
                // A broken network with no connectivity ends the upload with -221 and no retry,
                // since resending could not succeed.
                if (info.isNetworkBroken() && !AndroidNetwork.isNetWorkReady()) {
                    onComplete(new ErrorInfo(-221, info));
                } else {
                    if (info.isOK()) {
                        onProgress(1.0);
                        onComplete(info);
                    } else if (info.needRetry()) {
                        CloudStorageLogUtil.i(TAG, "FormUploader info.needRetry() : "
                                + info.mStatusCode + ", mError = " + info.mError + ", filePath = " + filePath);
                        // Used for the single retry. It reports whatever the retry returns and
                        // never retries again.
                        final ICompletionHandler retriedComplete = new ICompletionHandler() {
                            @Override
                            public void complete(ResponseInfo info, byte[] response) {
                                if (info.isOK()) {
                                    onProgress(1.0);
                                }
                                onComplete(info);
                            }
                        };

                        // Token expiry, public-key expiry and a broken connection all take the
                        // token-refresh path.
                        if (info.accessTokenExpire() || info.publicKeyExpire() || info.isConnectionBroken()) {
                            IAccessTokenQueryHandler queryHandler = new IAccessTokenQueryHandler() {
                                @Override
                                public void onSuccess(AccessTokenManager.TokenInfo value) {
                                    updateTokenInfo(value);
                                    // The body is re-encrypted after updateTokenInfo with the key
                                    // getAesSecretKey then returns, and the CRC32 header is
                                    // rewritten to match the new bytes.
                                    byte[] bs = getEncryptBody(headers);
                                    if (bs == null) {
                                        return;
                                    }
                                    postAsync(url, headers, bs, progressHandler, retriedComplete);
                                }

                                @Override
                                public void onFailure(ResponseInfo error) {
                                    onComplete(error);
                                }
                            };
                            // On public-key expiry the config in the error body is stored before
                            // the token refresh, so the refresh can use the new key.
                            if (info.publicKeyExpire()) {
                                ServerConfigManager.getInstance().updateServerConfig(info.mBody);
                            }
                            // The current token is passed in so the manager knows which token was
                            // rejected.
                            AccessTokenManager.getInstance().updateAccessToken(queryHandler, getAccessToken());
                        } else if (info.needSwitchServerAndUpdateConfig()) {
                            // force is true, so the cached config is ignored and a fresh one is
                            // fetched on mHandler.
                            ServerConfigManager.getInstance().updateServerConfig(mHandler, true,
                                    new IQueryHandler() {
                                        @Override
                                        public void onSuccess(ServerConfigManager.ServerConfig value) {
                                            updateServerConfig(value);
                                            // The URL is rebuilt from the newly applied host,
                                            // while the earlier ciphertext and headers are sent
                                            // unchanged.
                                            postAsync(getUrl(getHost(), OCLOUD_URL_SMALL_FILE_UPLOAD),
                                                    headers, content, progressHandler, retriedComplete);
                                        }

                                        @Override
                                        public void onFailure(ResponseInfo error) {
                                            onComplete(error);
                                        }
                                    });
                        } else {
                            // Plain retries resend the same ciphertext, never the server's reply.
                            postAsync(url, headers, content, progressHandler, retriedComplete);
                        }

                    } else {
                        CloudStorageLogUtil.e(TAG, "FormUploader Other Errors : " + info.toString());
                        // Errors that are neither OK nor retryable end the upload with -221.
                        onComplete(new ErrorInfo(-221, info));
                    }
                }

            }

        };
        // The start URL and local path are logged only when QE assert mode is on.
        if (CloudStorageLogUtil.isQeAssert()) {
            CloudStorageLogUtil.v(TAG, "FormUploader asyncPost start: " + url + ", filePath = " + filePath);
        }

        // Checked again after encryption, which can take time. If the status check now fails, the
        // request is never sent.
        if (!CheckAllUploadStatus()) {
            return;
        }

        postAsync(url, headers, content, progressHandler, completeHandler);
    }

    /**
     * Returns the AES ciphertext of mF and puts its CRC32 in headers. Returns null after
     * reporting -203 when the file is missing, not a regular file, zero length, or encrypts to
     * nothing.
     */
    private byte[] getEncryptBody(final StringMap headers) {
        if (mF == null || !mF.exists() || !mF.isFile() || mF.length() <= 0) {
            onComplete(new ErrorInfo(-203,
                    "encrypt fail, file size is zero"));
            return null;
        }
        byte[] content = AESUtil.encrypt(getAesSecretKey(), mF);
        if (content == null || content.length <= 0) {
            onComplete(new ErrorInfo(-203,
                    "encrypt fail, encrypt data is empty"));
            return null;
        }
        // The CRC32 is taken over the ciphertext, so it matches the bytes actually sent, not the
        // file on disk.
        long crc = Crc32.bytes(content);
        headers.put("OCLOUD-CRC32", String.valueOf(crc));
        return content;
    }
}
