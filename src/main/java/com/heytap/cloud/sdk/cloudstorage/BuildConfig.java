package com.heytap.cloud.sdk.cloudstorage;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.heytap.cloud.sdk.cloudstorage";
  /**
   * @deprecated APPLICATION_ID is misleading in libraries. For the library package name use LIBRARY_PACKAGE_NAME
   */
  @Deprecated
  public static final String APPLICATION_ID = "com.heytap.cloud.sdk.cloudstorage";
  public static final String BUILD_TYPE = "releaseEuex";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 119;
  public static final String VERSION_NAME = "1.1.9";
}
