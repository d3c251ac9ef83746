/*
 * Gathers device and app facts for the cloud SDK: region, OTA and ROM versions, market name, app
 * version code, language and a device id. init copies a region override, a device id and an id
 * callback from OCloudSdkOptions into static fields, so getOSRegionMark and getDeviceId honour
 * them only after init has run. Most lookups read system properties through SystemPropertiesGet
 * and fall back to a fixed default or a Build field when the value is empty. Both region getters
 * pass their result through formatRegion.
 */
package com.heytap.cloud.sdk.cloudstorage.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.heytap.cloud.sdk.cloudstorage.common.IDeviceIdCallback;
import com.heytap.cloud.sdk.cloudstorage.common.OCloudSdkOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class CloudDeviceInfo {
    private static final String TAG = "Device";

    // Region values
    private static final String OS_COUNTRY_REGION_CN = "CN";
    private static final String OS_COUNTRY_REGION_EUEX = "EUEX";

    // Local region define
    private static final String OS_REGION = "persist.sys.oppo.region";
    private static final String OS_REGION_MARK = "ro.oppo.regionmark";
    private static final String OS_REGION_MARK_OPLUS = "ro.vendor.oplus.regionmark";
    private static final String OS_AFTER_SALE_REGION = "ro.oppo.aftersale.region";

    private static final String CLOUD_ENCRYPT_IMEI_PRE = "SHA-";

    //ota版本key
    private static final String OS_OTA_VERSION = "ro.build.version.ota";

    private static final String OS_EXP_FEATURE_NAME = "oppo.version.exp";
    private static final String OS_ROM_VERSION = "ro.build.version.opporom";

    // 市场名（产品名）
    private static final String OS_PHONE_MARKET_NAME = "ro.oppo.market.name";

    private static String sCustomRegionMark;
    private static String sDeviceId;
    private static IDeviceIdCallback sDeviceIdCallback;

    public static void init(OCloudSdkOptions option) {
        sCustomRegionMark = option.getRegionMark();
        sDeviceId = option.getDeviceId();
        sDeviceIdCallback = option.getDeviceIdCallback();
    }

    /**
     * 获取当前系统区域
     */
    public static String getCurRegion(Context context) {
        // "CN" is the default passed for this lookup, and a value of "OC" is reported as "CN".
        String region = SystemPropertiesGet.get(context, OS_REGION, OS_COUNTRY_REGION_CN);
        return formatRegion(region);
    }

    /**
     * 获取ota版本
     */
    public static String getOtaVersion(Context context) {
        return SystemPropertiesGet.get(context, OS_OTA_VERSION);
    }

    /**
     * A null context gives false rather than throwing; otherwise the answer is whether the package
     * manager reports the OS_EXP_FEATURE_NAME system feature.
     */
    public static boolean isExp(Context context) {
        if (context == null) {
            return false;
        }
        return context.getPackageManager().hasSystemFeature(OS_EXP_FEATURE_NAME);
    }

    /**
     * 获取系统预置的区域
     */
    public static String getOSRegionMark(Context context) {
        // A non-empty region mark given to init wins over every system property, but still goes
        // through formatRegion.
        if (!TextUtils.isEmpty(sCustomRegionMark)) {
            return formatRegion(sCustomRegionMark);
        }
        // Devices that pass isExp get an empty default, so an unset property lets the next key be
        // tried; all others default to "CN".
        String defaultValue = isExp(context) ? "" : OS_COUNTRY_REGION_CN;
        // Keys are tried in a fixed order, and a later key is read only when the earlier one came
        // back empty.
        String region = SystemPropertiesGet.get(context, OS_REGION_MARK_OPLUS, defaultValue);
        if (TextUtils.isEmpty(region)) {
            region = SystemPropertiesGet.get(context, OS_REGION_MARK, defaultValue);
            if (TextUtils.isEmpty(region)) {
                region = SystemPropertiesGet.get(context, OS_AFTER_SALE_REGION, defaultValue);
            }
        }
        return formatRegion(region);
    }

    public static String getEncryptDeviceIMEI(Context context) {
        String imei = getDeviceId();
        try {
             //EUEX需要前面加 SHA–
            if (OS_COUNTRY_REGION_EUEX.equals(getOSRegionMark(context))) {
                imei = ShaUtils.Sha256(imei);
                if (!TextUtils.isEmpty(imei)) {
                    // The prefix is added only to a non-empty hash, so an empty result never
                    // becomes a bare "SHA-".
                    imei = CLOUD_ENCRYPT_IMEI_PRE + imei;
                }
            }
        }  catch (NoSuchAlgorithmException e) {
            CloudStorageLogUtil.e(TAG, "getEncryptDeviceIMEI Exception = " + e);
        }

        // A null id from getDeviceId, when there is no id and no callback, becomes an empty string
        // for callers.
        return imei == null ? "" : imei;
    }

    public static String getDeviceMarketName(Context context) {
        String marketName = SystemPropertiesGet.get(context, OS_PHONE_MARKET_NAME);
        if (TextUtils.isEmpty(marketName)){
            // Build.MODEL stands in when the market-name property is empty.
            marketName = Build.MODEL;
        }
        return marketName;
    }

    public static String getDeviceMarketNameByURLEncoder(Context context){
        String deviceMarketName = getDeviceMarketName(context);
        if (!TextUtils.isEmpty(deviceMarketName)){
            try {
                // Spaces become '+' and non-ASCII characters become %XX UTF-8 escapes, so "My
                // Phone" turns into "My+Phone". On an encoding failure the unencoded name is
                // returned.
                deviceMarketName = URLEncoder.encode(deviceMarketName,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return deviceMarketName;
    }

    public static String getOSVersion(Context context) {
        String version = SystemPropertiesGet.get(context, OS_ROM_VERSION);
        if (TextUtils.isEmpty(version)) {
            // This fixed string is used when the ROM version property is empty.
            version = "V1.0.0";
        }
        return version;
    }

    public static String getAPPVersion(Context context) {
        // A failed package lookup shows up here as "-1".
        return Integer.toString(getAPPVersionCode(context));
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Reads the version code of the calling app's own package; -1 is kept when the package is not
     * found.
     */
    private static int getAPPVersionCode(Context ctx) {
        int version = -1;
        PackageManager manager = ctx.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            version = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            CloudStorageLogUtil.e(TAG, "getAPPVersionCode catch = " + e);
        }
        return version;
    }

    /**
     * The match ignores case, so "oc" or "OC" becomes "CN"; anything else, including null, is
     * returned unchanged.
     */
    private static String formatRegion(String srcRegion) {
        if ("OC".equalsIgnoreCase(srcRegion)) {
            return "CN";
        }
        return srcRegion;
    }

    /**
     * The callback is asked for an id only while the cached id is empty, and its answer is then
     * cached. If it returns an empty id, it is asked again on the next call.
     */
    public static String getDeviceId() {
        if (TextUtils.isEmpty(sDeviceId)) {
            if (sDeviceIdCallback != null) {
                sDeviceId = sDeviceIdCallback.getDeviceId();
            }
        }
        return sDeviceId;
    }
}
