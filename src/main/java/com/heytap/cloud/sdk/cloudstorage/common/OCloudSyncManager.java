/*
 * Holds the app-wide upload manager that accepts file upload options, validates them and runs each
 * upload on one background handler thread. Callers must call init first: it checks the device id,
 * sets up logging and an HTTP client whose network interceptor reports non-200 responses, and, on
 * the first call only, starts the handler thread, schedules a recorder check and fetches the
 * server config. addUploadFile checks the environment, gets the server config from the cache or a
 * fresh request, and turns each valid option into a small-file or resumable request. Each request
 * is kept in a shared list until its completion callback removes it; pause and cancel look
 * requests up in that list.
 */
package com.heytap.cloud.sdk.cloudstorage.common;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.heytap.cloud.sdk.cloudstorage.http.AndroidNetwork;
import com.heytap.cloud.sdk.cloudstorage.http.CloudNetonClient;
import com.heytap.cloud.sdk.cloudstorage.http.FileSyncModel;
import com.heytap.cloud.sdk.cloudstorage.http.HostProvider;
import com.heytap.cloud.sdk.cloudstorage.http.ResponseInfo;
import com.heytap.cloud.sdk.cloudstorage.internal.BaseUploadRequest;
import com.heytap.cloud.sdk.cloudstorage.internal.Configuration;
import com.heytap.cloud.sdk.cloudstorage.internal.ICancellationHandler;
import com.heytap.cloud.sdk.cloudstorage.internal.IQueryHandler;
import com.heytap.cloud.sdk.cloudstorage.internal.IRecorder;
import com.heytap.cloud.sdk.cloudstorage.internal.ResumeAliFileUploadRequest;
import com.heytap.cloud.sdk.cloudstorage.internal.ServerConfigManager;
import com.heytap.cloud.sdk.cloudstorage.internal.SmallFileUploadRequest;
import com.heytap.cloud.sdk.cloudstorage.utils.CloudDeviceInfo;
import com.heytap.cloud.sdk.cloudstorage.utils.CloudStorageLogUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Connection;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.RealConnection;

public class OCloudSyncManager {
    private static final String TAG = "OCloudSyncManager";
    // 上报错误信息的事件 ID
    public static final String EVENT_ID_UPLOAD_ERROR = "cloud_sdk_upload_error";
    public static final String KEY_ERROR_MSG = "key_error_msg";
    private Context mAppContext;
    private Configuration mConfig;
    private Handler mUploadHandler;
    /**
     * Requests that have been posted and not yet completed. The list is also the lock for every
     * read and write of itself, and a file path stays here until its completion callback runs,
     * which is what makes duplicate paths get rejected.
     */
    private final ArrayList<BaseUploadRequest> mFileUploadRequests = new ArrayList<>();
    /**
     * Starts as default options so that getters work before init; init replaces it only when a
     * non-null options object is passed.
     */
    private OCloudSdkOptions mOCloudSdkOptions = new OCloudSdkOptions();
    private static OCloudSyncManager sFileManager;

    private IStatisticsDispatcher mStatisticsDispatcher;
    /**
     * Set only once internalInit has run, and read under this object's lock in both init and
     * checkEnv.
     */
    private boolean mInited;

    private OCloudSyncManager() {
    }

    /**
     * The JVM creates the instance only when getInstance first touches this holder class, so the
     * singleton is built lazily and only once without explicit locking.
     */
    private static class SingletonHolder {
        private static OCloudSyncManager instance = new OCloudSyncManager();
    }

    public static OCloudSyncManager getInstance() {
        return SingletonHolder.instance;
    }

    public Context getAppContext() {
        return mAppContext;
    }

