package com.heytap.cloud.sdk.cloudstorage.utils;

import java.util.zip.CRC32;

public final class Crc32 {

    public static long bytes(byte[] data) {
        return bytes(data, 0, data.length);
    }

    /**
     * The result is the unsigned 32-bit value held in a long, from 0 to 4294967295.
     */
    public static long bytes(byte[] data, int offset, int length) {
        CRC32 crc = new CRC32();
        crc.update(data, offset, length);
        return crc.getValue();
    }
}
