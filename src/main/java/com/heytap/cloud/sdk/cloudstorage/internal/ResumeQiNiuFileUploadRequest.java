/*
 * Uploads a file to the log service in 4194304-byte blocks, each sent as AES-encrypted chunks of
 * at most mConfig.mChunkSize bytes, and then sends a final make-file request that joins the
 * context strings the server returned for each block. execute runs init and then nextTask, which
 * loops through upload until offset reaches size and then calls uploadComplete. Each response
 * handler chooses to advance, retry, refresh the token, switch server, or stop through onComplete.
 * Each request is sent only from the previous one's handler, so the shared buffer, headers and
 * checksum are reused safely one request at a time. record and recoveryFromRecord persist progress
 * in mConfig.mRecorder.
 */
package com.heytap.cloud.sdk.cloudstorage.internal;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.heytap.cloud.sdk.cloudstorage.common.ErrorInfo;
import com.heytap.cloud.sdk.cloudstorage.common.ICompleteCallback;
import com.heytap.cloud.sdk.cloudstorage.common.OCUploadOption;
import com.heytap.cloud.sdk.cloudstorage.http.AndroidNetwork;
import com.heytap.cloud.sdk.cloudstorage.http.ResponseInfo;
import com.heytap.cloud.sdk.cloudstorage.utils.AESUtil;
import com.heytap.cloud.sdk.cloudstorage.utils.CloudStorageLogUtil;
import com.heytap.cloud.sdk.cloudstorage.utils.Crc32;
import com.heytap.cloud.sdk.cloudstorage.utils.StringMap;
import com.heytap.cloud.sdk.cloudstorage.utils.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one upload run. offset is a byte position in the file, and block index i
 * covers bytes from i*4194304 up to the next block boundary.
 */
public class ResumeQiNiuFileUploadRequest extends BaseUploadRequest {
    private static final String TAG = "ResumeQiNiuFileUploadRequest";
    /**
     * Built from "upload" and the absolute path, so a later request for the same path reads and
     * overwrites the same record.
     */
    protected final String mRecorderKey;
    /**
     * One map shared by all requests. OCLOUD-CRC32 and ocloud-chunk-size are overwritten before
     * each post.
     */
    protected final StringMap mHeaders;
    /**
     * Taken at construction. Recovery rejects a record whose modify_time differs, so a file
     * changed since the record was written starts again from zero.
     */
    protected final long mModifyTime;
    protected Configuration mConfig;
    /**
     * Allocated once at mChunkSize. Every makeBlock and putChunk reads into it from index 0.
     */
    protected byte[] mChunkBuffer;
    protected RandomAccessFile mFile;
    /**
     * Stays 0 until init reads the length.
     */
    protected long mSize;
    /**
     * Holds the checksum of the request being sent and is recomputed before every post.
     */
    protected long mCrc32;
    /**
     * Empty until recoveryFromRecord fills it. record writes it back and removeServerRecord passes
     * the file key on.
     */
    protected String mUploadId = "";
    protected String mFileKey = "";

    /**
     * One slot per block, holding the latest ctx returned for that block. makeFile joins the slots
     * in block order.
     */
    protected String[] mContexts;

    /**
     * The mkblk %d is the block length, the mkfile %d is the whole file size, and the bput
     * template takes the block context and the offset inside the block.
     */
    private final static String OCLOUD_URL_QINIU_MAKE_BLOCK = "/logservice/v1/qiniu/mkblk/%d";
    private final static String OCLOUD_URL_QINIU_MAKE_FILE = "/logservice/v1/qiniu/mkfile/%d";
    private final static String OCLOUD_URL_QINIU_PUT_CHUNK = "/logservice/v1/qiniu/bput/%s/%d";

