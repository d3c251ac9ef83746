/*
 * Uploads a file in resumable form through the server's Ali multipart endpoints, built on the
 * parent class's block and chunk upload. A fresh upload first calls init to get an upload id and
 * file key, while a recovered non-zero offset skips init and continues from that offset. When
 * onMakeBlock is asked for a non-zero offset, and from afterUploadComplete, the block ending at
 * that offset is committed as a numbered part using its saved context, and committing the final
 * part starts the complete call. Each request repeats the same retry, token refresh and
 * server-switch pattern, and mUploadId, mFileKey and mContexts carry state between the steps.
 */
package com.heytap.cloud.sdk.cloudstorage.internal;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.heytap.cloud.sdk.cloudstorage.common.ErrorInfo;
import com.heytap.cloud.sdk.cloudstorage.common.ICompleteCallback;
import com.heytap.cloud.sdk.cloudstorage.common.OCUploadOption;
import com.heytap.cloud.sdk.cloudstorage.http.ResponseInfo;
import com.heytap.cloud.sdk.cloudstorage.utils.CloudStorageLogUtil;
import com.heytap.cloud.sdk.cloudstorage.utils.StringMap;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阿里云上传请求实现.
 */
public class ResumeAliFileUploadRequest extends ResumeQiNiuFileUploadRequest {

    private static final String TAG = "ResumeAliFileUploadRequest";

    /**
     * Make-block path; getMakeBlockUrl fills %d with the block size.
     */
    private static final String OCLOUD_URL_ALI_MAKE_BLOCK = "/logservice/v1/ali/mkblk/%d";

    /**
     * Chunk path; %s takes the block context and %d the chunk's offset inside its 4 MiB block.
     */
    private static final String OCLOUD_URL_ALI_PUT_CHUNK = "/logservice/v1/ali/bput/%s/%d";

    /**
     * Init, part and complete paths of the multipart sequence, posted in that order by initUpload,
     * uploadPart and uploadComplete.
     */
    private static final String OCLOUD_URL_ALI_UPLOAD_INIT = "/logservice/v1/ali/init_multipart_upload";

    private static final String OCLOUD_URL_ALI_UPLOAD_PART = "/logservice/v1/ali/upload_part";

    private static final String OCLOUD_URL_ALI_UPLOAD_COMPLETE = "/logservice/v1/ali/upload_complete";

    public ResumeAliFileUploadRequest(Handler handler, OCUploadOption option, Configuration config,
                                      ServerConfigManager.ServerConfig serverConfig, Context context,
                                      ICompleteCallback internalCompleteCallback) {
        super(handler, option, config, serverConfig, context, internalCompleteCallback);
    }

    /**
     * When the result reports the file as deleted, the local resume record and the server-side
     * record are both dropped before the parent finishes the request, so neither is left behind
     * for this upload.
     */
    @Override
    protected void onComplete(ResponseInfo info){
        if (info.isDeleted()){
            removeRecord();
            removeServerRecord();
        }
        super.onComplete(info);
    }

    /**
     * Stops if init() fails; otherwise the offset restored from the resume record decides between
     * a fresh multipart upload and a continuation.
     */
    @Override
    protected void execute() {
        if (!init()) {
            return;
        }
        long recoveryOffset = recoveryFromRecord();
        firstUpload(recoveryOffset);
    }

    /**
     * Offset 0 means nothing was recovered, so the server must first issue an upload id and key; a
     * non-zero offset continues with the id and key already held, at that offset, with the retry
     * count reset.
     */
    private void firstUpload(long offset) {
        if (offset == 0) {
            initUpload(0);
        } else {
            nextTask(offset, mSize, 0, getHost());
        }
    }

