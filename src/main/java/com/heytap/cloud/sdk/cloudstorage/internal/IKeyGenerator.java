/*
 * Produces the storage key string recorded for a given key and file path.
 */
package com.heytap.cloud.sdk.cloudstorage.internal;

/**
 * 记录文件存储key
 */
public interface IKeyGenerator {
    String gen(String key, String path);
}