    /**
     * The modification time and recorder key are read here, before init opens the file, so both
     * reflect the file as it was at construction.
     */
    public ResumeQiNiuFileUploadRequest(Handler handler, OCUploadOption uploadOption, Configuration config, ServerConfigManager.ServerConfig defaultServer, Context context, ICompleteCallback completeCallback) {
        super(handler, uploadOption, context, defaultServer, completeCallback);
        this.mConfig = config;
        this.mModifyTime = mF.lastModified();
        this.mRecorderKey = mConfig.mKeyGen.gen("upload", mF.getAbsolutePath());
        this.mHeaders = new StringMap();
        this.mChunkBuffer = new byte[config.mChunkSize];
    }

    /**
     * In upload this is checked only after info.isOK() has failed, so the retry branch there is
     * entered when this returns false and retries remain.
     */
    protected static boolean isChunkOK(ResponseInfo info, JSONObject response) {
        return info.mStatusCode == 200 && info.mError == null && isChunkResOK(response);
    }

    // like: {"ctx":"abcdefg"}
    protected static boolean isChunkResOK(JSONObject response) {
        // Only the presence of both keys is tested. A missing key, a wrong type or a null response
        // all throw and give false.
        try {
            String ctx = response.getString("ctx");
            long crc32 = response.getLong("OCLOUD-CRC32");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts at offset 0 with the whole file as the end and no retries. When init fails it has
     * already called onComplete, so nothing more happens here.
     */
    protected void execute() {
        if (init()) {
            nextTask(0L, mSize, 0, getHost());
        }
    }

    public void initFileSize() {
        // Ceiling division. For example, 10,000,000 bytes gives (10,000,000 + 4,194,303) /
        // 4,194,304 = 3 blocks. An empty file gives 0 slots, and make-file is then sent with an
        // empty body.
        long blockCount = (mSize + 4194304L - 1) / 4194304L;
        mContexts = new String[(int) blockCount];
    }

    /**
     * Every end of the upload, success, failure, pause or cancel, closes the file that init opened.
     */
    @Override
    protected void onComplete(ResponseInfo info) {
        // mFile is null when init failed before opening it. A close error is only logged, so the
        // callback below still runs.
        if (mFile != null) {
            try {
                mFile.close();
            } catch (IOException e) {
                CloudStorageLogUtil.e(TAG, "close file failed: " + e);
            }
        }
        super.onComplete(info);
    }

    /**
     * The checks run in order and the first empty value ends the upload with -222. mSize and
     * mContexts are set only when all checks pass.
     */
    protected boolean init() {
        if (TextUtils.isEmpty(getBucket())) {
            CloudStorageLogUtil.e(TAG, "mBucket is empty.");
            onComplete(new ErrorInfo(-222, "Bucket is empty"));
            return false;
        }

        if (TextUtils.isEmpty(getPublicKey())) {
            CloudStorageLogUtil.e(TAG, "mPublicKey is empty.");
            onComplete(new ErrorInfo(-222, "PublicKey is empty"));
            return false;
        }

        if (TextUtils.isEmpty(getHost())) {
            CloudStorageLogUtil.e(TAG, "mHost is empty.");
            onComplete(new ErrorInfo(-222, "Host is empty"));
            return false;
        }

        try {
            // Kept open across all requests, because every chunk seeks and reads here until
            // onComplete closes it.
            mFile = new RandomAccessFile(mF, "r");
            mSize = mF.length();
            initFileSize();
            return true;
        } catch (FileNotFoundException e) {
            CloudStorageLogUtil.e(TAG, "ResumeUploader FileNotFoundException : " + e);
            onComplete(new ErrorInfo(-222, "FileNotFoundException: " + e.getMessage()));
            return false;
        }
    }

    /**
     * Every advance and retry passes through here. size is the end offset of the current run:
     * mSize normally, or the end of one block during a missing-block resend. A false
     * CheckAllUploadStatus stops without sending anything.
     */
    protected void nextTask(final long offset, final long size, final int retried, final String host) {
        if (!CheckAllUploadStatus()) {
            return;
        }

        // When a single-block resend reaches that block's end, this branch sends make-file again
        // with all the stored contexts.
        if (offset == size) {
            uploadComplete(offset, size, retried, host);
        } else {
            upload(offset, size, retried, host);
        }
    }

    /**
     * Builds the handler for the make-file response and passes it to afterUploadComplete.
     */
    private void uploadComplete(final long offset, final long size, final int retried, final String host) {
        ICompletionHandler complete = new ICompletionHandler() {
            public void complete(ResponseInfo info, byte[] respBody) {
                // A broken network with no connectivity ends the upload with the raw info and no
                // retry.
                if (info.isNetworkBroken() && !AndroidNetwork.isNetWorkReady()) {
                    onComplete(info);
                    return;
                }
                // Success deletes the local record so the next run does not resume. Progress
                // reaches 1.0 only here, because chunk progress is capped at 0.99.
                if (info.isOK()) {
                    removeRecord();
                    onProgress(1.0);
                    onComplete(info);
                } else if (info.needRetry() && retried < mConfig.mRetryMax) {
                    // The missing-block header value is looked up among mContexts. A match at
                    // index 2 resends bytes from 8,388,608 to the end of that block, after which
                    // nextTask returns here to send make-file.
                    if (info.mStatusCode == ResponseInfo.BLOCK_MISSING || info.mStatusCode == ResponseInfo.CONTEXT_MISSING) {
                        // 598和599表示文件块缺失, 重传该block文件块
                        String missMd5 = (String) info.mHeaders.get("ocloud-block-mising");
                        int index = getBlock(missMd5);
                        if (index >= 0) {
                            long offset = index * 4194304L;
                            long blockSize = calcBlockSize(offset);
                            nextTask(offset, offset + blockSize, retried + 1, host);
                        } else { // 未获取到缺失的md5找到需要重新上传的分片
                            onComplete(info);
                        }
                        return;
                    }

                    // Expired token, expired public key or a broken connection first refresh the
                    // token and then repeat the same step as one more retry. A failed refresh ends
                    // the upload.
                    if (info.accessTokenExpire() || info.publicKeyExpire() || info.isConnectionBroken()) {
                        IAccessTokenQueryHandler queryHandler = new IAccessTokenQueryHandler() {
                            @Override
                            public void onSuccess(AccessTokenManager.TokenInfo tokenInfo) {
                                updateTokenInfo(tokenInfo);
                                nextTask(offset, size, retried + 1, host);
                            }

                            @Override
                            public void onFailure(ResponseInfo info) {
                                onComplete(info);
                            }
                        };
                        // The public key is refreshed from the error body before the token request
                        // is sent.
                        if (info.publicKeyExpire()) {
                            // 更新serverConfig中的公钥
                            ServerConfigManager.getInstance().updateServerConfig(info.mBody);
                        }

                        AccessTokenManager.getInstance().updateAccessToken(queryHandler, getAccessToken());
                        return;
                    }
                    // Any other retryable status repeats make-file immediately with the same
                    // arguments.
                    nextTask(offset, size, retried + 1, host);
                } else {
                    // Reached when the status is not retryable or retries have run out.
                    CloudStorageLogUtil.e(TAG, "ResumeUploader Other Errors : " + info.toString());
                    onComplete(info);
                }
            }
        };
        afterUploadComplete(offset, size, retried, host, complete);
    }

    /**
     * Hook run after the last chunk. Here it only sends make-file with the given handler.
     */
    protected void afterUploadComplete(long offset, long size, int retried, String host, ICompletionHandler completionHandler) {
        makeFile(host, completionHandler);
    }

    /**
     * Sends one chunk starting at offset and, on success, continues from offset + putSize.
     */
    private void upload(final long offset, final long size, final int retried, final String host) {
        // Fits in an int because it never exceeds mChunkSize.
        final int putSize = (int) calcPutSize(offset);

        IProgressHandler progress = new IProgressHandler() {
            public void onProgress(long writtenBytes, long totalBytes) {
                // Measured against the whole file and capped at 0.99, so finishing the chunks
                // never reports completion before make-file succeeds.
                double percent = (double) (offset + writtenBytes) / mSize;
                if (percent > 0.99) {
                    percent = 0.99;
                }
                getBaseRequest().onProgress(percent);
            }
        };

        ICompletionHandler complete = new ICompletionHandler() {
            public void complete(ResponseInfo info, byte[] respBody) {
                // No connectivity ends the upload with -226 wrapping info, without retry.
                if (info.isNetworkBroken() && !AndroidNetwork.isNetWorkReady()) {
                    CloudStorageLogUtil.e(TAG, "upload() failed. info " + info);
                    onComplete(new ErrorInfo(-226, info));
                    return;
                }
                if (info.isOK()) {
                    // A success with no body resends the same chunk while retries remain, and
                    // otherwise ends the upload.
                    if (info.mBody == null && retried < mConfig.mRetryMax) {
                        nextTask(offset, size, retried + 1, host);
                        return;
                    } else if (info.mBody == null) {
                        CloudStorageLogUtil.e(TAG, "upload()  failure , info.mBody is null");
                        onComplete(new ErrorInfo(-226, "Body is null"));
                        return;
                    }

                    JSONObject json = info.mBody;
                    String context = null;
                    try {
                        // The ctx and crc32 values in "data" must both be present, or the catch
                        // blocks end the upload with -226.
                        JSONObject data = json.getJSONObject("data");
                        if (respBody == null) {
                            CloudStorageLogUtil.e(TAG, "upload() response data object is null, json=" + json);
                            onComplete(new ErrorInfo(-226, "json data is null"));
                            return;
                        }
                        context = data.getString("ctx");
                        long crc32 = data.getLong("crc32");
                    } catch (JSONException e) {
                        CloudStorageLogUtil.e(TAG, "upload() context parse failure , " + e.toString() + ", json=" + json);
                        onComplete(new ErrorInfo(-226, "json data parse failure"));
                        return;
                    } catch (Exception e) {
                        CloudStorageLogUtil.e(TAG, "upload() failure , " + e.toString() + ", json=" + json);
                        onComplete(new ErrorInfo(-226, "json parse exception: " + e.getMessage()));
                        return;
                    }

                    // While retries remain, a null context resends the chunk. Otherwise the
                    // context goes into the slot of the block holding offset: for example, offset
                    // 5,000,000 fills slot 1.
                    if (context == null && retried < mConfig.mRetryMax) {
                        nextTask(offset, size, retried + 1, host);
                        return;
                    } else {
                        mContexts[(int) (offset / 4194304L)] = context;

                        // During a full run the record stores the next offset. During a
                        // single-block resend, where size is below mSize, it stores mSize.
                        if (size == mSize) {
                            record(offset + putSize);
                        } else {
                            record(mSize);
                        }
                        // The retry count resets after each successful chunk, so mRetryMax limits
                        // retries per chunk, not per file.
                        nextTask(offset + putSize, size, 0, host);
                    }
                } else if (!isChunkOK(info, info.mBody) && retried < mConfig.mRetryMax) {
                    // Block-missing or context-missing statuses round offset down to its block
                    // start, for example 5,000,000 to 4,194,304, so makeBlock rebuilds that whole
                    // block.
                    if (info.mStatusCode == ResponseInfo.BLOCK_MISSING || info.mStatusCode == ResponseInfo.CONTEXT_MISSING) {
                        // 598和599表示文件块缺失, 重传该block文件块
                        nextTask(offset / 4194304L * 4194304L, size, retried + 1, host);
                        return;
                    }
                    // Same token refresh as for make-file, but after the refresh the chunk is
                    // resent at the same offset.
                    if (info.accessTokenExpire() || info.publicKeyExpire() || info.isConnectionBroken()) {
                        IAccessTokenQueryHandler queryHandler = new IAccessTokenQueryHandler() {
                            @Override
                            public void onSuccess(AccessTokenManager.TokenInfo tokenInfo) {
                                updateTokenInfo(tokenInfo);
                                nextTask(offset, size, retried + 1, host);
                            }

                            @Override
                            public void onFailure(ResponseInfo info) {
                                onComplete(info);
                            }
                        };

                        if (info.publicKeyExpire()) {
                            // 更新serverConfig中的公钥
                            ServerConfigManager.getInstance().updateServerConfig(info.mBody);
                        }

                        AccessTokenManager.getInstance().updateAccessToken(queryHandler, getAccessToken());
                        return;
                    } else if (info.needSwitchServerAndUpdateConfig() && retried < mConfig.mRetryMax) {
                        ServerConfigManager.getInstance().updateServerConfig(mHandler, true, new IQueryHandler() {
                            @Override
                            public void onSuccess(ServerConfigManager.ServerConfig serverConfig) {
                                updateServerConfig(serverConfig);
                                // After a server switch the upload restarts from offset 0 on the
                                // new host, as one more retry.
                                nextTask(0, mSize, retried + 1, getHost());
                            }

                            @Override
                            public void onFailure(ResponseInfo info) {
                                onComplete(info);
                            }
                        });
                        return;
                    }

                    // Other retryable failures resend the same chunk with no change.
                    nextTask(offset, size, retried + 1, host);
                } else {
                    // When retries are exhausted the upload ends with -226 wrapping the response.
                    onComplete(new ErrorInfo(-226, info));
                }
            }
        };

        // A block start opens a new block with makeBlock. Any other offset continues the block
        // with putChunk and the context stored for that block.
        if (offset % 4194304L == 0) {
            onMakeBlock(host, offset, putSize, retried, progress, complete);
        } else {
            String context = mContexts[(int) (offset / 4194304L)];
            putChunk(host, offset, putSize, context, progress, complete);
        }
    }

    /**
     * Hook that derives the block length. This is 4194304 bytes except for a shorter last block.
     */
    protected void onMakeBlock(String host, long offset, int putSize, int retried, IProgressHandler progress, ICompletionHandler completionHandler) {
        int blockSize = (int) calcBlockSize(offset);
        makeBlock(host, offset, blockSize, putSize, progress, completionHandler);
    }

    /**
     * If the file is gone, both the local and server records are dropped before the error is
     * reported. Otherwise size bytes are read at offset, encrypted, checksummed and posted.
     */
    private void putChunk(String host, long offset, int size, String context,
                          IProgressHandler progress, ICompletionHandler completionHandler) {

        try {
            if (!mF.exists()) {
                removeRecord();
                onComplete(new ErrorInfo(-226, "file not exist"));
                removeServerRecord();
                return;
            }
            // The position is set on every call because retries can move back to earlier offsets.
            mFile.seek(offset);
            mFile.read(mChunkBuffer, 0, size);
        } catch (IOException e) {
            onComplete(new ErrorInfo(-226, "IOException: " + e.getMessage()));
            return;
        }
        String url = getPutChunkFileUrl(host, offset, context);
        // The key comes from getAesSecretKey. recoveryFromRecord can replace it with the recorded
        // one.
        String aesSecretKey = getAesSecretKey();
        byte[] encryptedBytes = AESUtil.encrypt(aesSecretKey, mChunkBuffer);
        if (encryptedBytes == null || encryptedBytes.length <= 0) {
            onComplete(new ErrorInfo(-226, "encrypt file failure"));
            return;
        }
        // The checksum covers the first size bytes of the encrypted output, and that same size is
        // passed to postAsync.
        mCrc32 = Crc32.bytes(encryptedBytes, 0, size);
        mHeaders.put("OCLOUD-CRC32", mCrc32);
        mHeaders.put("ocloud-chunk-size", String.valueOf(mConfig.mChunkSize));
        postAsync(url, mHeaders, encryptedBytes, size, progress, completionHandler);
    }

    /**
     * bsize goes into the URL as the length of the whole block, and csize is the length of its
     * first chunk, which is read and sent now.
     */
    private void makeBlock(String host, long offset, int bsize, int csize,
                           IProgressHandler progress, ICompletionHandler completionHandler) {
        try {
            if (!mF.exists()) {
                removeRecord();
                removeServerRecord();
                onComplete(new ErrorInfo(-224, "file not exist"));
                return;
            }
            mFile.seek(offset);
            mFile.read(mChunkBuffer, 0, csize);
        } catch (IOException e) {
            onComplete(new ErrorInfo(-224, "IOException: " + e.getMessage()));
            return;
        }
        String url = getMakeBlockUrl(host, bsize);
        String aesSecretKey = getAesSecretKey();
        byte[] encryptedBytes = AESUtil.encrypt(aesSecretKey, mChunkBuffer);
        if (encryptedBytes == null || encryptedBytes.length <= 0) {
            onComplete(new ErrorInfo(-224, "encrypt file failure"));
            return;
        }
        mCrc32 = Crc32.bytes(encryptedBytes, 0, csize);
        mHeaders.put("OCLOUD-CRC32", mCrc32);
        // Here the header carries this chunk's length. putChunk sends the configured mChunkSize
        // instead.
        mHeaders.put("ocloud-chunk-size", String.valueOf(csize));
        postAsync(url, mHeaders, encryptedBytes, csize, progress, completionHandler);
    }

    /**
     * The body is the contexts joined by commas in block order, checksummed like a chunk. It is
     * sent with no progress handler.
     */
    private void makeFile(String host, ICompletionHandler completionHandler) {
        mHeaders.put("ocloud-chunk-size", String.valueOf(mConfig.mChunkSize));
        String url = getMakeFileUrl(host);
        byte[] body = StringUtils.join(mContexts, ",").getBytes(StandardCharsets.UTF_8);
        mCrc32 = Crc32.bytes(body);
        mHeaders.put("OCLOUD-CRC32", mCrc32);
        postAsync(url, mHeaders, body, null, completionHandler);
    }

    protected String getPutChunkFileUrl(String host, long offset, String context) {
        // The position inside the current block: offset 5,000,000 gives 805,696.
        int chunkOffset = (int) (offset % 4194304L);
        return String.format(Locale.ENGLISH, host + OCLOUD_URL_QINIU_PUT_CHUNK, context, chunkOffset);
    }

    protected String getMakeBlockUrl(String host, int blockSize) {
        // host/mkblk/blockSize
        return String.format(Locale.ENGLISH, host + OCLOUD_URL_QINIU_MAKE_BLOCK, blockSize);
    }

    /**
     * Sends the total size so the server can check it against the joined blocks.
     */
    private String getMakeFileUrl(String host) {
        // host/mkfile/mSize
        return host + String.format(Locale.ENGLISH, OCLOUD_URL_QINIU_MAKE_FILE, mSize);
    }

    /**
     * A linear scan that returns the first matching slot. Null, empty or unmatched input gives -1,
     * which makes the caller end the upload.
     */
    protected int getBlock(String missMd5) {
        if (StringUtils.isNullOrEmpty(missMd5)) {
            return -1;
        }
        for (int i = 0; i < mContexts.length; i++) {
            if (missMd5.equals(mContexts[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * For example, with mChunkSize 1,048,576 and mSize 10,000,000, offset 9,437,184 leaves 562,816
     * bytes, so that is returned.
     */
    protected long calcPutSize(long offset) {
        long left = mSize - offset;
        return left < mConfig.mChunkSize ? left : mConfig.mChunkSize;
    }

    /**
     * For example, with mSize 10,000,000 the last block starts at 8,388,608 and is 1,611,392
     * bytes.
     */
    protected long calcBlockSize(long offset) {
        long left = mSize - offset;
        return left < 4194304L ? left : 4194304L;
    }

    /**
     * Returns the offset to resume from, or 0 to start over. It indexes mContexts, so init must
     * have sized the array first.
     */
    protected long recoveryFromRecord() {
        if (mConfig.mRecorder == null) {
            return 0;
        }

        byte[] data = mConfig.mRecorder.get(mRecorderKey);
        if (data == null) {
            return 0;
        }

        String json = new String(data, StandardCharsets.UTF_8);
        JSONObject obj;
        try {
            obj = new JSONObject(json);
        } catch (JSONException e1) {
            e1.printStackTrace();
            return 0;
        }

        // A missing timestamp reads as 0, so the record counts as expired and is deleted.
        long timestamp = obj.optLong("timestamp", 0L);
        // 记录超过有效期则删除
        if (System.currentTimeMillis() - timestamp > FileRecorder.RECORD_EXPIRE_MS) {
            CloudStorageLogUtil.w(TAG, "recoveryFromRecord upload record has been expired.");
            removeRecord();
            return 0;
        }

        // Upload id, file key and server config are applied even when the checks below then return
        // 0.
        mUploadId = obj.optString("upload_id");
        mFileKey = obj.optString("key");
        long offset = obj.optLong("offset", 0);
        long modify = obj.optLong("modify_time", 0);
        long size = obj.optLong("size", 0);
        String recoveryHost = obj.optString("host");
        String recoveryPublicKey = obj.optString("secret_key");

        // An empty recorded host falls back to the current host. The bucket always comes from the
        // current configuration.
        if(TextUtils.isEmpty(recoveryHost)) {
            recoveryHost = getHost();
        }

        ServerConfigManager.ServerConfig serverConfig = new ServerConfigManager.ServerConfig(recoveryHost, getBucket(), recoveryPublicKey);
        updateServerConfig(serverConfig);

        JSONArray array = obj.optJSONArray("contexts");
        // The record is used only if it made progress, matches the current size and modification
        // time, and has contexts.
        if (offset == 0 || modify != mModifyTime || size != mSize || array == null || array.length() == 0) {
            return 0;
        }

        for (int j = 0; j < array.length(); j++) {
            mContexts[j] = array.optString(j);
        }

        // The AES key and access token are restored only when the record holds a non-empty key.
        String recoveryAesSecretKey = obj.optString("aes_secret_key");
        if (!TextUtils.isEmpty(recoveryAesSecretKey)) {
            // 恢复时更新aesSecretKey
            String accessToken = obj.optString("access_token");
            AccessTokenManager.TokenInfo tokenInfo = new AccessTokenManager.TokenInfo(recoveryAesSecretKey, accessToken);
            updateTokenInfo(tokenInfo);
        }
        if (CloudStorageLogUtil.isQeAssert()) {
            CloudStorageLogUtil.d(TAG, "recoveryFromRecord() mFileKey = " + mFileKey + ", mUploadId = " + mUploadId);
        }
        return offset;
    }

    /**
     * A null recorder makes this a no-op.
     */
    protected void removeRecord() {
        if (mConfig.mRecorder != null) {
            mConfig.mRecorder.del(mRecorderKey);
        }
    }

    /**
     * Offset 0 writes nothing. The secret_key field stores getPublicKey(), which recovery reads
     * back as the public key.
     */
    protected void record(long offset) {
        if (mConfig.mRecorder == null || offset == 0) {
            return;
        }

        String json = String.format(Locale.US,
                "{\"size\":%d, \"offset\":%d, \"modify_time\":%d, \"secret_key\":\"%s\", \"host\":\"%s\", \"contexts\":[%s], \"upload_id\":\"%s\", \"key\":\"%s\", \"aes_secret_key\":\"%s\", \"file_path\":\"%s\", \"access_token\":\"%s\", \"timestamp\":\"%d\"}",
                mSize,
                offset,
                mModifyTime,
                getPublicKey(),
                getHost(),
                StringUtils.jsonJoin(mContexts),
                mUploadId,
                mFileKey,
                getAesSecretKey(),
                mFilePath,
                getAccessToken(),
                System.currentTimeMillis());

        mConfig.mRecorder.set(mRecorderKey, json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Passes the file key, path, AES key and token to the recorder, which handles the server-side
     * record.
     */
    protected void removeServerRecord() {
        if (mConfig.mRecorder != null) {
            mConfig.mRecorder.removeServerRecord(mFileKey, mFilePath, getAesSecretKey(), getAccessToken());
        }
    }
}
