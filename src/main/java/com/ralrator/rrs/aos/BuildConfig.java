package com.ralrator.rrs.aos;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralrator.rrs.aos";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 527;
  public static final String VERSION_NAME = "1.2.4";
}
