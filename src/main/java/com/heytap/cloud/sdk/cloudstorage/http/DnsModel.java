/*
 * Asks a region DNS service for the storage DNS string for this device. getDNS fills the shared
 * headers with addCommonHeader and builds a JSON body with the region mark and a flag. It posts
 * both to the URL from getDnsUrl and passes a 200 response to fromJson to read
 * data.ostorageUrlDNS. Every other outcome gives null.
 */
package com.heytap.cloud.sdk.cloudstorage.http;

import android.content.Context;
import android.text.TextUtils;

import com.heytap.cloud.sdk.cloudstorage.utils.CloudDeviceInfo;
import com.heytap.cloud.sdk.cloudstorage.utils.CloudStorageLogUtil;
import com.heytap.cloud.sdk.cloudstorage.utils.StringMap;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class DnsModel {
    private static final String TAG = "DnsModel";

    private static final String REGION_CODE = "regionCode";
    private static final String IS_OS_EXP = "isOPPOExp";
    private static final String OSTORAGE_URL_DNS = "ostorageUrlDNS";

    /**
     * 获取地域信息DNS信息
     *
     * @param context context
     * @return DNS信息
     */
    public static String getDNS(Context context) {
        StringMap headerMap = new StringMap();
        addCommonHeader(context, headerMap);

        // If put throws, the exception is printed and the request still goes out with whatever
        // fields were added before the failure.
        JSONObject jobj = new JSONObject();
        try {
            jobj.put(REGION_CODE, CloudDeviceInfo.getOSRegionMark(context));
            jobj.put(IS_OS_EXP, CloudDeviceInfo.isExp(context));
        } catch (JSONException t) {
            t.printStackTrace();
        }

        CloudStorageLogUtil.v(TAG, "request host start");
        Response response = FileSyncModel.post(null, getDnsUrl(), jobj,
                "application/json", headerMap);

        // A null response is treated the same as a non-200 code: null is returned and a warning is
        // logged.
        if (null != response) {
            int responseCode = response.code();
            if (CloudStorageLogUtil.isQeAssert()) {
                CloudStorageLogUtil.d(TAG, "getDNS() response code = " + responseCode);
            }

            // The response is closed on both branches, and on the 200 branch only after fromJson
            // has read the body, so the connection is released either way.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                String dns = fromJson(response);
                response.close();
                return dns;
            } else {
                response.close();
            }
        }

        CloudStorageLogUtil.w(TAG, "request host fail.");
        return null;
    }

    /**
     * 添加httpHeader
     * @param context
     * @param headerMap
     */
    public static void addCommonHeader(Context context, StringMap headerMap) {
        String imei = CloudDeviceInfo.getEncryptDeviceIMEI(context);
        // The timestamp is taken in milliseconds when the headers are built, not when the request
        // is sent.
        String timeStamp = Long.toString(System.currentTimeMillis());
        String language = CloudDeviceInfo.getLanguage();

        headerMap.put("OCLOUD-IMEI", imei);
        headerMap.put("OCLOUD-TIMESTAMP", timeStamp);
        // The same language value fills two headers.
        headerMap.put("OCLOUD-LOCATION", language);
        headerMap.put("OCLOUD-LANG", language);

        headerMap.put("OCLOUD-VERSION", CloudDeviceInfo.getAPPVersion(context));
        headerMap.put("OCLOUD-MODEL",
                CloudDeviceInfo.getDeviceMarketNameByURLEncoder(context));
        headerMap.put("OCLOUD-COLOROS", CloudDeviceInfo.getOSVersion(context));
        headerMap.put("OCLOUD-REGION-MARK",
                CloudDeviceInfo.getOSRegionMark(context));

        headerMap.put("OCLOUD-REGION", CloudDeviceInfo.getCurRegion(context));
        String otaVersion = CloudDeviceInfo.getOtaVersion(context);
        // The OTA header is added only when the version is non-empty. It is URL-encoded first, so
        // a value like "A B" is sent as "A+B". UTF-8 is always available on Java, so the catch is
        // not expected to run.
        if (!TextUtils.isEmpty(otaVersion)) {
            try {
                headerMap.put("OCLOUD-OTA-VERSION",
                        URLEncoder.encode(CloudDeviceInfo.getOtaVersion(context), "UTF-8"));
            } catch (UnsupportedEncodingException t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * 获取DNS请求地址
     *
     * @return DNS请求地址
     */
    private static String getDnsUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        // For a host value H, this gives H/httpdns/v1/get_region_dns.
        stringBuilder.append(HostProvider.getDnsHost()).append("/httpdns/v1/get_region_dns");
        return stringBuilder.toString();
    }

    private static String fromJson(Response response) {
        if (response == null) {
            CloudStorageLogUtil.e(TAG, "fromJson response == null");
            return null;
        }

        String dns = null;
        JSONObject jsonObj = null;
        try {
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                CloudStorageLogUtil.w(TAG, "fromJson response body == null");
                return null;
            }

            // This reads the whole body into a String, and the body can be read only once.
            String body = responseBody.string();
            if (CloudStorageLogUtil.isQeAssert()) {
                CloudStorageLogUtil.d(TAG, "fromJson response body= " + body);
            }

            // An empty body leaves jsonObj null, so null is returned without parsing.
            if (!TextUtils.isEmpty(body)) {
                jsonObj = new JSONObject(body);
            }

            if (jsonObj != null) {
                // getJSONObject and getString throw when the key is missing or has the wrong type.
                // The catch below then returns null. For example, {"data":{"ostorageUrlDNS":"x"}}
                // yields "x", and {"data":{}} yields null.
                JSONObject jsonData = jsonObj.getJSONObject("data");
                if (jsonData != null) {
                    dns = jsonData.getString(OSTORAGE_URL_DNS);
                }
            }
        } catch (IllegalStateException e) {
            CloudStorageLogUtil.e(TAG, "onResult response exception:" + e.toString());
        } catch (Exception t) {
            t.printStackTrace();
        }
        return dns;
    }
}
