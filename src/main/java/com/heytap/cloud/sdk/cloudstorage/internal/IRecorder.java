package com.heytap.cloud.sdk.cloudstorage.internal;

/**
 * 续传记录接口
 */

public interface IRecorder {
    void set(String key, byte[] value);

    byte[] get(String key);

    /**
     * 删除对应key值的续传记录
     */
    void del(String key);

    /**
     * 删除所有续传记录
     */
    void delAll();

    /**
     * Asks the server to drop the upload stored under fileKey, signed with the key and token the
     * upload used, unlike del, which only clears the local record.
     */
    void removeServerRecord(String fileKey, String filePath, String aesSecretKey, String accessToken);

    /**
     * 清除已过期的文件记录
     */
    void checkAllRecord();
}
