package com.heytap.cloud.sdk.cloudstorage.http;

import com.heytap.cloud.sdk.cloudstorage.utils.StringMap;

import org.json.JSONObject;

/**
 * One request's outcome: the HTTP status, or the server's own "code" when it answered 200 with a
 * JSON body, or a negative client-side code.
 */
public class ResponseInfo {
    /**
     * Client-side codes are negative, so they cannot collide with an HTTP status.
     */
    public static final int PAUSED = -2;
    public static final int DELETED = -7;
    public static final int NETWORK_TIMEOUT = -1001;
    public static final int UNKNOWN_HOST = -1003;
    public static final int CANNOT_CONNECT = -1004;
    public static final int CONNECTION_BROKEN = -1005;

    // The server's codes, sent as "code" in a 200 JSON answer.
    public static final int ACCESS_TOKEN_EXPIRE = 4001;
    public static final int PUBLIC_KEY_EXPIRE = 4002;
    public static final int SWITCH_SERVER = 4003;
    /**
     * 598 and 599 fall inside 5xx, so needRetry treats a missing block or context as retryable.
     */
    public static final int BLOCK_MISSING = 598;
    public static final int CONTEXT_MISSING = 599;

    /**
     * The header only has to be present to mark the response as throttled; its value is never
     * read.
     */
    private static final String IO_LIMIT_LEVEL = "ocloud-io-limit-level";

    public final JSONObject mBody;
    public final StringMap mHeaders;
    public final int mStatusCode;
    public final String mHost;
    public final String mPath;
    public final String mIp;
    public final int mPort;
    public final long mDuration;
    public final long mSent;
    public final String mError;

    public ResponseInfo(JSONObject body, StringMap headers, int statusCode, String host, String path,
            String ip, int port, long duration, long sent, String error) {
        mBody = body;
        mHeaders = headers;
        mStatusCode = statusCode;
        mHost = host;
        mPath = path;
        mIp = ip;
        mPort = port;
        mDuration = duration;
        mSent = sent;
        mError = error;
    }

    public static ResponseInfo paused() {
        return new ResponseInfo(null, null, PAUSED, "", "", "", -1, 0, 0, "upload paused");
    }

    public static ResponseInfo deleted() {
        return new ResponseInfo(null, null, DELETED, "", "", "", -1, 0, 0, "upload cancelled");
    }

    /**
     * Only exactly 200 counts; any other 2xx status is not OK.
     */
    public boolean isOK() {
        return mStatusCode == 200;
    }

    public boolean isPaused() {
        return mStatusCode == PAUSED;
    }

    public boolean isDeleted() {
        return mStatusCode == DELETED;
    }

    /**
     * Covers timeout, unknown host, refused connect and broken connection; only the last of these
     * is also in needRetry.
     */
    public boolean isNetworkBroken() {
        return mStatusCode == NETWORK_TIMEOUT || mStatusCode == UNKNOWN_HOST
                || mStatusCode == CANNOT_CONNECT || mStatusCode == CONNECTION_BROKEN;
    }

    public boolean isConnectionBroken() {
        return mStatusCode == CONNECTION_BROKEN;
    }

    public boolean accessTokenExpire() {
        return mStatusCode == ACCESS_TOKEN_EXPIRE;
    }

    public boolean publicKeyExpire() {
        return mStatusCode == PUBLIC_KEY_EXPIRE;
    }

    public boolean needSwitchServerAndUpdateConfig() {
        return mStatusCode == SWITCH_SERVER;
    }

    public boolean isUnderTrafficLimit() {
        return mHeaders != null && mHeaders.get(IO_LIMIT_LEVEL) != null;
    }

    /**
     * Expired token or key, a broken connection, a server switch, a missing block and 5xx.
     */
    public boolean needRetry() {
        // Example: 503 and 599 retry, 404 and 600 do not, and neither do a timeout or an unknown
        // host.
        return accessTokenExpire() || publicKeyExpire() || isConnectionBroken()
                || needSwitchServerAndUpdateConfig() || (mStatusCode >= 500 && mStatusCode < 600);
    }

    @Override
    public String toString() {
        return "{status:" + mStatusCode + ", host:" + mHost + ", path:" + mPath + ", ip:" + mIp
                + ", port:" + mPort + ", duration:" + mDuration + ", sent:" + mSent
                + ", error:" + mError + ", body:" + mBody + "}";
    }
}
