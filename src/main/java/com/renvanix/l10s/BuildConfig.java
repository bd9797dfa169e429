package com.renvanix.l10s;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renvanix.l10s";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "apiProduction";
  public static final int VERSION_CODE = 14000032;
  public static final String VERSION_NAME = "2.0.20";
  // Fields from build type: release
  public static final boolean USE_TEST_API = false;
}
