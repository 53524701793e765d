package com.obvotix.updaterengine;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.obvotix.updaterengine";
  /**
   * @deprecated APPLICATION_ID is misleading in libraries. For the library package name use LIBRARY_PACKAGE_NAME
   */
  @Deprecated
  public static final String APPLICATION_ID = "com.obvotix.updaterengine";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "for_all";
  public static final int VERSION_CODE = 501;
  public static final String VERSION_NAME = "5.01";
  // Fields from default config.
  public static final String engine_version = "5.01";
}