    /**
     * 功能描述:其他地方使用的SDK
     */
    public void init(Context appContext, OCloudSdkOptions options) {
        // A null options argument keeps whatever options were set before, which are the defaults
        // on the first call; the device id check below still applies to them.
        if (options != null) {
            mOCloudSdkOptions = options;
        }
        if (mOCloudSdkOptions.getDeviceId() == null && mOCloudSdkOptions.getDeviceIdCallback() == null) {
            throw new OCloudSDKException("Device id must be set");
        }
        IStatisticsDispatcher dispatcher = mOCloudSdkOptions.getStatisticsDispatcher();
        CloudStorageLogUtil.setQeAssert(mOCloudSdkOptions.isVerboseLog());
        CloudStorageLogUtil.setLogHook(mOCloudSdkOptions.getLogCallback());
        CloudDeviceInfo.init(mOCloudSdkOptions);
        init(appContext, dispatcher);
    }


    /**
     * Can run more than once: the HTTP client is rebuilt on each call, but the handler thread and
     * its startup work are created only on the first call.
     */
    private synchronized void init(Context applicationContext, IStatisticsDispatcher statisticsDispatcher) {
        if (applicationContext == null) {
            throw new NullPointerException("applicationContext is null.");
        }
        mAppContext = applicationContext;
        mStatisticsDispatcher = statisticsDispatcher;
        OkHttpClient.Builder builder = initHttpClientInterceptors();
        // The builder is null only if building the interceptor threw; the client is then
        // initialised without these timeouts.
        if (builder!=null){
            builder.writeTimeout(30, TimeUnit.SECONDS);
            builder.readTimeout(30, TimeUnit.SECONDS);
            builder.connectTimeout(10, TimeUnit.SECONDS);
        }
        CloudNetonClient.getInstance().init(applicationContext, builder);
        if (!mInited) {
            internalInit();
            mInited = true;
        }
    }

    /**
     * 功能描述: 其他地方使用
     *
     * @return 获取OCloudSdkOptions
     */
    public OCloudSdkOptions getOCloudSdkOptions() {
        return mOCloudSdkOptions;
    }

    /**
     * The handler thread made here is where every upload request runs and where server config
     * queries are given their handler.
     */
    private void internalInit() {
        HandlerThread syncThread = new HandlerThread(TAG);
        syncThread.start();
        Looper looper = syncThread.getLooper();
        if (looper == null) {
            return;
        }
        mUploadHandler = new Handler(looper);
        mConfig = new Configuration.Builder().build();
        //check all record
        mUploadHandler.post(new Runnable() {
            @Override
            public void run() {
                IRecorder iRecorder = mConfig.mRecorder;
                if (iRecorder != null) {
                    iRecorder.checkAllRecord();
                }
            }
        });
        // Fetches the server config eagerly so that later addUploadFile calls can usually use the
        // cached config instead of waiting for a request.
        ServerConfigManager.getInstance().updateServerConfig(mUploadHandler, true, new IQueryHandler() {
            @Override
            public void onSuccess(ServerConfigManager.ServerConfig bean) {
                CloudStorageLogUtil.i(TAG, "init server config success");
            }

            @Override
            public void onFailure(ResponseInfo responseInfo) {
                CloudStorageLogUtil.w(TAG, "init server config failed");
            }
        });
    }

