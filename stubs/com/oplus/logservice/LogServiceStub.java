/*
 * Stand-in for the log upload service that the cloud-storage SDK talks to (not part of this
 * project). A small working replacement on 127.0.0.1, written from the SDK's calls: it hands out
 * its server config and RSA public key, issues access tokens for the AES session keys it receives,
 * checks token, signature and CRC of every upload call, decrypts the bodies and stores each
 * uploaded file, small or multipart, by its file name under the folder it is given.
 */
package com.oplus.logservice;

import com.heytap.cloud.sdk.cloudstorage.http.ResponseInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class LogServiceStub {
    private static final String BUCKET = "logback";
    private static final int BAD_REQUEST = 400;
    private static final int NOT_FOUND = 404;

    private final File mStoreDir;
    private final KeyPair mKeyPair;
    private final HttpServer mServer;
    private final String mBaseUrl;
    // access token -> AES session key
    private final Map<String, String> mTokens = new HashMap<>();
    // upload id -> multipart upload
    private final Map<String, Upload> mUploads = new HashMap<>();
    // block context -> block being assembled
    private final Map<String, ByteArrayOutputStream> mBlocks = new HashMap<>();
    private boolean mDamageNextBody;
    private String mRefusedPath = "";
    private int mRefusedCode;
    private int mRefusals;

    private static class Upload {
        final String key;
        final String fileName;
        final TreeMap<Integer, String> parts = new TreeMap<>();

        Upload(String key, String fileName) {
            this.key = key;
            this.fileName = fileName;
        }
    }

    /** A signed call's checked headers. */
    private static class Call {
        String key;
        String fileName;
        byte[] body;
    }

    /**
     * Listens on 127.0.0.1 at port (0: a port of its own choosing) and stores into storeDir.
     */
    public LogServiceStub(File storeDir, int port) throws Exception {
        mStoreDir = storeDir;
        storeDir.mkdirs();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        mKeyPair = generator.generateKeyPair();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newFixedThreadPool(4));
        mServer.start();
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        System.out.println("LogService: listening on " + mBaseUrl + ", storing into " + storeDir);
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Forgets every access token it issued, as the service does when they expire. */
    public synchronized void revokeTokens() {
        mTokens.clear();
    }

    /** Takes the next upload body as damaged in transit, so its CRC check fails. */
    public synchronized void damageNextBody() {
        mDamageNextBody = true;
    }

    /**
     * Answers the next times signed calls whose path starts with path with code, as a busy or
     * moving service does.
     */
    public synchronized void refuseNext(String path, int code, int times) {
        mRefusedPath = path;
        mRefusedCode = code;
        mRefusals = times;
    }

    public synchronized int getPendingUploadCount() {
        return mUploads.size();
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            answer = dispatch(exchange, exchange.getRequestURI().getPath(), body);
        } catch (Exception e) {
            answer = error(BAD_REQUEST, String.valueOf(e));
        }
        if (answer.optInt("code") != 200) {
            System.out.println("LogService: refused " + exchange.getRequestURI() + ": " + answer);
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized JSONObject dispatch(HttpExchange exchange, String path, byte[] body) throws Exception {
        if (path.equals("/logservice/v1/get_server_config")) {
            return ok(serverConfig());
        } else if (path.equals("/logservice/v1/get_access_token")) {
            return accessToken(new JSONObject(new String(body, StandardCharsets.UTF_8)));
        } else if (path.equals("/httpdns/v1/get_region_dns")) {
            String region = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("regionCode");
            if (region.isEmpty()) {
                return error(BAD_REQUEST, "regionCode missing");
            }
            // This one service serves every region.
            return ok(new JSONObject().put("ostorageUrlDNS", mBaseUrl));
        }
        Call call = new Call();
        JSONObject refused = check(exchange, body, call);
        if (refused != null) {
            return refused;
        }
        if (mRefusals > 0 && path.startsWith(mRefusedPath)) {
            mRefusals--;
            return error(mRefusedCode, "refused as asked");
        }
        String[] parts = path.split("/");
        if (path.equals("/logservice/v1/small_file_upload")) {
            byte[] data = decrypt(call);
            if (data == null) {
                return error(BAD_REQUEST, "OCLOUD-CRC32 mismatch");
            }
            store(call.fileName, data);
            return ok(new JSONObject().put("key", call.fileName));
        } else if (path.equals("/logservice/v1/ali/init_multipart_upload")) {
            Upload upload = new Upload(call.fileName + "-" + UUID.randomUUID(), call.fileName);
            String uploadId = UUID.randomUUID().toString();
            mUploads.put(uploadId, upload);
            return ok(new JSONObject().put("uploadId", uploadId).put("key", upload.key));
        } else if (path.startsWith("/logservice/v1/ali/mkblk/")) {
            byte[] data = decrypt(call);
            if (data == null) {
                return error(BAD_REQUEST, "OCLOUD-CRC32 mismatch");
            }
            String ctx = UUID.randomUUID().toString();
            ByteArrayOutputStream block = new ByteArrayOutputStream(Integer.parseInt(parts[5]));
            block.write(data);
            mBlocks.put(ctx, block);
            return ok(new JSONObject().put("ctx", ctx).put("crc32", crc32(call.body)));
        } else if (path.startsWith("/logservice/v1/ali/bput/")) {
            ByteArrayOutputStream block = mBlocks.get(parts[5]);
            int offset = Integer.parseInt(parts[6]);
            if (block == null) {
                return error(ResponseInfo.CONTEXT_MISSING, "unknown ctx");
            }
            if (offset > block.size()) {
                return error(BAD_REQUEST, "offset " + offset + " past block end " + block.size());
            }
            byte[] data = decrypt(call);
            if (data == null) {
                return error(BAD_REQUEST, "OCLOUD-CRC32 mismatch");
            }
            // A chunk sent again after an interruption replaces what followed its offset.
            byte[] head = Arrays.copyOf(block.toByteArray(), offset);
            block.reset();
            block.write(head);
            block.write(data);
            return ok(new JSONObject().put("ctx", parts[5]).put("crc32", crc32(call.body)));
        }
        JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
        if (path.equals("/logservice/v1/delete_invalid_file")) {
            return deleteUpload(json.optString("key"));
        }
        Upload upload = mUploads.get(json.optString("uploadId"));
        if (upload == null || !upload.key.equals(json.optString("key"))) {
            return error(NOT_FOUND, "unknown upload");
        }
        if (path.equals("/logservice/v1/ali/upload_part")) {
            String ctx = json.optString("ctx");
            if (!mBlocks.containsKey(ctx)) {
                return error(ResponseInfo.BLOCK_MISSING, "block missing");
            }
            upload.parts.put(json.getInt("partNumber"), ctx);
            return ok(new JSONObject());
        } else if (path.equals("/logservice/v1/ali/upload_complete")) {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            for (String ctx : upload.parts.values()) {
                file.write(mBlocks.get(ctx).toByteArray());
            }
            store(upload.fileName, file.toByteArray());
            dropUpload(json.optString("uploadId"));
            return ok(new JSONObject().put("key", upload.key));
        }
        return error(NOT_FOUND, "no such call: " + path);
    }

    private JSONObject serverConfig() throws Exception {
        return new JSONObject()
                .put("hostName", mBaseUrl)
                .put("manufacturer", 1)
                .put("bucket", BUCKET)
                .put("serverVersion", 1)
                .put("appPk", Base64.getEncoder().encodeToString(mKeyPair.getPublic().getEncoded()));
    }

    private JSONObject accessToken(JSONObject request) throws Exception {
        String key;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, mKeyPair.getPrivate());
            key = new String(rsa.doFinal(Base64.getDecoder().decode(request.getString("authToken"))),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Encrypted with a key that is not ours: the client gets the current config.
            return error(ResponseInfo.PUBLIC_KEY_EXPIRE, "public key expired")
                    .put("config", serverConfig().toString());
        }
        String token = UUID.randomUUID().toString();
        mTokens.put(token, key);
        return ok(new JSONObject().put("accessToken", token));
    }

    /**
     * Checks the access token and OCLOUD-SIGN; fills call, or returns the refusal.
     */
    private JSONObject check(HttpExchange exchange, byte[] body, Call call) throws Exception {
        String token = header(exchange, "OCLOUD-ACCESSTOKEN");
        call.key = mTokens.get(token);
        if (call.key == null) {
            return error(ResponseInfo.ACCESS_TOKEN_EXPIRE, "access token expired");
        }
        String filePath = new String(Base64.getUrlDecoder().decode(header(exchange, "OCLOUD-FILENAME")),
                StandardCharsets.UTF_8);
        String sign = md5(call.key + token + BUCKET + filePath + header(exchange, "OCLOUD-IMEI")
                + header(exchange, "OCLOUD-VERSION") + call.key);
        if (!sign.equals(header(exchange, "OCLOUD-SIGN"))) {
            return error(BAD_REQUEST, "OCLOUD-SIGN mismatch");
        }
        call.fileName = new File(filePath).getName();
        call.body = body;
        String crc = exchange.getRequestHeaders().getFirst("OCLOUD-CRC32");
        if (crc != null && (mDamageNextBody || !crc.equals(String.valueOf(crc32(body))))) {
            mDamageNextBody = false;
            call.body = null;
        }
        return null;
    }

    /** The body decrypted with the token's session key; null when its CRC did not match. */
    private static byte[] decrypt(Call call) throws Exception {
        if (call.body == null) {
            return null;
        }
        byte[] key = new byte[call.key.length() / 2];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(call.key.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return aes.doFinal(call.body);
    }

    private JSONObject deleteUpload(String key) {
        Iterator<Map.Entry<String, Upload>> it = mUploads.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Upload> entry = it.next();
            if (entry.getValue().key.equals(key)) {
                mBlocks.keySet().removeAll(entry.getValue().parts.values());
                it.remove();
                System.out.println("LogService: dropped upload " + key);
                return ok(new JSONObject());
            }
        }
        return error(NOT_FOUND, "unknown key " + key);
    }

    private void dropUpload(String uploadId) {
        mBlocks.keySet().removeAll(mUploads.remove(uploadId).parts.values());
    }

    private void store(String fileName, byte[] data) throws IOException {
        File out = new File(mStoreDir, fileName);
        Files.write(out.toPath(), data);
        System.out.println("LogService: stored " + out + " (" + data.length + " bytes)");
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        // The SDK signs a missing value as the text "null".
        return value == null ? "null" : value;
    }

    private static long crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        return crc.getValue();
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static JSONObject ok(JSONObject data) {
        try {
            return new JSONObject().put("code", 200).put("data", data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(int code, String msg) {
        try {
            return new JSONObject().put("code", code).put("errmsg", msg);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