    /**
     * 初始化上传
     *
     * @param retried 重试次数
     */
    private void initUpload(final int retried) {
        final String url = getUrl(getHost(), OCLOUD_URL_ALI_UPLOAD_INIT);
        JSONObject jsonObject = new JSONObject();
        try {
            // The init body carries only the method name; a JSON error here is logged and the
            // request is still sent.
            jsonObject.put("method", "init");
        } catch (JSONException e) {
            CloudStorageLogUtil.e(TAG, "initUpload JSONException " + e);
        }
        final ICompletionHandler completionHandler = new ICompletionHandler() {
            @Override
            public void complete(final ResponseInfo info, byte[] response) {
                if (info.isOK()) {
                    if (CloudStorageLogUtil.isQeAssert()) {
                        CloudStorageLogUtil.d(TAG, "initUpload completed");
                    }
                    if (info.mBody != null) {
                        // Get upload id and file key from server
                        try {
                            // A missing data object throws and fails with -223; optString yields
                            // an empty string for absent fields, which the emptiness check below
                            // also turns into -223.
                            JSONObject json = info.mBody.getJSONObject("data");
                            mUploadId = json.optString("uploadId");
                            mFileKey = json.optString("key");
                        } catch (Exception e) {
                            CloudStorageLogUtil.e(TAG, "Null uploadId or key from server");
                            onComplete(new ErrorInfo(-223, info));
                            return;
                        }
                        // check if get upload id and file key from server
                        if (TextUtils.isEmpty(mUploadId) || TextUtils.isEmpty(mFileKey)) {
                            CloudStorageLogUtil.e(TAG, "Null uploadId or key from server");
                            onComplete(new ErrorInfo(-223, info));
                        } else {
                            if (CloudStorageLogUtil.isQeAssert()) {
                                CloudStorageLogUtil.d(TAG, "init upload mFileKey = " + mFileKey +
                                        ", mUploadId = " + mUploadId);
                            }
                            // Both ids are now set, so block upload starts at offset 0 of the
                            // whole file.
                            nextTask(0, mSize, 0, getHost());
                        }
                    } else {
                        CloudStorageLogUtil.e(TAG, "Null info.body from server");
                        onComplete(new ErrorInfo(-223, info));
                    }
                } else if (info.needRetry() && retried < mConfig.mRetryMax) {
                    // Expired token or public key, or a broken connection: refresh the access
                    // token (and the server config from the response body when the public key
                    // expired), then retry init only once the new token arrives; the return keeps
                    // the direct retry below from also running.
                    if (info.accessTokenExpire() || info.publicKeyExpire() || info.isConnectionBroken()) {
                        IAccessTokenQueryHandler handler = new IAccessTokenQueryHandler() {
                            @Override
                            public void onSuccess(AccessTokenManager.TokenInfo token) {
                                updateTokenInfo(token);
                                initUpload(retried + 1);
                            }

                            @Override
                            public void onFailure(ResponseInfo accessTokenQueryInfo) {
                                onComplete(accessTokenQueryInfo);
                            }
                        };

                        if (info.publicKeyExpire()) {
                            ServerConfigManager.getInstance().updateServerConfig(info.mBody);
                        }

                        AccessTokenManager.getInstance().updateAccessToken(handler, getAccessToken());
                        return;
                    }
                    initUpload(retried + 1);
                } else if (info.needSwitchServerAndUpdateConfig() && retried < mConfig.mRetryMax) {
                    // The server asked for a switch: fetch and apply a fresh server config, then
                    // retry init with the retry count raised; a failed config fetch ends the
                    // request with that fetch's response.
                    ServerConfigManager.getInstance().updateServerConfig(mHandler, true, new IQueryHandler() {
                        @Override
                        public void onSuccess(ServerConfigManager.ServerConfig config) {
                            updateServerConfig(config);
                            initUpload(retried + 1);
                        }

                        @Override
                        public void onFailure(ResponseInfo responseInfo) {
                            onComplete(responseInfo);
                        }
                    });
                } else {
                    // Out of retries or not retryable: fail with the init error code -223.
                    onComplete(new ErrorInfo(-223, info));
                }
            }
        };
        StringMap headers = new StringMap();
        postAsync(url, headers, jsonObject, null, completionHandler);
    }

    @Override
    protected void afterUploadComplete(final long offset, final long length, final int retried,
                                       final String address, final ICompletionHandler completionHandler) {
        // Commits the part containing the given offset; when that part is the last one, uploadPart
        // itself sends the complete request, so onSuccess has nothing more to do.
        UploadPartHandler handler = new UploadPartHandler() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onMissingContext() {
                // On a missing block or context, back up to the start of that part and upload
                // again with the retry count raised; e.g. offset 8388608 gives part 2 and restarts
                // at 4194304, while part 1 restarts at 0.
                int partNum = calcPartNumber(offset);
                if (partNum > 1) {
                    nextTask((partNum - 1) * 4194304L, length, retried + 1, address);
                } else {
                    nextTask(0, length, retried + 1, address);
                }
            }
        };

