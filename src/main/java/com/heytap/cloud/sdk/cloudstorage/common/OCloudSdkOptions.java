/*
 * Mutable bundle of SDK settings that is passed to OCloudSyncAgent.init. Each setter returns this,
 * so calls can chain, as in new OCloudSdkOptions().setRegionMark(r).setVerboseLog(true). The debug
 * host, DNS host and region strings start empty rather than null. The device id and the three
 * callbacks stay null and the verbose flag stays false until set. Setters do no checking, so null
 * can be stored back into any field.
 */
package com.heytap.cloud.sdk.cloudstorage.common;

public class OCloudSdkOptions {
    private String mDebugServerHost;
    private String mDNSHost;
    private IStatisticsDispatcher mStatisticsDispatcher;
    private String mRegionMark;
    private String mDeviceId;
    private IDeviceIdCallback mDeviceIdCallback;
    private ILogCallback mLogCallback;
    private boolean isVerboseLog;

    /**
     * getDeviceId still returns null until setDeviceId is called, unlike the three strings set
     * here.
     */
    public OCloudSdkOptions() {
        this.mDebugServerHost = "";
        this.mDNSHost = "";
        this.mRegionMark = "";
    }

    public boolean isVerboseLog() {
        return isVerboseLog;
    }

    /**
     * Returns this for chaining, and the flag defaults to false.
     */
    public OCloudSdkOptions setVerboseLog(boolean verboseLog) {
        isVerboseLog = verboseLog;
        return this;
    }

    public String getDebugServerHost() {
        return mDebugServerHost;
    }

    public OCloudSdkOptions setDebugServerHost(String debugServerHost) {
        this.mDebugServerHost = debugServerHost;
        return this;
    }

    public String getDNSHost() {
        return mDNSHost;
    }

    public OCloudSdkOptions setDNSHost(String DNSHost) {
        this.mDNSHost = DNSHost;
        return this;
    }

    public IStatisticsDispatcher getStatisticsDispatcher() {
        return mStatisticsDispatcher;
    }

    public OCloudSdkOptions setStatisticsDispatcher(IStatisticsDispatcher statisticsDispatcher) {
        this.mStatisticsDispatcher = statisticsDispatcher;
        return this;
    }

    public String getRegionMark() {
        return mRegionMark;
    }

    public OCloudSdkOptions setRegionMark(String regionMark) {
        this.mRegionMark = regionMark;
        return this;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public OCloudSdkOptions setDeviceId(String deviceId) {
        this.mDeviceId = deviceId;
        return this;
    }

    public IDeviceIdCallback getDeviceIdCallback() {
        return mDeviceIdCallback;
    }

    public OCloudSdkOptions setDeviceIdCallback(IDeviceIdCallback deviceIdCallback) {
        this.mDeviceIdCallback = deviceIdCallback;
        return this;
    }

    public ILogCallback getLogCallback() {
        return mLogCallback;
    }

    public OCloudSdkOptions setLogCallback(ILogCallback logCallback) {
        this.mLogCallback = logCallback;
        return this;
    }
}
