/*
 * Sends JSON or byte-array POST requests through the CloudNetonClient singleton, either blocking
 * or asynchronously, and turns each outcome into an ErrorInfo or ResponseInfo passed to an
 * ICompletionHandler. Each public entry point checks the url and content, builds a RequestBody,
 * copies the caller's headers and attaches a ResponseTag as the OkHttp request tag before the call
 * runs. An HTTP response goes to onResult, which reads the body and works out a status code and
 * error text; an IOException goes to onFailed, which maps the exception type to a ResponseInfo
 * error code. The ResponseTag is the state shared with the network layer: its ip, duration and
 * auth-expired fields are read once a response arrives, and cancel hands the same object to the
 * client.
 */
package com.heytap.cloud.sdk.cloudstorage.http;

import android.text.TextUtils;

import com.heytap.cloud.sdk.cloudstorage.common.ErrorInfo;
import com.heytap.cloud.sdk.cloudstorage.common.OCloudSyncManager;
import com.heytap.cloud.sdk.cloudstorage.internal.CountingRequestBody;
import com.heytap.cloud.sdk.cloudstorage.internal.ICancellationHandler;
import com.heytap.cloud.sdk.cloudstorage.internal.ICompletionHandler;
import com.heytap.cloud.sdk.cloudstorage.internal.IProgressHandler;
import com.heytap.cloud.sdk.cloudstorage.utils.CloudStorageLogUtil;
import com.heytap.cloud.sdk.cloudstorage.utils.StringMap;
import com.heytap.cloud.sdk.cloudstorage.utils.StringUtils;
import com.heytap.cloud.sdk.cloudstorage.utils.SystemPropertiesGet;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class FileSyncModel {
    private static final String TAG = "FileSyncModel";

    /**
     * JsonMime is compared against the response content type in onResult to decide whether the
     * response body is parsed as JSON.
     */
    public static final String JsonMime = "application/json";
    public static final String TextMime = "text/plain";
    public static final String FormMime = "application/x-www-form-urlencoded";
    public static final String ContentTypeHeader = "Content-Type";
    public static final String DefaultMime = "application/octet-stream";

    /**
     * In onResult a JSON parse failure replaces the error text only below this HTTP code: a 200
     * with a broken body reports the parse message, while a 500 keeps its earlier error.
     */
    private static final int RESPONSE_CODE_LIMIT = 300;

    /**
     * Becomes the OkHttp request tag. onResult reads mIp, mDuration and mIsAuthExpired from it,
     * and cancel passes it to the client; the defaults are an empty ip, zero duration and false.
     */
    public static class ResponseTag {
        public String mFilePath;
        /**
         * When true, onResult reports an HTTP 403 as raw code -9.
         */
        public boolean mIsAuthExpired = false;
        public String mIp = "";
        public long mDuration = 0;
    }

    /**
     * 同步请求，结果通过回调返回
     */
    public static void post(ResponseTag tag,  final String url, JSONObject content, String mime,
            StringMap headers, final ICompletionHandler completeHandler,
            ICancellationHandler cancellationHandler) {
        // A missing url or null content is reported as -211 and nothing is sent.
        if (TextUtils.isEmpty(url) || content == null) {
            if (completeHandler != null) {
                ErrorInfo errorInfo = new ErrorInfo(-211, "url or content is empty");
                completeHandler.complete(errorInfo, null);
            }
            return;
        }

        // Declared outside the try so the finally block can close whatever response was obtained.
        Response response = null;
        RequestBody body;
        try {
            // Any exception while building the body is reported as -211 and the request is not
            // sent.
            body = RequestBody.create(MediaType.parse(mime), content.toString());
        } catch (Exception e) {
            CloudStorageLogUtil.e(TAG, "create request by jsonObject falied. error = " + e.getMessage());
            if (completeHandler != null) {
                ErrorInfo errorInfo = new ErrorInfo(-211,
                        "create request body exception: " + e.getMessage());
                completeHandler.complete(errorInfo, null);
            }
            return;
        }
        // Request body and headers are logged only when isQeAssert is on.
        if (CloudStorageLogUtil.isQeAssert()) {
            CloudStorageLogUtil.d(TAG, "postAsync() request body= " + content);
            CloudStorageLogUtil.d(TAG, "postAsync() url = " + url + ", headers = "
                    + (headers == null ? null : headers.formString()));
        }

        Request.Builder requestBuilder = new Request.Builder();
        if (headers != null) {
            // Headers with null values are skipped. addHeader appends, so a repeated key produces
            // several header lines, and a header the builder rejects is printed and skipped while
            // the rest are still added.
            headers.forEach(new StringMap.Consumer() {
                @Override
                public void accept(String key, Object value) {
                    if (value != null) {
                        try {
                            requestBuilder.addHeader(key, value.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        // A fresh tag ensures the request always carries a ResponseTag whose fields can be read
        // below.
        if (tag == null) {
            tag = new ResponseTag();
        }
        Request request = null;

        try {
            // execute blocks the calling thread, so the completion handler runs on this thread
            // before post returns. Only IOException is caught here; anything else thrown while
            // building or executing propagates to the caller.
            request = requestBuilder.tag(tag).post(body).url(url).build();
            response = CloudNetonClient.getInstance().execute(request);
            // A null response is reported through onFailed as an IOException with the message
            // "server error.".
            if (response != null) {
                onResult(response, tag.mIp, tag.mDuration, tag.mIsAuthExpired, completeHandler);
            } else {
                onFailed(request, new IOException("server error."), completeHandler);
            }
        } catch (IOException e) {
            onFailed(request, e, completeHandler);
        }
        finally {
            // The response is closed only after onResult has read its body, so the handler must
            // not keep using the Response itself.
            if (null != response) {
                response.close();
            }
        }
    }

    /**
     * 同步上传
     * */
    public static Response post(ResponseTag tag, final String url, JSONObject content,
            String mime, StringMap headers) {
        // Returns null for a missing url or content, for a body that cannot be built, and when
        // execute throws. The caller owns any returned Response and must close it.
        if (TextUtils.isEmpty(url) || content == null) {
            return null;
        }
        Response response = null;
        RequestBody body;
        try {
            body = RequestBody.create(MediaType.parse(mime), content.toString());
        } catch (Exception e) {
            CloudStorageLogUtil.e(TAG, "create request by jsonObject falied. error = " + e.getMessage());
            return null;
        }

        if (CloudStorageLogUtil.isQeAssert()) {
            CloudStorageLogUtil.d(TAG, "postAsync() url = " + url + ", headers = "
                    + (headers == null ? null : headers.formString()));
            CloudStorageLogUtil.d(TAG, "postAsync() body = " + content.toString());
        }

        Request.Builder requestBuilder = new Request.Builder();
        if (headers != null) {
            headers.forEach(new StringMap.Consumer() {
                @Override
                public void accept(String key, Object value) {
                    try {
                        // Unlike the other header loops, this one also skips empty keys.
                        if (!TextUtils.isEmpty(key) && value != null) {
                            requestBuilder.addHeader(key, value.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        if (tag == null) {
            tag = new ResponseTag();
        }
        try {
            Request request = requestBuilder.tag(tag).post(body).url(url).build();
            response = CloudNetonClient.getInstance().execute(request);
        } catch (IOException e) {
            // The IOException is only logged, so a null return cannot be told apart from invalid
            // input.
            CloudStorageLogUtil.i(TAG, "execute failed. url = " + url + " error = " + e.getMessage());
        }

        return response;
    }

    /**
     * 异步上传
     * */
    public static void postAsync(ResponseTag tag, final String url, JSONObject content,
            String mime, StringMap headers, final IProgressHandler progressHandler,
            final ICompletionHandler completeHandler,
            final ICancellationHandler cancellationHandler) {

        if (TextUtils.isEmpty(url) || content == null) {
            // Prints the current stack trace to standard error before reporting the invalid input.
            Thread.dumpStack();
            if (completeHandler != null) {
                CloudStorageLogUtil.w(TAG, "postAsync 1 content is empty or bucket is empty.");
                completeHandler.complete
                        (new ErrorInfo(-211, "url or content is empty"), null);
            }
            return;
        }

        if (CloudStorageLogUtil.isQeAssert()) {
            CloudStorageLogUtil.d(TAG, "postAsync() url = " + url + ", headers = "
                    + (headers == null ? null : headers.formString()));
            CloudStorageLogUtil.d(TAG, "postAsync() body = " + content.toString());
        }

        RequestBody body = null;
        try {
            body = RequestBody.create(MediaType.parse(mime), content.toString());
        } catch (Exception e) {
            CloudStorageLogUtil.e(TAG, "create request by jsonObject falied. error = " + e.getMessage());
            if (completeHandler != null) {
                ErrorInfo errorInfo = new ErrorInfo(-211,
                        "create requestBody exception: " + e.getMessage());
                completeHandler.complete(errorInfo, null);
            }
            return;
        }
        // Shares the same send path as the byte-array overload.
        postAsync(tag, url, body, headers, progressHandler, completeHandler, cancellationHandler);
    }

    /**
     * 异步上传
     * */
    public static void postAsync(ResponseTag tag, final String url, byte[] content, int length,
            String mime, StringMap headers, final IProgressHandler progressHandler,
            final ICompletionHandler completeHandler,
            final ICancellationHandler cancellationHandler) {
        // A zero-length array is rejected like a null one.
        if (TextUtils.isEmpty(url) || content == null || (content.length == 0)) {
            CloudStorageLogUtil.w(TAG, "postAsync 2 url=" + url + ", content is empty");
            if (completeHandler != null) {
                ErrorInfo errorInfo = new ErrorInfo(-211, "url or content is empty");
                completeHandler.complete(errorInfo, null);
            }
            return;
        }
        RequestBody body = null;
        try {
            // Sends only the first `length` bytes, starting at offset 0. For example, a 100-byte
            // array with length 40 uploads 40 bytes. A length beyond the array size makes create
            // throw, which is reported as -211.
            body = RequestBody.create(MediaType.parse(mime), content, 0, length);
        } catch (Exception e) {
            CloudStorageLogUtil.e(TAG, "create request by jsonObject failed. error = " + e.getMessage());
            if (completeHandler != null) {
                ErrorInfo errorInfo = new ErrorInfo(-211,
                        "create requestBody exception: " + e.getMessage());
                completeHandler.complete(errorInfo, null);
            }
            return;
        }
        postAsync(tag, url, body, headers, progressHandler, completeHandler, cancellationHandler);
    }

    private static void postAsync(ResponseTag tag, final String url, RequestBody body, StringMap headers,
            final IProgressHandler progressHandler, final ICompletionHandler completeHandler,
            final ICancellationHandler cancellationHandler) {
        // A null body returns without calling the completion handler.
        if (null == body) {
            CloudStorageLogUtil.d(TAG, "body == null.");
            return;
        }

        if (CloudStorageLogUtil.isQeAssert()) {
            CloudStorageLogUtil.d(TAG, "postAsync() url = " + url);
        }

        Request.Builder requestBuilder = new Request.Builder();
        if (headers != null) {
            headers.forEach(new StringMap.Consumer() {
                @Override
                public void accept(String key, Object value) {
                    if (value != null) {
                        try {
                            // header() replaces earlier values, so for a repeated key the last
                            // value wins, unlike the addHeader calls in post.
                            requestBuilder.header(key, value.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        if (tag == null) {
            tag = new ResponseTag();
        }

        // The OTA version header is set after the caller's headers, so it overrides a
        // caller-supplied header of the same name whenever the property is non-empty.
        String versionStr = SystemPropertiesGet.get(OCloudSyncManager.getInstance().getAppContext(), "ro.build.version.ota");
        if (!TextUtils.isEmpty(versionStr)) {
            requestBuilder.header("OCLOUD-OTA-VERSION", versionStr);
        }

        // Wraps the body together with the progress and cancellation handlers. onFailed turns the
        // handler's CancellationException and PausedException into DELETED and PAUSED.
        CountingRequestBody countingRequestBody = new CountingRequestBody(body, progressHandler, cancellationHandler);
        final Request request = requestBuilder.tag(tag).post(countingRequestBody).url(url).build();
        Callback call = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                FileSyncModel.onFailed(request, e, completeHandler);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The tag is taken from the response's request rather than the local variable, so
                // the fields are read as they stand when the response arrives.
                ResponseTag tag = (ResponseTag)response.request().tag();
                FileSyncModel.onResult(response, tag.mIp, tag.mDuration,
                        tag.mIsAuthExpired, completeHandler);
            }
        };

        // Returns at once; the completion handler later runs from whichever Callback method the
        // client calls.
        CloudNetonClient.getInstance().executeAsync(request, call);
    }

    /**
     * A null tag is ignored; otherwise the tag object is passed to the client's cancel.
     */
    public static void cancel(ResponseTag tag) {
        if (tag != null) {
            CloudNetonClient.getInstance().cancel(tag);
        }
    }

    /**
     * The checks run in order and the first match wins. Cancel and pause come first, then unknown
     * host, then a message starting with "Broken pipe" or "Connection reset" (for example "Broken
     * pipe (Write failed)" gives CONNECTION_BROKEN whatever the exception type), then timeout and
     * connect failures. Anything else keeps -1.
     */
    private static void onFailed(Request request, IOException e, ICompletionHandler completeHandler) {
        int errorCode = -1;
        String error = e.getMessage();
        if (e instanceof ICancellationHandler.CancellationException) {
            errorCode = ResponseInfo.DELETED;
        } else if (e instanceof ICancellationHandler.PausedException) {
            errorCode = ResponseInfo.PAUSED;
        } else if (e instanceof UnknownHostException) {
            errorCode = ResponseInfo.UNKNOWN_HOST;
        } else if (error != null && !error.isEmpty()
                && (error.indexOf("Broken pipe") == 0 || error.indexOf("Connection reset") == 0)) {
            errorCode = ResponseInfo.CONNECTION_BROKEN;
        } else if (e instanceof SocketTimeoutException) {
            errorCode = ResponseInfo.NETWORK_TIMEOUT;
        } else if (e instanceof ConnectException) {
            errorCode = ResponseInfo.CANNOT_CONNECT;
        }
        // Only the url's host, encoded path and port are known here, so the info has no body or
        // headers, an empty ip and zero duration and length. It is wrapped as -221 with null data.
        HttpUrl httpurl = request.url();
        ResponseInfo info = new ResponseInfo(null,
                null, errorCode, httpurl.host(), httpurl.encodedPath(), "",
                httpurl.port(), 0, 0, e.getMessage());
        if (completeHandler != null) {
            if (CloudStorageLogUtil.isQeAssert()) {
                CloudStorageLogUtil.e(TAG, "onFailed info = " + info);
            }
            completeHandler.complete(new ErrorInfo(-221, info), null);
        }
    }


    /**
     * Reads the whole body, then works out the reported code. The code starts as the HTTP status
     * and may become -9 (403 with expired auth) or the JSON "code" field. The handler receives the
     * ResponseInfo and the raw body bytes.
     */
    private static void onResult(Response response, String ip, long duration,
            boolean isAuthExpired, final ICompletionHandler completeHandler) {
        // A null response is reported as -221 with no data.
        if (response == null) {
            String error = "response == null.";
            CloudStorageLogUtil.d(TAG, error);
            if (completeHandler != null) {
                completeHandler.complete(new ErrorInfo(-221, error), null);
            }
            return;
        }
        if (CloudStorageLogUtil.isQeAssert()) {
            CloudStorageLogUtil.d(TAG, "onResult() response = " + response.toString());
        }
        int rawCode = response.code();
        byte[] body = null;
        String error = null;
        HttpUrl httpurl = response.request().url();
        try {
            // bytes() reads the whole body into memory and consumes it, so it cannot be read again
            // from the Response.
            body = response.body().bytes();
            if (rawCode == 403 && isAuthExpired) {
                rawCode = -9;
            }
        } catch (IOException | IllegalStateException e) {
            CloudStorageLogUtil.e(TAG, "onResult response exception:" + e.toString());
            error = e.getMessage();
        } finally {
            // Repeated in finally so the 403 rewrite also applies when reading the body threw.
            if (rawCode == 403 && isAuthExpired) {
                rawCode = -9;
            }
            JSONObject responseBody = null;
            // Parsing needs an exact application/json type (getResponseMime drops parameters such
            // as charset) and a body that was read successfully.
            if (getResponseMime(response).equals(JsonMime) && body != null) {
                try {
                    responseBody = StringUtils.buildJsonResp(body);
                    // For 200 or 206 the JSON "code" field decides the result. {"code":200} keeps
                    // 200, and {"code":401,"errmsg":"x"} gives raw code 401 with error "x". A
                    // missing field reads as 0 through optInt, so it also counts as an error code,
                    // with errmsg defaulting to an empty string.
                    if (response.code() == 200 || response.code() == 206) {
                        int code = responseBody.optInt("code");
                        if (code != 200) {
                            rawCode = code;
                            error = responseBody.optString("errmsg");
                        }
                    } else {
                        // For other statuses the error is the JSON "error" field, falling back to
                        // the whole body decoded as UTF-8.
                        error = responseBody.optString("error", new String(body, "utf-8"));
                    }
                } catch (Exception e) {
                    if (response.code() < RESPONSE_CODE_LIMIT) {
                        error = e.getMessage();
                    }
                }
            } else {
                // Reached when the type is not JSON or the body is null. For a non-JSON type the
                // fixed message below always wins. For a JSON type with an unread body, a status
                // other than 200 or 206 gives "null body"; otherwise the read exception's message
                // is kept.
                if (response.code() != 200 && response.code() != 206) {
                    error = body == null ? "null body" : new String(body, StandardCharsets.UTF_8);
                }
                if (!getResponseMime(response).equals(JsonMime)) {
                    error = "getResponseMime(response).equals(JsonMime) is false.";
                }
            }
            // responseBody stays null unless parsing succeeded. The content length passed here is
            // that of the request body, not the response.
            ResponseInfo info = new ResponseInfo(
                    responseBody, getHeaders(response),  rawCode, httpurl.host(),
                    httpurl.encodedPath(), ip, httpurl.port(), duration,
                    getContentLength(response), error);

            if (CloudStorageLogUtil.isQeAssert()) {
                CloudStorageLogUtil.d(TAG, "ResponseInfo Request url: " + response.request().url());
                CloudStorageLogUtil.d(TAG, "ResponseInfo Request headers: " + response.request().headers().toString());
                if (response.request().body() != null) {
                    CloudStorageLogUtil.d(TAG, "ResponseInfo Request body: " + response.request().body().toString());
                }
                CloudStorageLogUtil.d(TAG, "ResponseInfo created in onResult, status code: "
                        + info.mStatusCode + ", Raw code: " + rawCode + ", Info: " + info.toString());
            }

            if (completeHandler != null) {
                // body is null when reading the response failed.
                completeHandler.complete(info, body);
            }
        }
    }

    /**
     * Copies only a fixed set of response headers. The two io-limit headers are copied only when
     * both are present.
     */
    private static StringMap getHeaders(Response response) {
        Headers headers = response.headers();
        StringMap hs = new StringMap();
        hs.put("_video-ctx", headers.get("_video-ctx"));
        hs.put("OCLOUD-CRC32", headers.get("OCLOUD-CRC32"));
        hs.put("ocloud-block-mising", headers.get("ocloud-block-mising"));
        if (headers.get("ocloud-io-limit-serverTime") != null && headers.get("ocloud-io-limit-level") != null) {
            hs.put("ocloud-io-limit-serverTime", headers.get("ocloud-io-limit-serverTime"));
            hs.put("ocloud-io-limit-level", headers.get("ocloud-io-limit-level"));
        }
        return hs;
    }

    /**
     * Returns "type/subtype" without parameters, so "application/json; charset=utf-8" becomes
     * "application/json". It returns an empty string when the response has no content type.
     */
    private static String getResponseMime(Response response) {
        MediaType mediaType = response.body().contentType();
        if (null == mediaType) {
            return "";
        }
        return mediaType.type() + "/" + mediaType.subtype();
    }

    /**
     * Returns 0 when the request has no body, and -1 when computing the length throws.
     */
    private static long getContentLength(Response response) {
        try {
            RequestBody body = response.request().body();
            if (null == body) {
                return 0;
            }
            return body.contentLength();
        } catch (Throwable e) {
            return -1;
        }
    }
}