    /**
     * 功能描述:初始化拦截器
     */
    private OkHttpClient.Builder initHttpClientInterceptors() {
        try {
            // Added as a network interceptor, so it sees each real network attempt and the
            // connection it uses, not only the final application-level result.
            return new OkHttpClient.Builder().addNetworkInterceptor(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    Request request = chain.request();
                    Response response;
                    try {
                        response = chain.proceed(request);
                    } catch (ICancellationHandler.PausedException | ICancellationHandler.CancellationException e) {
                        // A body stopped partway leaves this connection inside a request: it is
                        // closed on release instead of going back to the pool for the next upload.
                        ((RealConnection) chain.connection()).noNewExchanges();
                        throw e;
                    }
                    // Every non-200 response is reported as an upload error event. For example, a
                    // 500 with message "Server Error" on a tagged request for /a.jpg reports "500,
                    // Server Error, filePath = /a.jpg".
                    if (response != null && response.code() != 200) {
                        String errorMsg = response.message();
                        String filePath = "";
                        // Requests without a tag leave the path empty in the report.
                        FileSyncModel.ResponseTag responseTag = (FileSyncModel.ResponseTag) request.tag();
                        if (responseTag != null) {
                            filePath = responseTag.mFilePath;
                        }
                        onCommon(EVENT_ID_UPLOAD_ERROR, response.code() + ", " + errorMsg + ", filePath = " + filePath);

                        // For these two messages the socket is closed by hand so the failed
                        // connection cannot be used again; the response is still returned to the
                        // caller unchanged.
                        if (!errorMsg.isEmpty() && (errorMsg.contains("Broken pipe") || errorMsg.contains("Connection reset"))) {
                            onCommon(EVENT_ID_UPLOAD_ERROR, response.code() + ", Broken pipe or Connection reset, filePath = " + filePath);
                            try {
                                Connection connection = chain.connection();
                                if (connection != null) {
                                    Socket socket = connection.socket();
                                    if (socket != null) {
                                        OutputStream outputStream = socket.getOutputStream();
                                        if (outputStream != null) {
                                            outputStream.close();
                                        }
                                        // Output is shut down only if closing the stream did not
                                        // already shut it, before the socket itself is closed.
                                        if (!socket.isOutputShutdown()) {
                                            socket.shutdownOutput();
                                        }
                                        socket.close();
                                    }
                                    if (CloudStorageLogUtil.isQeAssert()) {
                                        CloudStorageLogUtil.w(TAG, "intercept errorMsg = " + errorMsg);
                                    }
                                } else {
                                    CloudStorageLogUtil.w(TAG, "chain.connection failed");
                                }
                            } catch (Exception e) {
                                if (CloudStorageLogUtil.isQeAssert()) {
                                    CloudStorageLogUtil.w(TAG, "intercept close socket exception = " + e.getMessage());
                                }
                                onCommon(EVENT_ID_UPLOAD_ERROR, "socket.close failed. error = " + e.getMessage() + ", filePath = " + filePath);
                            }
                        }
                    }
                    return response;
                }
            });
        } catch (Exception e) {
            CloudStorageLogUtil.e(TAG, "NetonClient init failed. error = " + e.getMessage());
        }
        return null;
    }

    /**
     * 功能描述: 其他地方使用
     *
     * @param key       事件名
     * @param valuesMap 事件参数
     */
    public void onCommon(String key, Map<String, String> valuesMap) {
        if (mStatisticsDispatcher != null) {
            mStatisticsDispatcher.onCommon(mAppContext, key, valuesMap);
        }
    }

    /**
     * Wraps a single value into a one-entry map keyed by the event id itself; for example
     * ("cloud_sdk_upload_error", "404, Not Found, filePath = ") is sent as that key with the map
     * {cloud_sdk_upload_error=404, Not Found, filePath = }.
     */
    public void onCommon(String key, String value) {
        if (mStatisticsDispatcher != null) {
            Map<String, String> valuesMap = new HashMap<>();
            valuesMap.put(key, value);
            mStatisticsDispatcher.onCommon(mAppContext, key, valuesMap);
        }
    }

    public boolean isRelease() {
        // Counts as release whenever no debug server host is set, whether it is null or empty.
        return TextUtils.isEmpty(mOCloudSdkOptions.getDebugServerHost());
    }

    /**
     * 功能描述: 批量添加上传文件
     *
     * @param fileOptions 上传文件 OPtion 集合
     */
    public void addUploadFile(List<OCUploadOption> fileOptions) {
        if (fileOptions == null || fileOptions.size() == 0) {
            CloudStorageLogUtil.e(TAG, "fileOptions is empty.");
            return;
        }
        // If the environment check fails, every option in the batch gets the same error through
        // its own callback and nothing is queued.
        ErrorInfo error = checkEnv();
        if (error != null) {
            requestUploadConfigFail(fileOptions, error);
            return;
        }
        // A cached config starts the batch at once; otherwise the batch waits for an asynchronous
        // config request and fails as a whole if that request fails.
        ServerConfigManager.ServerConfig config = ServerConfigManager.getInstance().getServerConfig();
        if (config != null) {
            addUploadRequest(fileOptions, config);
        } else {
            IQueryHandler reqHandler = new IQueryHandler() {
                @Override
                public void onSuccess(ServerConfigManager.ServerConfig result) {
                    addUploadRequest(fileOptions, result);
                }

                @Override
                public void onFailure(ResponseInfo responseInfo) {
                    requestUploadConfigFail(fileOptions, responseInfo);
                    if (CloudStorageLogUtil.isQeAssert()) {
                        CloudStorageLogUtil.d(TAG, "reqUploadHost failed. error = " + responseInfo);
                    }
                }
            };
            ServerConfigManager.getInstance().updateServerConfig(mUploadHandler, true, reqHandler);
        }
    }

    /**
     * 功能描述: 添加文件到上传列表
     *
     * @param fileOption 上传文件 Option
     */
    public void addUploadFile(OCUploadOption fileOption) {
        if (fileOption == null) {
            CloudStorageLogUtil.e(TAG, "Option is empty.");
            return;
        }
        // Same flow as the batch version, but for one option.
        ErrorInfo error = checkEnv();
        if (error != null) {
            requestUploadConfigFail(fileOption, error);
            return;
        }
        ServerConfigManager.ServerConfig config = ServerConfigManager.getInstance().getServerConfig();
        if (config != null) {
            requestUpload(fileOption, config);
        } else {
            IQueryHandler reqHandler = new IQueryHandler() {
                @Override
                public void onSuccess(ServerConfigManager.ServerConfig result) {
                    requestUpload(fileOption, result);
                }

                @Override
                public void onFailure(ResponseInfo responseInfo) {
                    requestUploadConfigFail(fileOption, responseInfo);
                    if (CloudStorageLogUtil.isQeAssert()) {
                        CloudStorageLogUtil.d(TAG, "reqUploadHost failed. error = " + responseInfo);
                    }
                }
            };
            ServerConfigManager.getInstance().updateServerConfig(mUploadHandler, true, reqHandler);
        }
    }

    /**
     * 功能描述: 取消上传
     *
     * @param path 需要取消上传文件路径
     */
    public void cancel(String path) {
        // Only the first request with a matching path is cancelled; the list lock is held while
        // request.cancel runs.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        synchronized (mFileUploadRequests) {
            for (BaseUploadRequest request : mFileUploadRequests) {
                if (request != null && path.equals(request.getFilePath())) {
                    request.cancel();
                    break;
                }
            }
        }
    }

    /**
     * 功能描述: 暂停上传
     *
     * @param path 需要暂停上传文件路径
     */
    public void pause(String path) {
        // Only the first request with a matching path is paused; an empty or null path does
        // nothing.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        synchronized (mFileUploadRequests) {
            for (BaseUploadRequest request : mFileUploadRequests) {
                if (request != null && path.equals(request.getFilePath())) {
                    request.pause();
                    break;
                }
            }
        }
    }

    /**
     * 功能描述: 暂停所有文件上传
     */
    public void pauseAll() {
        synchronized (mFileUploadRequests) {
            for (BaseUploadRequest request : mFileUploadRequests) {
                request.pause();
            }
        }
    }

    /**
     * 功能描述: 取消所有文件上传
     */
    public void cancelAll() {
        synchronized (mFileUploadRequests) {
            for (BaseUploadRequest request : mFileUploadRequests) {
                request.cancel();
            }
        }
    }

    /**
     * 功能描述: 取消所有低优文件上传.即优先级为 2 的文件
     */
    public void cancelAllLow() {
        synchronized (mFileUploadRequests) {
            for (BaseUploadRequest request : mFileUploadRequests) {
                // Requests whose priority is 2 are cancelled and all others are left running.
                if (request.getPriority() == 2) {
                    request.cancel();
                }
            }
        }
    }

    /**
     * 功能描述: 新的上传请求
     */
    private void addNewRequest(BaseUploadRequest request) {
        // 添加到链表中
        synchronized (mFileUploadRequests) {
            mFileUploadRequests.add(request);
        }
    }

    /**
     * 功能描述: 检查网络，环境等情况
     */
    private ErrorInfo checkEnv() {
        // The checks run in order (network, then init, then DNS host) and the first failure is
        // returned; null means all passed.
        if (!AndroidNetwork.isNetWorkReady()) {
            CloudStorageLogUtil.w(TAG, "Network not connected.");
            return new ErrorInfo(-103, "Network not connected");
        }
        // Read under the same lock that init holds, so a concurrent init is either seen as
        // finished or not yet begun.
        synchronized (this) {
            if (!mInited) {
                CloudStorageLogUtil.w(TAG, "OCloudSDK must be initialized.");
                return new ErrorInfo(-102, "OCloudSDK must be initialized");
            }
        }

        String dns = HostProvider.getDnsHost();
        if (TextUtils.isEmpty(dns)) {
            CloudStorageLogUtil.w(TAG, "DNS host must be set. SDKType=releaseEuex");
            return new ErrorInfo(-101, "DNS host must be set");
        }
        return null;
    }

    /**
     * 功能描述: 检查OCUploadOption 信息配置是否可用
     */
    private ErrorInfo checkOCUploadOption(OCUploadOption option) {
        String optionExceptionMsg = "";
        if (option == null) {
            optionExceptionMsg = "Option is NULL";
            CloudStorageLogUtil.w(TAG, "getOptionExceptionMsg " + optionExceptionMsg);
            return new ErrorInfo(-111, "invalid OCUploadOption: " + optionExceptionMsg);
        }

        if (!option.isValid()) {
            optionExceptionMsg = "File path or callback is unavailable";
            CloudStorageLogUtil.w(TAG, "getOptionExceptionMsg " + optionExceptionMsg + ", file path = " + option.getFilePath());
            return new ErrorInfo(-111, "invalid OCUploadOption: " + optionExceptionMsg);
        }
        // Any in-flight request with the same file path rejects the new option with -112, even if
        // its other settings differ.
        synchronized (mFileUploadRequests) {
            for (BaseUploadRequest request : mFileUploadRequests) {
                if (request != null && request.getFilePath().equals(option.getFilePath())) {
                    optionExceptionMsg = "Duplicate request";
                    CloudStorageLogUtil.w(TAG, "getOptionExceptionMsg " + optionExceptionMsg + ", file path = " + option.getFilePath());
                    return new ErrorInfo(-112, "invalid OCUploadOption: " + optionExceptionMsg);
                }
            }
        }
        return null;
    }

    /**
     * 功能描述: 删除上传链表中的文件
     *
     * @param option OCloudSyncManager 上传文件Option
     */
    private void removeUploadRequest(OCUploadOption option) {
        if (option == null) {
            CloudStorageLogUtil.d(TAG, "removeUploadRequest() option is null");
            return;
        }
        synchronized (mFileUploadRequests) {
            for (BaseUploadRequest request : mFileUploadRequests) {
                // Matched by option equality, not by path; removal is followed by break so the
                // loop's iterator is not used after the list has changed.
                if (option.equals(request.getOption())) {
                    mFileUploadRequests.remove(request);
                    break;
                } else if (CloudStorageLogUtil.isQeAssert()) {
                    CloudStorageLogUtil.d(TAG, "=== removeUploadRequest() file path = " + option.getFilePath());
                }
            }
        }
    }

    // 上传完成之后的回调函数
    private ICompleteCallback mCompleteCallback = new ICompleteCallback() {
        @Override
        public void onComplete(OCUploadOption option, int succeed, String error, ResponseInfo response) {
            if (CloudStorageLogUtil.isQeAssert()) {
                CloudStorageLogUtil.e(TAG, "=== onComplete. file path = " + option.getFilePath() + ", resultCode = " + succeed + ", response = " + response);
            }
            // Only valid options have their own callback invoked, but removal from the list
            // happens in every case so the path can be uploaded again.
            if (option != null && option.isValid()) {
                ICompleteCallback callback = option.getCompleteCallback();
                if (callback != null) {
                    callback.onComplete(option, succeed, error, response);
                }
            }
            removeUploadRequest(option);
        }
    };

    private void requestUploadConfigFail(List<OCUploadOption> fileOptions, ResponseInfo responseInfo) {
        for (OCUploadOption option : fileOptions) {
            requestUploadConfigFail(option, responseInfo);
        }
    }

    private void requestUploadConfigFail(OCUploadOption option, ResponseInfo responseInfo) {
        if (option != null && option.isValid() && option.getCompleteCallback() != null) {
            // Every rejection reaches the caller through its own completion callback with result
            // code 2 and the error's message; options without a valid callback are only logged.
            option.getCompleteCallback().onComplete(option, 2, responseInfo.mError, responseInfo);
            CloudStorageLogUtil.w(TAG, "uploadFailed, errCode= " + responseInfo.mStatusCode
                    + ", msg=" + responseInfo.mError + ", path=" + option.getFilePath());
        } else {
            CloudStorageLogUtil.w(TAG, "uploadFailed, errCode= " + responseInfo.mStatusCode + ", msg=" + responseInfo.mError);
        }
    }

    private void addUploadRequest(List<OCUploadOption> fileOptions, ServerConfigManager.ServerConfig result) {
        // The list lock is held for the whole batch, and monitors are reentrant, so the nested
        // locks below do not block. Because each request is added before the next option is
        // checked, a batch holding the same path twice queues the first and rejects the second as
        // a duplicate.
        synchronized (mFileUploadRequests) {
            for (OCUploadOption option : fileOptions) {
                requestUpload(option, result);
            }
        }
    }

    /**
     * Checks run in order: option validity and duplicates, then directory (-113), existence
     * (-114), and zero length (-115); the first failure is reported and the file is not queued.
     */
    private void requestUpload(OCUploadOption option, ServerConfigManager.ServerConfig result) {
        if (CloudStorageLogUtil.isQeAssert()) {
            CloudStorageLogUtil.e(TAG, "=== requestUpload() start = " + option.getFilePath());
        }
        ErrorInfo errInfo = checkOCUploadOption(option);
        if (errInfo != null) {
            requestUploadConfigFail(option, errInfo);
            return;
        }

        File uploadFile = new File(option.getFilePath());
        if (uploadFile.isDirectory()) {
            requestUploadConfigFail(option, new ErrorInfo(-113, "not support upload dir"));
            return;
        }
        if (!uploadFile.exists()) {
            requestUploadConfigFail(option, new ErrorInfo(-114, "file not exist"));
            return;
        }
        if (uploadFile.length() <= 0) {
            requestUploadConfigFail(option, new ErrorInfo(-115, "file size is zero"));
            return;
        }
        BaseUploadRequest fileUploadRequest;
        // Files under 4 * 1024 * 1024 = 4,194,304 bytes use the small-file request; a file of
        // exactly 4,194,304 bytes or more uses the resumable request, which is also the only one
        // given the configuration holding the recorder.
        if (uploadFile.length() < 4 * 1024 * 1024) {
            fileUploadRequest = new SmallFileUploadRequest(mUploadHandler, option, result, mAppContext, mCompleteCallback);
        } else {
            fileUploadRequest = new ResumeAliFileUploadRequest(mUploadHandler, option, mConfig, result, mAppContext, mCompleteCallback);
        }

        // Added to the list before it is posted, so pause, cancel and the completion callback can
        // find it as soon as it starts running on the handler thread.
        addNewRequest(fileUploadRequest);

        mUploadHandler.post(fileUploadRequest);
    }
}
