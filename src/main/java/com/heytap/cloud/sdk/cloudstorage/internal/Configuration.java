/*
 * Holds the settings for chunked, resumable uploads: chunk size, the size threshold for chunking,
 * the retry limit, a recorder for resume state and a key generator that maps file paths to record
 * keys. Builder supplies defaults, and the built object is read-only except for mCachePath. The
 * Builder constructor and build both read the app's files directory through OCloudSyncManager, so
 * its app context must be available first.
 */
package com.heytap.cloud.sdk.cloudstorage.internal;

import com.heytap.cloud.sdk.cloudstorage.common.OCloudSyncManager;
import com.heytap.cloud.sdk.cloudstorage.utils.CloudStorageLogUtil;

import java.io.File;
import java.io.IOException;

public final class Configuration {

    private final static String TAG = "Configuration";

    public final int mChunkSize;
    public final int mPutThreshold;
    public final IRecorder mRecorder;
    public final int mRetryMax;
    public final IKeyGenerator mKeyGen;

    public String mCachePath;

    private Configuration(Builder builder) {
        mChunkSize = builder.mChunkSize;
        mPutThreshold = builder.mPutThreshold;
        mRecorder = builder.mRecorder;
        mKeyGen = getKeyGen(builder.mKeyGen);
        mRetryMax = builder.mRetryMax;

        mCachePath = getCachePath();
    }

    /**
     * 在断点续上传中，需要将文件路径根据一定的规则转换成对应的信息，在恢复的时候根据这个信息重新找到该文件。 这里需要有一个唯一的映射规则，在文件路径+上传参数唯一时，不存在冲突。
     *
     * @param keyGen 信息映射规则的实现
     * @return 最终的映射规则
     */
    private IKeyGenerator getKeyGen(IKeyGenerator keyGen) {
        // The default key is upKey, then "_._", then the reversed path, so "k" with "/a/b.txt"
        // gives "k_._txt.b/a/".
        if (keyGen == null) {
            return new IKeyGenerator() {
                @Override
                public String gen(String upKey, String filePath) {
                    return upKey + "_._" + new StringBuffer(filePath).reverse();
                }
            };
        }
        return keyGen;
    }

    /**
     * Creates filesDir/ocloudsdk/ when it is missing and returns the path with its trailing slash.
     */
    private String getCachePath() {
        //filesDir：data/data/[package]/files/
        String path = OCloudSyncManager.getInstance().getAppContext().getFilesDir().getAbsolutePath() + "/ocloudsdk/";
        File f = new File(path);
        if (!f.exists()) {
            f.mkdirs();
        }
        return path;
    }

    public static class Builder {
        private IRecorder mRecorder = null;
        private IKeyGenerator mKeyGen = null;

        // 块大小，分片上传时使用。默认 512K
        private int mChunkSize = 512 * 1024;
        // 分片上传的阈值。默认 4M
        private int mPutThreshold = 4 * 1024 * 1024;
        // 重试次数
        private int mRetryMax = 3;

        /**
         * The default recorder stores under filesDir/recorders/. If FileRecorder throws
         * IOException, the recorder stays null and the configuration is built without one.
         */
        public Builder() {
            try {
                String recorderDir = OCloudSyncManager.getInstance().getAppContext().getFilesDir().getAbsolutePath() + "/recorders/";
                mRecorder = new FileRecorder(recorderDir);
            } catch (IOException e) {
                CloudStorageLogUtil.e(TAG, "new FileRecorder failed. error = "+e.getMessage());
                mRecorder = null;
            }
        }
        

        /**
         * 设置断点续传文件的记录文件保存接口。 可通过实现 IRecorder 接口来实现数据存取
         *
         * @param recorder 记录接口实现
         * @return Builder
         */
        public Builder recorder(IRecorder recorder) {
            this.mRecorder = recorder;
            return this;
        }

        /**
         * Sets the recorder and key generator together; a null generator falls back to the default
         * one at build.
         */
        public Builder recorder(IRecorder recorder, IKeyGenerator g) {
            this.mRecorder = recorder;
            this.mKeyGen = g;
            return this;
        }

        /**
         * Values are stored as given, with no range check.
         */
        public Builder chunkSize(int chunkSize) {
            this.mChunkSize = chunkSize;
            return this;
        }

        public Builder putThreshhold(int putThreshhold) {
            this.mPutThreshold = putThreshhold;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
