/*
 * Produces lower-case hexadecimal MD5 digests of strings, byte arrays and files. String input is
 * encoded, UTF-8 by default, and handed to the byte-array version. File input is streamed in
 * 1024-byte chunks. Digests are turned into text by convertToHexString, so a successful MD5 result
 * is 32 characters.
 */
package com.heytap.cloud.sdk.cloudstorage.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {
    // 缓存字节接接收流大小
    private static final int BYTE_BUFFER_LENGTH = 1024;

    /**
     * 获取文本的 Md5 摘要值
     * @param text 文本
     * @return Md5 摘要值
     */
    public static String calcMd5(String text) {
        return calcMd5(text, "UTF-8");
    }

    /**
     * 计算特定编码的文本的 Md5 摘要值
     *
     * @param text 文本
     * @param encoding 编码
     * @return Md5 摘要值
     */
    private static String calcMd5(String text, String encoding) {
        // Null text gives null, not a digest.
        if (text == null) {
            return null;
        }
        try {
            if (encoding == null) {
                encoding = "UTF-8";
            }

            // An unknown encoding name is logged and gives null.
            return calcMd5(text.getBytes(encoding));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String calcMd5(byte[] content) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(content);
            return convertToHexString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable. The result is then the decimal String hashCode of
        // the bytes read as UTF-8, such as "-1234", not a 32-character hex digest.
        return String.valueOf(new String(content, StandardCharsets.UTF_8).hashCode());
    }

    /**
     * 计算文件摘要
     */
    public static String getMD5(File updateFile) {
        InputStream fis = null;
        MessageDigest MD5 = null;
        try {
            fis = new FileInputStream(updateFile);
            MD5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[BYTE_BUFFER_LENGTH];
            int numRead = fis.read(buffer, 0, BYTE_BUFFER_LENGTH);
            // read returns -1 at the end of the stream, which ends the loop.
            while (numRead > 0) {
                MD5.update(buffer, 0, numRead);
                numRead = fis.read(buffer, 0, BYTE_BUFFER_LENGTH);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            MD5 = null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // An empty string comes back after a read error or when MD5 itself is unavailable.
        if (MD5 != null) {
            return convertToHexString(MD5.digest());
        } else {
            return "";
        }
    }

    /**
     * Each byte becomes two lower-case hex digits: -1 is shifted to 255 and gives "ff", and 10 is
     * padded to "0a".
     */
    private static String convertToHexString(byte[] data) {
        int i;
        StringBuffer buf = new StringBuffer("");
        for (int offset = 0; offset < data.length; offset++) {
            i = data[offset];
            if (i < 0) i += 256;
            if (i < 16) buf.append("0");
            buf.append(Integer.toHexString(i));
        }
        return buf.toString();
    }
}