        uploadPart(offset, 0, handler);
    }

    /**
     * 上传分片
     *
     * @param offset  当前分片的偏移量
     * @param retried 重试次数
     * @param handler 上传状态处理类
     */
    private void uploadPart(final long offset, final int retried, final UploadPartHandler handler) {
        String url = getUrl(getHost(), OCLOUD_URL_ALI_UPLOAD_PART);
        StringMap headers = new StringMap();
        headers.put("ocloud-chunk-size", String.valueOf(mConfig.mChunkSize));

        JSONObject body = new JSONObject();
        try {
            body.put("key", mFileKey);
            body.put("uploadId", mUploadId);
            body.put("partNumber", calcPartNumber(offset));
            // Part numbers are 1-based while mContexts is 0-based, so the context saved for this
            // part's block must already sit at index partNumber - 1.
            body.put("ctx", mContexts[calcPartNumber(offset) - 1]);
        } catch (JSONException e) {
            CloudStorageLogUtil.e(TAG, "Null JSON key during uploadPart");
            // A failure building the body ends the whole request with the part error code -225.
            onComplete(new ErrorInfo(-225, "create body exception: " + e.getMessage()));
            return;
        }

        final ICompletionHandler completionHandler = new ICompletionHandler() {
            @Override
            public void complete(ResponseInfo info, byte[] response) {
                int partNumber = calcPartNumber(offset);
                if (info.isOK()) {
                    if (CloudStorageLogUtil.isQeAssert()) {
                        CloudStorageLogUtil.d(TAG, "uploadPart completed: " + partNumber);
                    }

                    //最后一个分片时,发送分片完成请求
                    boolean isCompleteEnd = false;
                    // Detect the last part from mSize and mPutThreshold: with a threshold of 4
                    // MiB, an 8 MiB file divides evenly and ends at part 2, while a 10 MiB file
                    // leaves a remainder and ends at part 3 (10 / 4 + 1).
                    if (mSize % mConfig.mPutThreshold == 0
                            && partNumber == (int) (mSize / mConfig.mPutThreshold)) {
                        isCompleteEnd = true;
                    }
                    if (isCompleteEnd || partNumber == (int) (mSize / mConfig.mPutThreshold) + 1){
                        // The final part starts the complete request instead of calling the
                        // handler, so completion begins from here.
                        uploadComplete(0);
                    }else {
                        handler.onSuccess();
                    }
                } else if (info.needRetry() && retried < mConfig.mRetryMax) {
                    // Same refresh-then-retry scheme as initUpload; each retry repeats this same
                    // part with the same handler.
                    if (info.accessTokenExpire() || info.publicKeyExpire() || info.isConnectionBroken()) {
                        IAccessTokenQueryHandler queryHandler = new IAccessTokenQueryHandler() {
                            @Override
                            public void onSuccess(AccessTokenManager.TokenInfo token) {
                                updateTokenInfo(token);
                                uploadPart(offset, retried + 1, handler);
                            }

                            @Override
                            public void onFailure(ResponseInfo accessTokenQueryInfo) {
                                onComplete(accessTokenQueryInfo);
                            }
                        };

                        if (info.publicKeyExpire()) {
                            ServerConfigManager.getInstance().updateServerConfig(info.mBody);
                        }

                        AccessTokenManager.getInstance().updateAccessToken(queryHandler, getAccessToken());
                    } else {
                        uploadPart(offset, retried + 1, handler);
                    }
                } else if (info.mStatusCode == ResponseInfo.BLOCK_MISSING
                        || info.mStatusCode == ResponseInfo.CONTEXT_MISSING) {
                    // Reached only when the retry branch above did not apply; the server lost the
                    // block or its context, and the caller's handler decides how far to back up.
                    handler.onMissingContext();
                } else if (info.needSwitchServerAndUpdateConfig() && retried < mConfig.mRetryMax) {
                    ServerConfigManager.getInstance().updateServerConfig(mHandler, true, new IQueryHandler() {
                        @Override
                        public void onSuccess(ServerConfigManager.ServerConfig config) {
                            updateServerConfig(config);
                            // Unlike initUpload, a server switch here restarts the whole file from
                            // offset 0 on the new host.
                            nextTask(0, mSize, retried + 1, getHost());
                        }

                        @Override
                        public void onFailure(ResponseInfo responseInfo) {
                            onComplete(new ErrorInfo(-225, responseInfo));
                        }
                    });
                } else {
                    onComplete(new ErrorInfo(-225, info));
                }
            }
        };

        // Posted as a JSON body, unlike init, which sends no explicit content type.
        postAsync(url, headers, "application/json", body, null, completionHandler);
    }

    @Override
    protected void onMakeBlock(final String address, final long offset, final int chunkSize, final int retried,
                               final IProgressHandler progress, final ICompletionHandler completionHandler) {
        // Before a block starts at a non-zero offset, the part ending at that offset is committed
        // (offset 4194304 gives part 1), and only then does the parent make the new block; at
        // offset 0 there is no earlier part, so the parent runs directly.
        if (offset != 0) {
            UploadPartHandler handler = new UploadPartHandler() {
                @Override
                public void onSuccess() {
                    ResumeAliFileUploadRequest.super.onMakeBlock(address, offset, chunkSize, retried, progress,
                            completionHandler);
                }

                @Override
                public void onMissingContext() {
                    // Missing context: restart from the start of the uncommitted part across the
                    // whole file size, e.g. offset 4194304 gives part 1 and restarts at 0.
                    int partNum = calcPartNumber(offset);
                    if (partNum > 1) {
                        nextTask((partNum - 1) * 4194304L, mSize, retried + 1, address);
                    } else {
                        nextTask(0, mSize, retried + 1, address);
                    }
                }
            };

            uploadPart(offset, 0, handler);
        } else {
            super.onMakeBlock(address, offset, chunkSize, retried, progress, completionHandler);
        }
    }

    /**
     * 调用上传完成接口
     *
     * @param retried 重试次数
     */
    private void uploadComplete(final int retried) {
        String url = getUrl(getHost(), OCLOUD_URL_ALI_UPLOAD_COMPLETE);
        JSONObject body = new JSONObject();

        StringMap headers = new StringMap();
        headers.put("ocloud-chunk-size", String.valueOf(mConfig.mChunkSize));

        try {
            body.put("key", mFileKey);
            body.put("uploadId", mUploadId);
        } catch (JSONException e) {
            CloudStorageLogUtil.e(TAG, "Null JSON key during uploadComplete");
            onComplete(new ErrorInfo(-227, "create body exception: " + e.getMessage()));
            return;
        }

        final ICompletionHandler completionHandler = new ICompletionHandler() {
            @Override
            public void complete(ResponseInfo info, byte[] response) {
                if (info.isOK()) {
                    // Success drops the local resume record first, so no record remains for the
                    // finished upload, then reports full progress and completes.
                    removeRecord();
                    onProgress(1.0);
                    onComplete(info);
                } else if (info.needRetry() && retried < mConfig.mRetryMax) {
                    if (info.accessTokenExpire() || info.publicKeyExpire() || info.isConnectionBroken()) {
                        IAccessTokenQueryHandler queryHandler = new IAccessTokenQueryHandler() {
                            @Override
                            public void onSuccess(AccessTokenManager.TokenInfo token) {
                                updateTokenInfo(token);
                                uploadComplete(retried + 1);
                            }

                            @Override
                            public void onFailure(ResponseInfo accessTokenQueryInfo) {
                                // Unlike initUpload, a failed token refresh here is wrapped with
                                // the complete error code -227.
                                onComplete(new ErrorInfo(-227, accessTokenQueryInfo));
                            }
                        };

                        if (info.publicKeyExpire()) {
                            ServerConfigManager.getInstance().updateServerConfig(info.mBody);
                        }

                        AccessTokenManager.getInstance().updateAccessToken(queryHandler, getAccessToken());
                    } else {
                        uploadComplete(retried + 1);
                    }
                } else {
                    // Completion has no server-switch branch; any other result fails with -227.
                    onComplete(new ErrorInfo(-227, info));
                }
            }
        };

        postAsync(url, headers, "application/json", body, null, completionHandler);
    }

    /**
     * 计算分片序号
     *
     * @param offset 分片偏移量
     * @return 分片序号
     */
    private int calcPartNumber(long offset) {
        // Maps an offset to a 1-based 4 MiB part and treats an exact boundary as the end of the
        // previous part: 0 and 1 give 1, 4194304 gives 1, 4194305 gives 2. This boundary rule is
        // what lets onMakeBlock commit the block that has just ended.
        return offset == 0 ? 1 : (int) ((offset - 1) / 4194304L) + 1;
    }

    /**
     * Lets each caller of uploadPart choose what follows a committed part that is not the last,
     * and how to recover from a missing block or context.
     */
    private interface UploadPartHandler {
        void onSuccess();

        void onMissingContext();
    }

    @Override
    protected String getPutChunkFileUrl(String host, long offset, String ctx) {
        // The chunk offset is relative to its 4 MiB block, e.g. file offset 5242880 becomes
        // 1048576; the remainder is below 4194304, so it always fits in an int.
        int chunkOffset = (int)(offset % 4194304L);
        return String.format(Locale.ENGLISH, host + OCLOUD_URL_ALI_PUT_CHUNK, ctx, chunkOffset);
    }

    @Override
    protected String getMakeBlockUrl(String host, int blockSize) {
        // Appends the make-block path with the block size filled in to the given host.
        return String.format(Locale.ENGLISH, host + OCLOUD_URL_ALI_MAKE_BLOCK, blockSize);
    }
}
