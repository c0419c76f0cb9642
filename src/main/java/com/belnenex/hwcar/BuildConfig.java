package com.belnenex.hwcar;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belnenex.hwcar";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20240315;
  public static final String VERSION_NAME = "v1.1.315";
}
